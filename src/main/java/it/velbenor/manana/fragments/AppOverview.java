/*
 * Shows one app's traffic summary and the countries it has talked to, for an app chosen by uid and
 * a data type passed in the fragment arguments. onViewCreated resolves the app, binds the views,
 * fills the country list once and sets up click handling. onResume registers the fragment with the
 * capture service's ConnectionsRegister, and onPause removes it. Each connection event schedules a
 * throttled refresh on the main thread, which reloads the byte and connection counters and swaps
 * the country list to match mTypeData.
 */
package it.velbenor.manana.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import it.velbenor.manana.AppsResolver;
import it.velbenor.manana.CaptureService;
import it.velbenor.manana.ConnectionsRegister;
import it.velbenor.manana.Log;
import it.velbenor.manana.R;
import it.velbenor.manana.Utils;
import it.velbenor.manana.activities.CountriesActivity;
import it.velbenor.manana.adapters.CountriesAdapter;
import it.velbenor.manana.interfaces.ConnectionsListener;
import it.velbenor.manana.model.AppDescriptor;
import it.velbenor.manana.model.AppStats;
import it.velbenor.manana.model.ConnectionDescriptor;
import it.velbenor.manana.model.Country;
import it.velbenor.manana.views.EmptyRecyclerView;

public class AppOverview extends Fragment implements ConnectionsListener, MenuProvider {
    /**
     * Passed as the "class" extra so the country details screen can tell the request came from
     * this overview.
     */
    private final int APPOVERVIEW = 0;

    private static final String TAG = "AppOverview";
    
    private static final String UID_ARG = "UID";
    private static final String TYPE_ARG = "TypeOfData";

    /**
     * Counter views filled by updateStatus, one pair per metric, split into encrypted and not
     * encrypted traffic.
     */
    private TextView mBytesInEnc;
    private TextView mBytesInNotEnc;
    private TextView mBytesOutEnc;
    private TextView mBytesOutNotEnc;
    private TextView mConnectionsEnc;
    private TextView mConnectionsNotEnc;
    private View mEmptyText;
    private ImageView lock1;
    private ImageView lock2;
    private ImageView lock3;
    private ImageView lock4;
    private ImageView lock5;
    private ImageView lock6;
    private ImageView mAppIcon;

    private EmptyRecyclerView mRecyclerView;
    private CountriesAdapter mAdapter;
    private int mUid;
    private int mTypeData;

    /**
     * Values of mTypeData: LOCATION shows AppStats.countries and AD shows AppStats.countriesAD;
     * any other value leaves the list unchanged.
     */
    private static final int LOCATION = 0;
    private static final int AD = 1;


    /**
     * Set when the uid cannot be resolved; the views are then never bound, so onResume and onPause
     * must skip all work.
     */
    private boolean mCreateError;

    /**
     * True only while this fragment is registered with a non-null ConnectionsRegister; guards
     * against adding or removing the listener twice.
     */
    private boolean listenerSet;
    /**
     * Coalesces refresh requests: while true a delayed refresh is already queued. Volatile so a
     * write made on one thread is seen on another.
     */
    private volatile boolean mRefreshCountries;
    private Handler mHandler;

    /**
     * Builds the fragment with uid and data type stored in its arguments, so they survive
     * re-creation and are read back in onViewCreated.
     */
    public static AppOverview newInstance(int uid, int TypeOfData) {

        AppOverview myfragment = new AppOverview();
        Bundle args = new Bundle();

        args.putInt(UID_ARG, uid);
        args.putInt(TYPE_ARG, TypeOfData);
        Log.d(TAG,"UID_ARG: "+uid );
        myfragment.setArguments(args);

        return myfragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The menu provider is tied to the view lifecycle and active only in the RESUMED state, so
        // it is removed with the view.
        requireActivity().addMenuProvider(this, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
        return inflater.inflate(R.layout.app_overview, container, false
        );
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        Log.d(TAG,"onViewCreated");
        // Arguments are required; a fragment made without newInstance fails here.
        if (getArguments() == null) throw new AssertionError();
        mUid = getArguments().getInt(UID_ARG);
        Log.d(TAG,"uid "+mUid);
        mTypeData = getArguments().getInt(TYPE_ARG);
        Log.d(TAG,"TYPE"+mTypeData);

        Context ctx = getContext();

        AppsResolver res = new AppsResolver(ctx);
        AppDescriptor dsc = res.getAppByUid(mUid, PackageManager.GET_PERMISSIONS);


        // An unknown uid closes the whole host activity after a toast, and mCreateError makes the
        // later lifecycle callbacks return at once.
        if (dsc == null) {
            mCreateError = true;

            Utils.showToast(ctx, R.string.app_not_found, mUid);
            requireActivity().finish();
            return;
        }

        mBytesInEnc = view.findViewById(R.id.byte_in_enc);
        mBytesInNotEnc = view.findViewById(R.id.byte_in_not_enc);
        mBytesOutEnc = view.findViewById(R.id.byte_out_enc);
        mBytesOutNotEnc = view.findViewById(R.id.byte_out_not_enc);
        mConnectionsEnc = view.findViewById(R.id.conns_enc);
        mConnectionsNotEnc = view.findViewById(R.id.conns_not_enc);
        mAppIcon=view.findViewById(R.id.app_icon);
        mRecyclerView=view.findViewById(R.id.coutries_list);

        lock1=view.findViewById(R.id.ic_lock1);
        lock2=view.findViewById(R.id.ic_lock2);
        lock3=view.findViewById(R.id.ic_lock3);
        lock4=view.findViewById(R.id.ic_lock4);
        lock5=view.findViewById(R.id.ic_lock5);
        lock6=view.findViewById(R.id.ic_lock6);

        lock1.setImageResource(R.drawable.ic_lock);
        lock2.setImageResource(R.drawable.ic_lock_open);
        lock3.setImageResource(R.drawable.ic_lock);
        lock4.setImageResource(R.drawable.ic_lock_open);
        lock5.setImageResource(R.drawable.ic_lock);
        lock6.setImageResource(R.drawable.ic_lock_open);

        mAppIcon.setImageDrawable(dsc.getIcon());

        // Recylcer view
        mRecyclerView = view.findViewById(R.id.coutries_list);
        mRecyclerView.setLayoutManager(new EmptyRecyclerView.MyLinearLayoutManager(requireContext()));
        registerForContextMenu(mRecyclerView);
        mAdapter = new CountriesAdapter(getContext(),mUid);

        // Fills the adapter before it is attached; this first call runs directly and does not need
        // mHandler, which is created further down.
        doRefreshCountries();

        mRecyclerView.setAdapter(mAdapter);

        // Add an empty view
        mEmptyText = view.findViewById(R.id.no_list);
        mRecyclerView.setEmptyView(mEmptyText);

        // The handler must exist before onResume registers the listener, because every connection
        // callback posts through it.
        mHandler = new Handler(Looper.getMainLooper());
        mAdapter.setClickListener((v) -> {
            // The clicked row's layout position indexes the adapter to get the country id handed
            // to CountriesActivity.
            int pos = mRecyclerView.getChildLayoutPosition(v);

            String id_country = mAdapter.getString(pos);
            // Open the details of the selected country
            Intent myIntent = new Intent(getActivity(), CountriesActivity.class);
            myIntent.putExtra("id_country", id_country);
            myIntent.putExtra("uid_app", mUid);
            myIntent.putExtra("class", APPOVERVIEW);
            myIntent.putExtra("type_of_data", mTypeData);
            startActivity(myIntent);
        });

        // When the capture service starts while a listener is set, the listener is removed and
        // added again so it is attached to the register the service returns now.
        CaptureService.observeStatus(this, (status) -> {
            if (status == CaptureService.ServiceStatus.STARTED && listenerSet) {
                // The service is just became active, refresh the listener
                unregisterConnsListener();
                registerConnsListener();
            }
        });
    }

    private void registerConnsListener() {
        if (!listenerSet) {
            // With no register yet, listenerSet stays false and the next onResume tries again.
            ConnectionsRegister reg = CaptureService.getConnsRegister();
            if (reg != null) {
                reg.addListener(this);
                listenerSet = true;
            }
        }
    }

    private void unregisterConnsListener () {
        if (listenerSet) {
            ConnectionsRegister reg = CaptureService.getConnsRegister();
            if (reg != null)
                reg.removeListener(this);
            // Cleared even when the register is gone, so a later register call can add the
            // listener afresh.
            listenerSet = false;
        }
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {

        // Only a selected country is handled here; with none, the event falls back to the default
        // handling. The selected row is then redrawn.
        Country item_selected = mAdapter.getSelectedItem();
        if (item_selected == null)
            return super.onContextItemSelected(item);



        mAdapter.notifyItemChanged(item_selected);

        return true;

    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {

    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mCreateError) return;
        registerConnsListener();
        updateStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mCreateError) return;
        unregisterConnsListener();
    }

    /**
     * Writes the app's totals into the six counter views; does nothing if the capture service has
     * no register.
     */
    private void updateStatus() {
        Log.d(TAG,"updateStatus-1");
        Context ctx = getContext();

        ConnectionsRegister reg = CaptureService.getConnsRegister();
        if(reg == null) return;

        AppStats stats = reg.getAppStats(mUid);
        // An app with no stats yet gets a new AppStats for its uid, so the views are still written
        // instead of keeping old text.
        if(stats == null) stats = new AppStats(mUid);


        mBytesInEnc.setText(Utils.formatBytes(stats.rcvdBytesEnc));
        mBytesInNotEnc.setText(Utils.formatBytes(stats.rcvdBytesNotEnc));
        mBytesOutEnc.setText(Utils.formatBytes(stats.sentBytesEnc));
        mBytesOutNotEnc.setText(Utils.formatBytes(stats.sentBytesNotEnc));
        mConnectionsEnc.setText(Utils.formatInteger(ctx, stats.numConnectionsEnc));
        mConnectionsNotEnc.setText(Utils.formatInteger(ctx, stats.numConnectionsNotEnc));

        Log.d(TAG,"updateStatus-2");
    }


    @Override
    public void connectionsChanges(int num_connections) {

        refreshCountriesAsync();
    }

    @Override
    public void connectionsAdded(int start, ConnectionDescriptor[] conns) {

        refreshCountriesAsync();
    }

    @Override
    public void connectionsRemoved(int start, ConnectionDescriptor[] conns) {
        refreshCountriesAsync();
    }

    @Override
    public void connectionsUpdated(int[] positions) {

        refreshCountriesAsync();
    }

    /**
     * Throttles bursts of events: the first one queues doRefreshCountries 100 ms later, and any
     * arriving before it runs are absorbed by the same refresh.
     */
    private void refreshCountriesAsync() {
        if (!mRefreshCountries) {
            mRefreshCountries = true;
            mHandler.postDelayed(this::doRefreshCountries, 100);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void doRefreshCountries() {
        // Cleared first, so events that arrive during or after this refresh queue a new one.
        mRefreshCountries = false;

        ConnectionsRegister reg = CaptureService.getConnsRegister();

        if (reg == null) return;

        updateStatus();

        // The app may have no stats yet
        AppStats stats = reg.getAppStats(mUid);
        if (stats != null) {
            if (mTypeData==LOCATION)
                mAdapter.setCountries(stats.countries);
            else if (mTypeData == AD)
                mAdapter.setCountries(stats.countriesAD);
        }


        updateStatus();
    }
    }
