/*
 * Aggregates captured connections by app uid. newConnections adds each connection's bytes and
 * count to the app's AppStats totals, to a Country found by code and to a Trace keyed by its
 * route, with encrypted and not encrypted kept apart. Ad connections are counted again in the AD
 * lists, and then each listener gets the batch with its start index in the running count. The
 * getters read those per-app structures back. whichCountryTypeIs rates a code against two resource
 * lists and the ISO country codes.
 */
package it.velbenor.manana;

import android.content.Context;
import android.text.TextUtils;

import it.velbenor.manana.interfaces.ConnectionsListener;
import it.velbenor.manana.model.AppStats;
import it.velbenor.manana.model.ConnectionDescriptor;
import it.velbenor.manana.model.Country;
import it.velbenor.manana.model.Trace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Keeps each app's traffic, by country and by route, from the connections that the capture engine
 * hands on, and tells its listeners of them.
 */
public class ConnectionsRegister {
    private static final String TAG = "ConnectionsRegister";

    /**
     * The type value that selects the AD lists and routes in getCountry and getTrace; any other
     * value selects the LOCATION ones.
     */
    private static final int AD = 1;

    /**
     * AppStats by uid, created on a uid's first connection and never removed, so getAppStats
     * returns null only for a uid not yet seen.
     */
    private final Map<Integer, AppStats> mAppsStats = new HashMap<>();
    private final List<ConnectionsListener> mListeners = new ArrayList<>();
    private final Set<String> mSecureCountries;
    private final Set<String> mNotSecureCountries;
    /**
     * The two-letter codes from Locale.getISOCountries; a code here but in neither resource set
     * rates 0.
     */
    private final Set<String> mIsoCountries = new HashSet<>(Arrays.asList(Locale.getISOCountries()));
    /**
     * Running count of connections handed in, used as the start index of each batch given to
     * listeners.
     */
    private int mNumConnections;

    public ConnectionsRegister(Context ctx) {
        // Both sets come from string-array resources and stay fixed for the register's life.
        mSecureCountries = new HashSet<>(Arrays.asList(
                ctx.getResources().getStringArray(R.array.secure_countries)));
        mNotSecureCountries = new HashSet<>(Arrays.asList(
                ctx.getResources().getStringArray(R.array.not_secure_countries)));
    }

    /**
     * The capture engine's hand-off. Each connection counts in its app's totals, in its country
     * and in its route, and in the AD ones as well when its remote end serves ads.
     */
    public void newConnections(ConnectionDescriptor[] conns) {
        Log.d(TAG, "newConnections " + conns.length);
        for (ConnectionDescriptor conn : conns) {
            // A connection for a new uid gets a fresh AppStats with zero totals before it is
            // counted.
            AppStats stats = mAppsStats.get(conn.uid);
            if (stats == null) {
                stats = new AppStats(conn.uid);
                mAppsStats.put(conn.uid, stats);
            }

            // Every connection lands in exactly one half of each pair of counters, so the
            // encrypted and not encrypted halves add up to the app's total.
            if (conn.encrypted) {
                stats.rcvdBytesEnc += conn.rcvdBytes;
                stats.sentBytesEnc += conn.sentBytes;
                stats.numConnectionsEnc++;
            } else {
                stats.rcvdBytesNotEnc += conn.rcvdBytes;
                stats.sentBytesNotEnc += conn.sentBytes;
                stats.numConnectionsNotEnc++;
            }

            // Every connection counts in its LOCATION country and route; ad connections count a
            // second time in the AD lists, so AD totals are part of LOCATION totals.
            addToCountries(stats.countries, conn);
            addToTraces(stats.traceCountries, conn);
            if (conn.ad) {
                addToCountries(stats.countriesAD, conn);
                addToTraces(stats.traceCountriesAD, conn);
            }
        }

        // start is the count before this batch: after a batch of 1, a batch of 4 gets start 1 and
        // the count becomes 5. Listeners added later see only later batches, and an empty batch
        // still reaches them with start unchanged.
        int start = mNumConnections;
        mNumConnections += conns.length;
        for (ConnectionsListener listener : mListeners)
            listener.connectionsAdded(start, conns);
    }

    /**
     * Linear search by exact code, returning the first Country with that code; addToCountries
     * keeps one Country per code, so it is the only one.
     */
    private static Country findCountry(List<Country> countries, String code) {
        for (Country country : countries) {
            if (country.code.equals(code))
                return country;
        }
        return null;
    }

    private static void addToCountries(List<Country> countries, ConnectionDescriptor conn) {
        Country country = findCountry(countries, conn.country);
        if (country == null) {
            country = new Country(conn.country);
            countries.add(country);
        }

        country.connections.add(conn);
        if (conn.encrypted) {
            country.rcvdBytesEnc += conn.rcvdBytes;
            country.sentBytesEnc += conn.sentBytes;
            country.numConnsEnc++;
        } else {
            country.rcvdBytesNotEnc += conn.rcvdBytes;
            country.sentBytesNotEnc += conn.sentBytes;
            country.numConnsNotEnc++;
        }
    }

    private static void addToTraces(Map<String, Trace> traces, ConnectionDescriptor conn) {
        // The key is the route's countries joined with commas in order, so [IT, DE] gives "IT,DE"
        // and shares a Trace with any route in that order, while [DE, IT] gets its own. The new
        // Trace keeps the first connection's list as its route.
        String key = TextUtils.join(",", conn.trace);
        Trace trace = traces.get(key);
        if (trace == null) {
            trace = new Trace(conn.trace);
            traces.put(key, trace);
        }

        if (conn.encrypted) {
            trace.rcvdBytesEnc += conn.rcvdBytes;
            trace.sentBytesEnc += conn.sentBytes;
            trace.numConnsEnc++;
        } else {
            trace.rcvdBytesNotEnc += conn.rcvdBytes;
            trace.sentBytesNotEnc += conn.sentBytes;
            trace.numConnsNotEnc++;
        }
    }

    public AppStats getAppStats(int uid) {
        return mAppsStats.get(uid);
    }

    public void addListener(ConnectionsListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(ConnectionsListener listener) {
        mListeners.remove(listener);
    }

    /**
     * The app's Country of that code, from its LOCATION or its AD countries, or null.
     */
    public Country getCountry(String code, int uid, int type) {
        AppStats stats = mAppsStats.get(uid);
        if (stats == null)
            return null;

        // Only type 1 reads countriesAD; any other value reads the LOCATION countries.
        return findCountry((type == AD) ? stats.countriesAD : stats.countries, code);
    }

    /**
     * The traffic of the app's LOCATION or AD routes that cross the country, summed, or null when
     * the app has no stats.
     */
    public HashMap<String, Long> getTrace(String code, int uid, int type) {
        AppStats stats = mAppsStats.get(uid);
        if (stats == null)
            return null;

        long rcvdBytesEnc = 0, rcvdBytesNotEnc = 0, sentBytesEnc = 0, sentBytesNotEnc = 0;
        long numConnsEnc = 0, numConnsNotEnc = 0;
        // A route counts once if it crosses the country anywhere, however often the code appears
        // in it; when no route crosses it the map still comes back, with all six values 0.
        for (Trace trace : ((type == AD) ? stats.traceCountriesAD : stats.traceCountries).values()) {
            if (trace.orderedListCountry.contains(code)) {
                rcvdBytesEnc += trace.rcvdBytesEnc;
                rcvdBytesNotEnc += trace.rcvdBytesNotEnc;
                sentBytesEnc += trace.sentBytesEnc;
                sentBytesNotEnc += trace.sentBytesNotEnc;
                numConnsEnc += trace.numConnsEnc;
                numConnsNotEnc += trace.numConnsNotEnc;
            }
        }

        HashMap<String, Long> info = new HashMap<>();
        info.put("rcvdBytesEnc", rcvdBytesEnc);
        info.put("rcvdBytesNotEnc", rcvdBytesNotEnc);
        info.put("sentBytesEnc", sentBytesEnc);
        info.put("sentBytesNotEnc", sentBytesNotEnc);
        info.put("numConnsEnc", numConnsEnc);
        info.put("numConnsNotEnc", numConnsNotEnc);
        return info;
    }

    /**
     * 2 secure (EU and EEA), 1 not secure (an EU adequacy decision), 0 dangerous (any other
     * country), -1 no information ("LAN", "CARRIER", "" or any other code).
     */
    public int whichCountryTypeIs(String code) {
        // Checks run secure, not secure, ISO in that order, so a code in more than one set gets
        // the first match; "LAN", "CARRIER" and "" are not ISO codes and fall through to -1.
        if (mSecureCountries.contains(code))
            return 2;
        if (mNotSecureCountries.contains(code))
            return 1;
        if (mIsoCountries.contains(code))
            return 0;
        return -1;
    }
}
