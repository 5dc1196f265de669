package it.velbenor.manana.model;

import java.util.List;

/**
 * One route of an app's connections: the countries it crosses, in order, and the traffic on it.
 */
public class Trace {
    /**
     * The list of the first connection on the route, held as given.
     */
    public final List<String> orderedListCountry;
    public long rcvdBytesEnc;
    public long rcvdBytesNotEnc;
    public long sentBytesEnc;
    public long sentBytesNotEnc;
    /**
     * Counts are long here, unlike the int counts of Country.
     */
    public long numConnsEnc;
    public long numConnsNotEnc;

    public Trace(List<String> orderedListCountry) {
        this.orderedListCountry = orderedListCountry;
    }
}
