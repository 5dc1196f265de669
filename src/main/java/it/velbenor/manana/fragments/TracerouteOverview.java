/*
 * Lists, for the uid and data type in its arguments, every country crossed by the app's LOCATION
 * or AD routes. onViewCreated reads the arguments and wires the list, its empty view and a click
 * handler that opens CountriesActivity for the clicked row. onResume then fills the list from the
 * running capture service's register. The list is rebuilt on every resume, so it takes in
 * connections counted while the screen was away.
 */
package it.velbenor.manana.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import it.velbenor.manana.CaptureService;
import it.velbenor.manana.ConnectionsRegister;
import it.velbenor.manana.Log;
import it.velbenor.manana.R;
import it.velbenor.manana.activities.CountriesActivity;
import it.velbenor.manana.adapters.TraceAdapter;
import it.velbenor.manana.model.AppStats;
import it.velbenor.manana.model.Trace;
import it.velbenor.manana.views.EmptyRecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Screen that shows the countries that one app's routes cross, each with the share of the app's
 * traffic on the routes that cross it.
 */
public class TracerouteOverview extends Fragment {
    /**
     * Sent as the "class" extra so the details screen knows it was opened from route data.
     */
    private final int TRACEROUTEOVERVIEW = 1;

    private static final String TAG = "TracerouteOverview";

    private static final String UID_ARG = "UID";
    private static final String TYPE_ARG = "TypeOfData";

    private static final int AD = 1;

    private EmptyRecyclerView mRecyclerView;
    private TraceAdapter mAdapter;
    private int mUid;
    private int mTypeData;

    /**
     * TypeOfData picks the routes: LOCATION (0) or AD (1).
     */
    public static TracerouteOverview newInstance(int uid, int TypeOfData) {
        TracerouteOverview myfragment = new TracerouteOverview();
        Bundle args = new Bundle();

        args.putInt(UID_ARG, uid);
        args.putInt(TYPE_ARG, TypeOfData);
        Log.d(TAG, "UID_ARG: " + uid);
        myfragment.setArguments(args);

        return myfragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.traceroute_overview, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        // Arguments come only from newInstance; a fragment made any other way stops here.
        if (getArguments() == null) throw new AssertionError();
        mUid = getArguments().getInt(UID_ARG);
        mTypeData = getArguments().getInt(TYPE_ARG);

        mRecyclerView = view.findViewById(R.id.traces_list);
        mRecyclerView.setLayoutManager(new EmptyRecyclerView.MyLinearLayoutManager(requireContext()));
        mAdapter = new TraceAdapter(requireContext(), mUid, mTypeData);
        mAdapter.setClickListener((v) -> {
            // The clicked row's layout position, used as the adapter index.
            int pos = mRecyclerView.getChildLayoutPosition(v);

            // Open the details of the selected country, from the route data
            Intent myIntent = new Intent(getActivity(), CountriesActivity.class);
            myIntent.putExtra("id_country", mAdapter.getString(pos));
            myIntent.putExtra("uid_app", mUid);
            myIntent.putExtra("class", TRACEROUTEOVERVIEW);
            myIntent.putExtra("type_of_data", mTypeData);
            startActivity(myIntent);
        });
        mRecyclerView.setAdapter(mAdapter);
        // The empty view shows until the first resume that finds stats.
        mRecyclerView.setEmptyView(view.findViewById(R.id.no_list));
    }

    @Override
    public void onResume() {
        super.onResume();

        ConnectionsRegister reg = CaptureService.getConnsRegister();
        // With no running service, or no stats for the uid, the list keeps what it had, which is
        // empty on the first resume.
        if (reg == null) return;
        AppStats stats = reg.getAppStats(mUid);
        if (stats == null) return;

        // The distinct countries on the app's routes
        Map<String, Trace> traces = (mTypeData == AD) ? stats.traceCountriesAD : stats.traceCountries;
        // LinkedHashSet drops repeats and keeps first-seen order: routes [IT, DE] then [DE, FR]
        // give IT, DE, FR. The routes come in HashMap order, so that order is not fixed.
        Set<String> countries = new LinkedHashSet<>();
        for (Trace trace : traces.values())
            countries.addAll(trace.orderedListCountry);
        mAdapter.setCountries(new ArrayList<>(countries));
    }
}
