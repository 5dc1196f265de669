package it.velbenor.manana.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import it.velbenor.manana.Log;
import it.velbenor.manana.fragments.CountryDetails;

/**
 * Hosts the details of one country, as the app overview or the route overview asked for them.
 */
public class CountriesActivity extends FragmentActivity {
    private static final String TAG = "CountriesActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState != null) return;

        // Extras that are missing default to 0: uid 0, class 0 and type 0, which is LOCATION.
        Intent intent = getIntent();
        // The fragment fills the activity's whole content, so no layout is inflated here.
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, CountryDetails.newInstance(intent.getStringExtra("id_country"),
                        intent.getIntExtra("uid_app", 0), intent.getIntExtra("class", 0),
                        intent.getIntExtra("type_of_data", 0)))
                .commit();
    }
}
