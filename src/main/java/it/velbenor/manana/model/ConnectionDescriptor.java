package it.velbenor.manana.model;

import java.util.List;

/**
 * One captured connection, as the capture engine hands it on.
 */
public class ConnectionDescriptor {
    /**
     * The key of the app's AppStats in the register.
     */
    public final int uid;
    /** ISO country code, "LAN", "CARRIER", or "" when unknown. */
    public final String country;
    public final boolean encrypted;
    /** Its remote end serves ads. */
    public final boolean ad;
    /**
     * Added to the totals as given, without any check.
     */
    public final long sentBytes;
    public final long rcvdBytes;
    /** The countries that its route crosses, in order. */
    public final List<String> trace;

    public ConnectionDescriptor(int uid, String country, boolean encrypted, boolean ad,
                                long sentBytes, long rcvdBytes, List<String> trace) {
        this.uid = uid;
        this.country = country;
        this.encrypted = encrypted;
        this.ad = ad;
        this.sentBytes = sentBytes;
        this.rcvdBytes = rcvdBytes;
        this.trace = trace;
    }
}
