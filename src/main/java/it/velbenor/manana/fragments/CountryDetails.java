/*
 * Shows details of one country for one app: its name and flag, a danger rating, bytes received and
 * sent, connection count and the share of unencrypted connections. newInstance stores the country
 * code, app uid, calling screen and data type in the arguments; onViewCreated reads them, binds
 * the views and sets the name, flag and rating once. Each onResume recomputes the counters through
 * updateStatus, which reads either per-app country stats or trace stats from the capture service's
 * ConnectionsRegister depending on the calling screen. onPause drops any callbacks still queued on
 * the handler.
 */
package it.velbenor.manana.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.haipq.android.flagkit.FlagImageView;

import it.velbenor.manana.AppsResolver;
import it.velbenor.manana.CaptureService;
import it.velbenor.manana.ConnectionsRegister;
import it.velbenor.manana.Log;
import it.velbenor.manana.R;
import it.velbenor.manana.Utils;
import it.velbenor.manana.model.AppDescriptor;
import it.velbenor.manana.model.Country;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CountryDetails extends Fragment implements MenuProvider {

    private static final String TAG = "CountryDetails";

    /**
     * Values of mCalledFrom: APPOVERVIEW reads a Country object, TRACEROUTEOVERVIEW reads a map of
     * counters; any other value leaves the counters untouched.
     */
    private final int APPOVERVIEW = 0;
    private final int TRACEROUTEOVERVIEW = 1;
    private static final String COUNTRY_ARG = "COUNTRY_ARG";
    private static final String APP_ARG = "APP_ARG";
    private static final String CALLEDFROM_ARG = "CALLEDFROM_ARG";
    private static final String TYPE_ARG = "TYPEOFDATA_ARG";
    private static final int LOCATION = 0;
    private static final int AD = 1;

    private int mCalledFrom;
    private int mTypeData;

    private String mCountry;
    private int mApp;

    private TextView mName;
    private TextView mBytes;
    private TextView mNumConns;
    private TextView mType;
    private TextView mNotEncrypted;
    private TextView mTrafficText;
    private TextView mNotEncryptedText;
    private TextView mPermissions;
    private TextView mPermissionsLabel;
    private FlagImageView mCountryFlag;
    private Handler mHandler;

    /**
     * Set by getPermission when no app is found; onPause and onResume then return without touching
     * the views.
     */
    private boolean mCreateError;

    private Context mContext;

    @Override
    public void onPause() {
        super.onPause();

        if (mCreateError) return;

        // A null token removes every pending callback and message on this handler.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {

        super.onResume();

        if (mCreateError) return;

        updateStatus();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        requireActivity().addMenuProvider(this, getViewLifecycleOwner(), Lifecycle.State.RESUMED);

        //  Inflate the layout for this fragment

        return inflater.inflate(R.layout.country_details, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        Log.d(TAG,"onViewCreated");
        if (getArguments() == null) throw new AssertionError();
        mCountry = getArguments().getString(COUNTRY_ARG);
        mApp = getArguments().getInt(APP_ARG);
        mCalledFrom=getArguments().getInt(CALLEDFROM_ARG);
        mTypeData = getArguments().getInt(TYPE_ARG);

        mContext = getContext();

        mHandler = new Handler(Looper.getMainLooper());

        mName = view.findViewById(R.id.country_name);
        mBytes = view.findViewById(R.id.detail_bytes);
        mNumConns = view.findViewById(R.id.connections);
        mType = view.findViewById(R.id.type);
        mNotEncrypted = view.findViewById(R.id.percentage);
        mPermissions= view.findViewById(R.id.permissions);
        mCountryFlag = view.findViewById(R.id.country_flag);
        mPermissionsLabel = view.findViewById(R.id.permissions_label);
        mTrafficText = view.findViewById(R.id.TrafficText);
        mNotEncryptedText = view.findViewById(R.id.ConnNotEncText);

        Log.d(TAG, "Country "+mCountry);
        // "LAN" and "CARRIER" are handled as special codes with their own icons. Any other
        // non-empty code is treated as a country code for both the localized name and the flag,
        // and an empty one shows "No country" with a help icon.
        if(mCountry.equals("LAN")){
            mName.setText(mCountry);
            mCountryFlag.setImageResource(R.drawable.lan);
        }
        else if(mCountry.equals("CARRIER")){
            mName.setText(mCountry);
            mCountryFlag.setImageResource(R.drawable.carrier);
        }
        else if(!mCountry.isEmpty()) {
            mName.setText(Utils.getCountryName(mContext,mCountry));
            mCountryFlag.setCountryCode(mCountry);
        }
        else{
            mName.setText("No country");
            mCountryFlag.setImageResource(R.drawable.ic_help);
        }

        ConnectionsRegister reg = CaptureService.getConnsRegister();
        // Without a register the danger label keeps its layout text.
        if(reg == null) return;
        int flag = reg.whichCountryTypeIs(mCountry);
        // The register's rating maps 0 to dangerous, 1 to not secure, 2 to secure, and any other
        // value to "no info".
        switch (flag) {
            case 0:
                mType.setText(R.string.dangerous);
                break;
            case 1:
                mType.setText(R.string.not_sec);
                break;
            case 2:
                mType.setText(R.string.sec);
                break;
            default:
                mType.setText(R.string.no_info);
                break;
        }
    }

    /**
     * Stores the country code, app uid, calling screen and data type as arguments for
     * onViewCreated to read back.
     */
    public static CountryDetails newInstance(String country, int muid, int called_from, int type_of_data) {

        CountryDetails Zoom_fragment = new CountryDetails();
        Bundle args = new Bundle();
        args.putString(COUNTRY_ARG, country);
        args.putInt(APP_ARG, muid);
        args.putInt(CALLEDFROM_ARG, called_from);
        args.putInt(TYPE_ARG, type_of_data);
        Log.d(TAG,"COUNTRY_ARG: "+country +" APP_ARG: "+muid + " CALLEDFROM_ARG: "+called_from + " TYPE_ARG: "+type_of_data );

        Zoom_fragment.setArguments(args);

        return Zoom_fragment;
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {

    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        return false;
    }

    /**
     * Refreshes the counters from the register on each resume; returns early with no register.
     */
    @SuppressLint("SetTextI18n")
    private void updateStatus() {
        Log.d(TAG,"updateStatus-Start");

        Context ctx = requireContext();

        ConnectionsRegister reg = CaptureService.getConnsRegister();
        if(reg == null) return;

        if(mCalledFrom==APPOVERVIEW){
            Country countryInfo = null;

            // The register picks the country or ad data set from the type passed in; an unmatched
            // type leaves countryInfo null.
            if(mTypeData==LOCATION)
                countryInfo=reg.getCountry(mCountry, mApp, mTypeData);
            else if(mTypeData==AD)
                countryInfo=reg.getCountry(mCountry, mApp, mTypeData);


            // A missing entry falls back to a new Country for the code, so the views are still
            // written.
            if(countryInfo == null) countryInfo = new Country(mCountry);

            // Received and sent totals each add the encrypted and unencrypted byte counts before
            // formatting.
            mBytes.setText(getString(R.string.rcvd_and_sent,
                    Utils.formatBytes(countryInfo.rcvdBytesEnc + countryInfo.rcvdBytesNotEnc),
                    Utils.formatBytes(countryInfo.sentBytesEnc + countryInfo.sentBytesNotEnc)));
            mNumConns.setText(Utils.formatInteger(ctx, countryInfo.numConnsEnc + countryInfo.numConnsNotEnc));
            // The formatted percentage is put into a string resource that is parsed as HTML, so
            // that resource may carry markup.
            mNotEncrypted.setText(Html.fromHtml(mContext.getString(R.string.percentage,
                    setPercentage(countryInfo))));
        }

        else if(mCalledFrom==TRACEROUTEOVERVIEW){
            HashMap<String,Long> CountryTraceInfo = new HashMap<>();

            if(mTypeData==LOCATION)
                CountryTraceInfo=reg.getTrace(mCountry,mApp,mTypeData);
            else if(mTypeData==AD)
                CountryTraceInfo=reg.getTrace(mCountry,mApp,mTypeData);

            if(CountryTraceInfo==null)return;

            // The trace map is read by key; the six counter keys are summed in pairs just as in
            // the Country branch.
            mBytes.setText(getString(R.string.rcvd_and_sent,
                    Utils.formatBytes(CountryTraceInfo.get("rcvdBytesEnc")+CountryTraceInfo.get("rcvdBytesNotEnc")),
                    Utils.formatBytes(CountryTraceInfo.get("sentBytesEnc")+CountryTraceInfo.get("sentBytesNotEnc"))));
            mNumConns.setText(Utils.formatInteger(ctx, (int) (CountryTraceInfo.get("numConnsEnc")+CountryTraceInfo.get("numConnsNotEnc"))));
            mNotEncrypted.setText(Html.fromHtml(mContext.getString(R.string.percentage,
                    setPercentage(CountryTraceInfo))));

        }

        // The permissions section is hidden after every refresh.
        mPermissionsLabel.setVisibility(View.GONE);
        mPermissions.setVisibility(View.GONE);

        return;

    }

    /**
     * Share of unencrypted connections as a percentage with up to two decimals. Example: 1
     * unencrypted and 3 encrypted gives 1/4*100 = "25"; 2 of 3 gives "66.67". With no connections
     * it returns "0.0" instead of dividing by zero.
     */
    private String setPercentage(Country c) {

        int denominator = c.numConnsEnc+c.numConnsNotEnc;
        int numerator = c.numConnsNotEnc;
        Log.d(TAG, "numerator "+numerator+ "denominator "+denominator);
        if (denominator !=0) {
                DecimalFormat df = new DecimalFormat("###.##");

                double res = ((double) numerator/(double) denominator)*100;
                return df.format(res);
            }
        return "0.0";
    }

    /**
     * Same computation as the Country variant, with the counts taken from the trace map and
     * narrowed to int; Math.toIntExact throws if the unencrypted count does not fit in an int.
     */
    private String setPercentage(HashMap<String,Long> CountryTraceInfo) {

        int denominator = (int) (CountryTraceInfo.get("numConnsEnc")+CountryTraceInfo.get("numConnsNotEnc"));
        int numerator = Math.toIntExact(CountryTraceInfo.get("numConnsNotEnc"));
        Log.d(TAG, "numerator "+numerator+ "denominator "+denominator);
        if (denominator !=0) {
                DecimalFormat df = new DecimalFormat("###.##");

                double res = ((double) numerator/(double) denominator)*100;
                return df.format(res);
            }
        return "0.0";
    }

    /**
     * Collects the permissions the app requests into newline-separated text and shows it, or hides
     * the section when there is none. If no app was resolved, it shows a toast and closes the
     * activity.
     */
    private void getPermission(Country c){
        Log.d(TAG,"Permission-Start");

        PackageInfo Pinfo=new PackageInfo();
        AppsResolver res = new AppsResolver(mContext);
        AppDescriptor appdec;
        List<AppDescriptor> apps = new ArrayList<>();

        StringBuilder permissionsText = new StringBuilder();

        // The app is looked up once per connection of the country, so with no connections no
        // lookup is made and apps stays empty.
        for(int i = 0 ; i <c.connections.size() ; i++){
            appdec = res.getAppByUid(mApp, PackageManager.GET_PERMISSIONS);
            if (appdec != null) {
                apps.add(appdec);
                Pinfo=appdec.getPackageInfo();
                // Apps without package info or requested permissions add nothing to the text but
                // still count as found.
                if(Pinfo == null || Pinfo.requestedPermissions == null || Pinfo.requestedPermissions.length == 0)
                continue;

                // The begin flag puts a newline only between entries, never before the first one.
                boolean begin = true;
                for(String perm: Pinfo.requestedPermissions) {
                    if(begin) begin = false;
                    else permissionsText.append("\n");
                    permissionsText.append(perm);
                }
            }
        }

        if(!permissionsText.toString().isEmpty()){
            mPermissions.setText(permissionsText.toString());
        }
        else{

            mPermissionsLabel.setVisibility(View.GONE);
            mPermissions.setVisibility(View.GONE);
        }

        if (apps.isEmpty()) {
            mCreateError = true;

            Utils.showToast(mContext, R.string.apps_not_found);
            requireActivity().finish();
            return;
        }
        Log.d(TAG,"Permission-end");

    }


}
