/*
 * Robolectric tests that drive MainActivity and CountriesActivity against a CaptureService whose
 * connection register holds the five CONNS of one installed app, and that read back the texts,
 * list order, colours, toasts and started intents. setUp installs the app's package, startCapture
 * creates the service and then hands CONNS to the static register, and launch starts an activity
 * with the uid, caller and data-type extras. Most tests start the capture before launching, so the
 * first layout already sees the data. Every controller that launch builds is kept so that tearDown
 * can close it.
 */
package it.velbenor.manana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.velbenor.manana.activities.CountriesActivity;
import it.velbenor.manana.activities.MainActivity;
import it.velbenor.manana.adapters.TraceAdapter;
import it.velbenor.manana.model.ConnectionDescriptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The screens as the app joins them: the launcher, the capture service, and the connections that
 * the capture engine hands to the register.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Shared by the package installed in setUp and by every connection that conn builds, so the
     * overview for this uid sees all of CONNS.
     */
    static final int UID = 10123;

    /**
     * Stays null in tests that never call startCapture, which is why tearDown checks it.
     */
    private ServiceController<CaptureService> mService;
    /**
     * Index 0 is the first activity a test launched, which the recreate and pause/resume steps
     * below rely on.
     */
    private final List<ActivityController<?>> mActivities = new ArrayList<>();

    /**
     * The varargs trace becomes the route list of the connection, which the route overview and
     * route details count a connection under.
     */
    static ConnectionDescriptor conn(String country, boolean encrypted, boolean ad, long sent, long rcvd, String... trace) {
        return new ConnectionDescriptor(UID, country, encrypted, ad, sent, rcvd, Arrays.asList(trace));
    }

    /** Totals: received 320 B enc, 700 B not; sent 160 B enc, 250 B not; 3 conns enc, 2 not. */
    static final ConnectionDescriptor[] CONNS = {
            conn("IT", true, false, 100, 300, "IT"),
            conn("US", false, true, 50, 100, "DE", "US"),
            conn("US", true, true, 50, 0, "DE", "US"),
            conn("CN", false, false, 200, 600, "LAN", "RU", "CN"),
            conn("DE", true, false, 10, 20, "DE"),
    };

    /**
     * Registers the package with the shadow package manager so that the activities can find an app
     * by uid; a uid with no package, such as 99999, has no app.
     */
    private static void install(String packageName, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Before
    public void setUp() {
        install("com.example.app", UID);
    }

    @After
    public void tearDown() {
        // Steps each activity down through its lifecycle in order before the service goes, so no
        // screen outlives the service it reads from.
        for (ActivityController<?> activity : mActivities)
            activity.pause().stop().destroy();
        if (mService != null)
            mService.destroy();
    }

    private void startCapture() {
        // Only onCreate runs, which is enough for the static register to accept connections.
        mService = Robolectric.buildService(CaptureService.class).create();
        CaptureService.getConnsRegister().newConnections(CONNS);
    }

    /**
     * The caller and data-type extras choose which overview or details the activity shows, and the
     * country extra is set only when given.
     */
    private <T extends Activity> T launch(Class<T> cls, int uid, int calledFrom, int type, String country) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls)
                .putExtra("uid_app", uid).putExtra("class", calledFrom).putExtra("type_of_data", type);
        if (country != null) intent.putExtra("id_country", country);
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        mActivities.add(controller);
        // Runs the main-looper work posted during setup, so lists and fragments are laid out
        // before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void assertStarted(Activity from, String country, int calledFrom, int type) {
        // The -1 defaults make a missing extra fail its comparison instead of matching.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(CountriesActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(country, started.getStringExtra("id_country"));
        assertEquals(UID, started.getIntExtra("uid_app", -1));
        assertEquals(calledFrom, started.getIntExtra("class", -1));
        assertEquals(type, started.getIntExtra("type_of_data", -1));
    }

    @Test
    public void startShowsTheAppOverviewOnceTheServiceRuns() {
        MainActivity activity = launch(MainActivity.class, UID, 0, 0, null);
        assertEquals(CaptureService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // No overview views exist yet, as the service has not handed any connections in.
        assertNull(activity.findViewById(R.id.byte_in_enc));

        // The overview is up before the engine hands the connections in; it follows them while resumed.
        startCapture();
        // Advancing the clock lets the resumed overview pick up the connections that startCapture
        // just registered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View screen = activity.findViewById(android.R.id.content);
        assertEquals("320 B", text(screen, R.id.byte_in_enc));
        assertEquals("700 B", text(screen, R.id.byte_in_not_enc));
        assertEquals("160 B", text(screen, R.id.byte_out_enc));
        assertEquals("250 B", text(screen, R.id.byte_out_not_enc));
        assertEquals("3", text(screen, R.id.conns_enc));
        assertEquals("2", text(screen, R.id.conns_not_enc));

        RecyclerView list = activity.findViewById(R.id.coutries_list);
        // One row per distinct country field of CONNS: IT, US, CN and DE.
        assertEquals(4, list.getAdapter().getItemCount());
        View italy = list.getChildAt(0);
        assertEquals("IT", italy.findViewById(R.id.country_flag).getContentDescription());
        assertEquals(0x88008800, ((ColorDrawable) italy.getBackground()).getColor());
        // Each share divides the country's value by the app total of the same kind: received
        // encrypted 300 of 320 is 93.75%, shown as 93.8%, sent encrypted 100 of 160 is 62.5%, and
        // 1 of 3 encrypted connections is 33.3%.
        assertEquals("93.8%", text(italy, R.id.byte_in_enc));
        assertEquals("0%", text(italy, R.id.byte_in_not_enc));
        assertEquals("62.5%", text(italy, R.id.byte_out_enc));
        assertEquals("33.3%", text(italy, R.id.conns_enc));

        // The second row is US, and its click opens the details with the same uid, caller and data
        // type.
        list.getChildAt(1).performClick();
        assertStarted(activity, "US", 0, 0);

        // After a recreation the restored overview stays the only one.
        ActivityController<?> controller = mActivities.get(0).recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Only one fragment survives, so the recreated activity did not add a second overview over
        // the restored one.
        assertEquals(1, ((MainActivity) controller.get()).getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void overviewOfAdDataListsTheAdCountriesOnly() {
        startCapture();
        // Data type 1 keeps only the ad connections, and both of those are in the US.
        MainActivity activity = launch(MainActivity.class, UID, 0, 1, null);
        RecyclerView list = activity.findViewById(R.id.coutries_list);
        assertEquals(1, list.getChildCount());
        assertEquals("US", list.getChildAt(0).findViewById(R.id.country_flag).getContentDescription());
    }

    @Test
    public void overviewOfAnAppWithNoConnectionsShowsZerosAndTheEmptyText() {
        // The second uid has a package but no connection in CONNS, so every total is zero.
        install("com.example.quiet", UID + 1);
        startCapture();
        MainActivity activity = launch(MainActivity.class, UID + 1, 0, 0, null);
        View screen = activity.findViewById(android.R.id.content);
        assertEquals("0 B", text(screen, R.id.byte_in_enc));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_list).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.coutries_list).getVisibility());
    }

    @Test
    public void overviewOfAnUnknownAppToastsAndCloses() {
        startCapture();
        MainActivity activity = launch(MainActivity.class, 99999, 0, 0, null);
        assertEquals("No app found for uid 99999", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void routeOverviewListsRouteCountriesDangerousFirstAndUnratedLast() {
        startCapture();
        // Caller 1 switches MainActivity to the route overview, which lists every country on any
        // trace: IT, DE, US, LAN, RU and CN.
        MainActivity activity = launch(MainActivity.class, UID, 1, 0, null);
        RecyclerView list = activity.findViewById(R.id.traces_list);
        TraceAdapter adapter = (TraceAdapter) list.getAdapter();
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
            types.add(CaptureService.getConnsRegister().whichCountryTypeIs(adapter.getItem(i)));
        // The register's type of each row must come out in this order, with LAN's -1 at the end.
        assertEquals(Arrays.asList(0, 0, 1, 2, 2, -1), types);
        assertEquals("LAN", adapter.getItem(5));

        // The routes through the US: [DE, US] twice, one of them encrypted.
        View us = list.getChildAt(2);
        assertEquals(0x88FFFF00, ((ColorDrawable) us.getBackground()).getColor());
        // The denominators are still the app totals: received unencrypted 100 of 700 is 14.3%,
        // sent encrypted 50 of 160 is 31.25%, shown as 31.2%, sent unencrypted 50 of 250 is 20%,
        // and one connection of each kind gives 1 of 3 and 1 of 2.
        assertEquals("0%", text(us, R.id.byte_in_enc));
        assertEquals("14.3%", text(us, R.id.byte_in_not_enc));
        assertEquals("31.2%", text(us, R.id.byte_out_enc));
        assertEquals("20%", text(us, R.id.byte_out_not_enc));
        assertEquals("33.3%", text(us, R.id.conns_enc));
        assertEquals("50%", text(us, R.id.conns_not_enc));

        us.performClick();
        assertStarted(activity, "US", 1, 0);

        // From 32 route countries on, the sort merges runs, and LAN and CARRIER still come last.
        String routes = "AE AO AQ AR AU CARRIER,AZ CL CW EG GH GU ID KG KY KZ MH MU PS SA SG SM TG VA VE VG VU ZA ZM";
        // The 28 routes add 27 one-country routes plus CARRIER and AZ, so 29 new route countries
        // join the 6 already listed, giving 35; each connection's country is the last two letters
        // of its route.
        for (String route : routes.split(" "))
            CaptureService.getConnsRegister().newConnections(new ConnectionDescriptor[]{
                    conn(route.substring(route.length() - 2), true, false, 1, 1, route.split(","))});
        // Pausing and resuming makes the overview reload, and the same adapter instance must then
        // hold all the new rows.
        mActivities.get(0).pause().resume();
        assertEquals(35, adapter.getItemCount());
        assertEquals(new HashSet<>(Arrays.asList("LAN", "CARRIER")),
                new HashSet<>(Arrays.asList(adapter.getItem(33), adapter.getItem(34))));
    }

    /** Opens the details of a country, as the overview of calledFrom would, and checks each field. */
    private void assertDetails(int calledFrom, String country, String name, String bytes, String conns,
                               String notEncrypted, String type) {
        // Data type 0 is fixed, so only the caller decides whether the country is counted by its
        // own connections or by the routes.
        View screen = launch(CountriesActivity.class, UID, calledFrom, 0, country).findViewById(android.R.id.content);
        assertEquals(name, text(screen, R.id.country_name));
        assertEquals(bytes, text(screen, R.id.detail_bytes));
        assertEquals(conns, text(screen, R.id.connections));
        assertEquals(notEncrypted, text(screen, R.id.percentage));
        assertEquals(type, text(screen, R.id.type));
    }

    @Test
    public void countryDetailsFromTheAppOverviewAndFromTheRoutes() {
        startCapture();
        // The two US connections add up to 100 + 0 received and 50 + 50 sent, with one of them
        // unencrypted.
        assertDetails(0, "US", "United States", "100 B received, 100 B sent", "2", "50%", "Not secure");
        // The routes through DE: [DE, US] twice and [DE], one of the three unencrypted.
        assertDetails(1, "DE", "Germany", "120 B received, 110 B sent", "3", "33.33%", "Secure");
    }

    @Test
    public void countryDetailsOfACountryWithNoDataShowZeros() {
        startCapture();
        // No connection carries this country, so every count is zero and the percentage is shown
        // as 0.0%.
        assertDetails(0, "", "No country", "0 B received, 0 B sent", "0", "0.0%", "No information");
    }
}
