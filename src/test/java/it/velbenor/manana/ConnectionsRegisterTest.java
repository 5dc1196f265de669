/*
 * Robolectric tests of ConnectionsRegister: the rating of country codes, the counting of the
 * ScreensTest.CONNS fixtures into totals, countries and routes together with the listener's start
 * index, and the null results for an unseen uid.
 */
package it.velbenor.manana;

import static it.velbenor.manana.ScreensTest.CONNS;
import static it.velbenor.manana.ScreensTest.UID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import it.velbenor.manana.interfaces.ConnectionsListener;
import it.velbenor.manana.model.AppStats;
import it.velbenor.manana.model.ConnectionDescriptor;
import it.velbenor.manana.model.Country;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/**
 * Robolectric supplies an Application with resources, which the constructor needs for the country
 * arrays.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsRegisterTest {
    private ConnectionsRegister mRegister;

    @Before
    public void setUp() {
        // A fresh register for each test, so no counts carry over between tests.
        mRegister = new ConnectionsRegister(RuntimeEnvironment.getApplication());
    }

    @Test
    public void countryTypes() {
        assertEquals(2, mRegister.whichCountryTypeIs("IT"));
        assertEquals(1, mRegister.whichCountryTypeIs("US"));
        assertEquals(0, mRegister.whichCountryTypeIs("CN"));
        // Codes that are not ISO country codes rate -1 even though connections carry them.
        assertEquals(-1, mRegister.whichCountryTypeIs("LAN"));
        assertEquals(-1, mRegister.whichCountryTypeIs("CARRIER"));
        assertEquals(-1, mRegister.whichCountryTypeIs(""));
    }

    @Test
    public void connectionsCountInTotalsCountriesAndRoutesAndReachListeners() {
        // The -1 would remain if the listener were never called.
        int[] added = {-1, 0};
        // The first batch goes in before the listener exists, so the listener sees only the second
        // batch, whose start 1 counts the one connection already in.
        mRegister.newConnections(new ConnectionDescriptor[]{CONNS[0]});
        mRegister.addListener(new ConnectionsListener() {
            public void connectionsChanges(int num_connections) {}
            public void connectionsAdded(int start, ConnectionDescriptor[] conns) {
                added[0] = start;
                added[1] = conns.length;
            }
            public void connectionsRemoved(int start, ConnectionDescriptor[] conns) {}
            public void connectionsUpdated(int[] positions) {}
        });
        mRegister.newConnections(new ConnectionDescriptor[]{CONNS[1], CONNS[2], CONNS[3], CONNS[4]});
        assertEquals(1, added[0]);
        assertEquals(4, added[1]);

        AppStats stats = mRegister.getAppStats(UID);
        assertEquals(320, stats.rcvdBytesEnc);
        assertEquals(250, stats.sentBytesNotEnc);
        assertEquals(3, stats.numConnectionsEnc);
        assertEquals(2, stats.numConnectionsNotEnc);
        assertEquals(4, stats.countries.size());
        assertEquals(1, stats.countriesAD.size());
        assertEquals(4, stats.traceCountries.size());
        assertEquals(1, stats.traceCountriesAD.size());

        // Type 1 asks for the AD list; assertSame shows that getCountry returns the stored object,
        // not a copy.
        Country us = mRegister.getCountry("US", UID, 1);
        assertSame(us, stats.countriesAD.get(0));
        assertEquals(1, us.numConnsEnc);
        assertEquals(1, us.numConnsNotEnc);
        assertEquals(100, us.rcvdBytesNotEnc);
        assertEquals(2, us.connections.size());
        // IT has no AD connections, so the AD list holds no Country for it.
        assertNull(mRegister.getCountry("IT", UID, 1));

        // Every LOCATION route that crosses DE adds in, three connections across all of them; with
        // type 1 only the AD routes count.
        HashMap<String, Long> location = mRegister.getTrace("DE", UID, 0);
        assertEquals(3, location.get("numConnsEnc") + location.get("numConnsNotEnc"));
        assertEquals(20L, (long) location.get("rcvdBytesEnc"));
        HashMap<String, Long> ad = mRegister.getTrace("DE", UID, 1);
        assertEquals(2, ad.get("numConnsEnc") + ad.get("numConnsNotEnc"));
        // A country on no route gives zero sums, not null.
        assertEquals(0L, (long) mRegister.getTrace("FR", UID, 0).get("sentBytesEnc"));
    }

    @Test
    public void anAppWithNoConnectionsHasNoData() {
        assertNull(mRegister.getAppStats(UID));
        assertNull(mRegister.getCountry("IT", UID, 0));
        assertNull(mRegister.getTrace("IT", UID, 0));
    }
}
