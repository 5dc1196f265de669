package it.velbenor.manana.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One app's traffic totals, and its countries and routes, for all connections (LOCATION) and for
 * those whose remote end serves ads (AD).
 */
public class AppStats {
    public final int uid;
    public long rcvdBytesEnc;
    public long rcvdBytesNotEnc;
    public long sentBytesEnc;
    public long sentBytesNotEnc;
    /**
     * Connections are counted in int and bytes in long.
     */
    public int numConnectionsEnc;
    public int numConnectionsNotEnc;
    public final List<Country> countries = new ArrayList<>();
    /**
     * A code found in both lists is two separate Country objects, each with its own totals.
     */
    public final List<Country> countriesAD = new ArrayList<>();
    /** Keyed by the route's countries joined. */
    public final Map<String, Trace> traceCountries = new HashMap<>();
    /**
     * Keyed the same way as traceCountries.
     */
    public final Map<String, Trace> traceCountriesAD = new HashMap<>();

    public AppStats(int uid) {
        this.uid = uid;
    }
}
