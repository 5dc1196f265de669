/*
 * Per-country counters of one app's traffic, split into encrypted and not encrypted, plus the
 * connections counted in them.
 */
package it.velbenor.manana.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One country's share of an app's traffic.
 */
public class Country {
    public final String code;
    public long rcvdBytesEnc;
    public long rcvdBytesNotEnc;
    public long sentBytesEnc;
    public long sentBytesNotEnc;
    public int numConnsEnc;
    public int numConnsNotEnc;
    /**
     * addToCountries appends each connection it counts, so the list size equals numConnsEnc plus
     * numConnsNotEnc.
     */
    public final List<ConnectionDescriptor> connections = new ArrayList<>();

    public Country(String code) {
        this.code = code;
    }
}
