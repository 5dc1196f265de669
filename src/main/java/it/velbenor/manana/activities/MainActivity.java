package it.velbenor.manana.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import it.velbenor.manana.CaptureService;
import it.velbenor.manana.Log;
import it.velbenor.manana.fragments.AppOverview;
import it.velbenor.manana.fragments.TracerouteOverview;

/**
 * The launcher: starts the capture service, then shows one app's overview, or with the extra
 * "class" 1 its route overview. The app is the extra "uid_app", else this app itself.
 */
public class MainActivity extends FragmentActivity {
    private static final String TAG = "MainActivity";
    /**
     * The same value that TracerouteOverview sends as "class".
     */
    private final int TRACEROUTEOVERVIEW = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // If the service is already running, this does not create it again, and no new STARTED
        // follows.
        startService(new Intent(this, CaptureService.class));

        // The overview looks the register up when it resumes, so it waits for the service. After a
        // recreation the fragment manager has restored it already.
        CaptureService.observeStatus(this, (status) -> {
            // LiveData hands over the current value on subscribing, so an already running service
            // shows the overview at once.
            if (status == CaptureService.ServiceStatus.STARTED
                    && getSupportFragmentManager().findFragmentById(android.R.id.content) == null)
                showOverview();
        });
    }

    private void showOverview() {
        Intent intent = getIntent();
        // Without an extra, the app shown is this app itself.
        int uid = intent.getIntExtra("uid_app", getApplicationInfo().uid);
        int type = intent.getIntExtra("type_of_data", 0);
        Log.d(TAG, "showOverview uid " + uid + " type " + type);

        // Any "class" value other than 1 gives the app overview.
        Fragment fragment = (intent.getIntExtra("class", 0) == TRACEROUTEOVERVIEW)
                ? TracerouteOverview.newInstance(uid, type) : AppOverview.newInstance(uid, type);
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
    }
}
