package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.melrotia.cellinfolite.Arxikh;
import com.melrotia.cellinfolite.R;
import com.melrotia.cellinfolite.activity.Rythmiseis;
import com.melrotia.cellinfolite.utility.SettingsLoader;
import com.melrotia.cellinfolite.view.MyGauge;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import celltower.CellTowerServer;
import events.PreferenceChangeEvent;
import app.cellinfo.CellInfoUtils;
import app.cellinfo.CellRecord;
import host.AppHost;
import sitesearch.SiteSearchServer;

/**
 * The main screen's map tab on a two-SIM phone (SIM 1 LTE, the data SIM the tab follows; SIM 2
 * GSM), reached by swiping the pager to it. Robolectric's
 * activity start runs the main looper between its steps, so the licence stand-in's refusal is
 * already processed when setup() returns: Arxikh is finishing but keeps its screen, and the map
 * tab is driven on that finishing activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.class)
public class MapTabTest {

    /** A route north-east through the test area, fixes about 60 m apart. */
    private static final double[][] ROUTE = {{37.9800, 23.7200}, {37.9805, 23.7204}, {37.9810, 23.7208}, {37.9815, 23.7212}};

    private ActivityController<Arxikh> main;
    private Arxikh activity;
    private MapTabFragment map;

    @BeforeClass
    public static void route() {
        // SIM 1's serving LTE cell 202-01 tac 2101 ci 26542081; min_meas_dis_key 30 m.
        System.setProperty("state", "src/test/resources/maptab/route.json");
    }

    @AfterClass
    public static void noState() {
        System.clearProperty("state");
    }

    @Test
    public void fixesBecomeMarkersAndATrackThenLockCentreAndClearWork() throws Exception {
        openMapTab();
        for (double[] p : ROUTE) fix(p[0], p[1], 6);

        assertTrue(text(R.id.meas_tv), text(R.id.meas_tv).startsWith("Meas: 4 |"));
        assertEquals(4, googleMap().getMarkers().size());
        assertEquals(3, googleMap().getPolylines().size());
        // Each track segment takes its measurement's signal-level colour, half transparent.
        assertEquals(CellInfoUtils.getLevelColor(map.measurements.get(3).sigl) & 0x7fffffff,
                googleMap().getPolylines().get(2).getColor());
        assertTrue(text(R.id.serving_cell_nw_type_vu), text(R.id.serving_cell_nw_type_vu).startsWith("LTE"));
        assertEquals("Serving cell", ((MyGauge) map.getView().findViewById(R.id.mygauge)).label);
        assertTrue(text(R.id.latlng_label), text(R.id.latlng_label).startsWith("37.9815, 23.7212"));

        click(R.id.lock_map_center_button);
        assertEquals(37.9815, googleMap().getCameraPosition().target.latitude, 1e-6);

        click(R.id.clear_button);
        assertTrue(googleMap().getMarkers().isEmpty());
        assertTrue(googleMap().getPolylines().isEmpty());
        assertTrue(text(R.id.meas_tv), text(R.id.meas_tv).startsWith("Meas: 0 |"));
    }

    @Test
    public void aFixCloserThanTheMinimumDistanceOnTheSameCellMakesNoMarker() throws Exception {
        openMapTab();
        fix(37.9800, 23.7200, 6);
        fix(37.9801, 23.7201, 6); // about 14 m on: under min_meas_dis_key's 30 m
        assertTrue(text(R.id.meas_tv), text(R.id.meas_tv).startsWith("Meas: 1 |"));
        assertEquals(1, googleMap().getMarkers().size());
        assertTrue(text(R.id.latlng_label), text(R.id.latlng_label).startsWith("37.9801, 23.7201"));
    }

    @Test
    public void theServingCellsPositionIsLookedUpAndShown() throws Exception {
        CellTowerServer towers = towerServer(true);
        try {
            openMapTab();
            for (double[] p : ROUTE) fix(p[0], p[1], 6);
            // The lookup runs on a thread of its own; its answer is drawn on the main thread
            for (int i = 0; i < 100 && towers.getRequests().isEmpty(); i++) idle(50);
            idle(1000);

            JSONObject asked = towers.getRequests().get(0).getJSONArray("cellTowers").getJSONObject(0);
            assertEquals(26542081L, asked.getLong("cellId"));
            assertEquals(2101, asked.getInt("locationAreaCode"));
            assertEquals(1, asked.getInt("mobileNetworkCode"));
            assertEquals("LTE: 2101-26542081-101", markerAt(37.9830, 23.7230).getTitle());
            assertTrue(text(R.id.meas_tv), text(R.id.meas_tv).startsWith("Meas: 4 | Cells: 1 |"));
        } finally {
            towers.stop();
        }
    }

    @Test
    public void withTheConsentOffNoLookupIsAsked() throws Exception {
        CellTowerServer towers = towerServer(true);
        try {
            openMapTab();
            // What the settings screen posts when the user turns map_agree_to_request_mls_key off.
            EventBus.getDefault().post(new PreferenceChangeEvent(activity.getString(R.string.map_agree_to_request_mls_key), false));
            for (double[] p : ROUTE) fix(p[0], p[1], 6);

            assertTrue(towers.getRequests().isEmpty());
            assertTrue(text(R.id.meas_tv), text(R.id.meas_tv).startsWith("Meas: 4 | Cells: 0 |"));
        } finally {
            towers.stop();
        }
    }

    @Test
    public void nearbyBestSitesOfTheCurrentNetworkAreFetchedAndDrawn() throws Exception {
        // The overlay asks for the phone's current network (the default SIM: 202-01, LTE).
        SiteSearchServer sites = siteServer();
        sites.addSite(new SiteSearchServer.Site("s1", 202, 1, "EM", 1, "Example Mobile", 37.9821, 23.7211, -62, "LTE", "2024-05-01"));
        sites.start();
        try {
            openMapTab();
            for (double[] p : ROUTE) fix(p[0], p[1], 6);
            idle(1000);

            assertTrue(sites.getRequestCount(activity.getString(R.string.best_signal_key)) > 0);
            Marker site = markerAt(37.9821, 23.7211);
            assertEquals("Example Mobile", site.getTitle());
            assertEquals("-62.0dB", site.getSnippet());
            assertEquals(1, googleMap().getCircles().size()); // the search range around the position
        } finally {
            sites.stop();
        }
    }

    @Test
    public void anUnknownTowerIsReportedAndAnotherNetworksSiteIsNotDrawn() throws Exception {
        CellTowerServer towers = towerServer(false);
        SiteSearchServer sites = siteServer();
        sites.addSite(new SiteSearchServer.Site("s2", 202, 5, "ON", 2, "Other Net", 37.9821, 23.7211, -50, "UMTS", "2024-05-01"));
        sites.start();
        try {
            openMapTab();
            for (double[] p : ROUTE) fix(p[0], p[1], 6);
            idle(1000);

            assertEquals(1, towers.getRequests().size());
            assertEquals(activity.getString(R.string.noBTSlocfound), text(R.id.BTS_found));
            assertTrue(text(R.id.meas_tv), text(R.id.meas_tv).startsWith("Meas: 4 | Cells: 0 |"));
            assertTrue(sites.getRequestCount(activity.getString(R.string.best_signal_key)) > 0);
            assertEquals(4, googleMap().getMarkers().size()); // the measurements only
        } finally {
            towers.stop();
            sites.stop();
        }
    }

    @Test
    public void theSignalHistoryLayerToggles() throws Exception {
        openMapTab();
        for (double[] p : ROUTE) fix(p[0], p[1], 6);
        View selector = map.getView().findViewById(R.id.data_type_slide_view_holder);
        View buttons = map.getView().findViewById(R.id.map_buttons_layout);
        assertEquals(View.GONE, selector.getVisibility());

        click(R.id.layer_button);
        idle(1000);
        assertEquals(View.VISIBLE, selector.getVisibility());
        assertEquals(View.GONE, buttons.getVisibility());

        click(R.id.layer_button);
        idle(1000);
        assertEquals(View.GONE, selector.getVisibility());
        assertEquals(View.VISIBLE, buttons.getVisibility());
        assertEquals(4, googleMap().getMarkers().size());
    }

    @Test
    public void savingWritesTheMeasurementsAndTheCellsInEachFormat() throws Exception {
        CellTowerServer towers = towerServer(true);
        try {
            openMapTab();
            for (double[] p : ROUTE) fix(p[0], p[1], 6);
            String[] names = activity.getResources().getStringArray(R.array.map_export_db_options);
            String[] formats = activity.getResources().getStringArray(R.array.map_export_db_values);
            String[] firstLines = {"Network Cell Info", "sim,radiotype,radio,mcc,mnc,area,cellid", "//mcc+mnc;cellid;lac",
                    "mcc,mnc,lac,cellid,lat,lon", "{", "", "<?xml", ""};
            for (int i = 0; i < formats.length; i++) {
                // The stored setting, read by the app's settings loader as at its start.
                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                        .putString(activity.getString(R.string.map_export_db_key), formats[i]).commit();
                new SettingsLoader().loadPreferences(activity);

                click(R.id.save_log_button);
                String meas = read(answerDocumentPicker(50, names[i]));
                assertTrue(names[i] + ": " + meas, meas.startsWith(firstLines[i]));
                // SUB1 and SUB2 write one empty line per measurement.
                if (!firstLines[i].isEmpty()) assertTrue(names[i] + ": " + meas, meas.contains("26542081"));
                // The LTE cell's PCI stands in OpenCellID's pci column.
                if (names[i].equals("OpenCellID")) assertEquals(meas, "101", meas.split("\n")[1].split(",", -1)[15]);
                if (names[i].equals("KML")) {
                    assertTrue(meas, meas.contains("<Placemark"));
                    continue; // one file holds the measurements and the cells
                }
                String cells = read(answerDocumentPicker(60, names[i]));
                assertTrue(names[i] + ": " + cells, cells.contains("26542081") && cells.contains("37.983"));
                assertEquals(names[i] + ": " + activity.getString(R.string.log_files_saved), ShadowToast.getTextOfLatestToast());
            }
        } finally {
            towers.stop();
        }
    }

    @Test
    public void theConsentSwitchedOffInSettingsStopsTheLookupsThenAndAfterARestart() throws Exception {
        CellTowerServer towers = towerServer(true);
        try {
            // The privacy file the main screen saves once the intro is accepted (consents on)
            Bundle privacy = new Bundle();
            privacy.putBoolean("na2", true);
            privacy.putBoolean("na3", true);
            CellInfoUtils.writeBundleFile(RuntimeEnvironment.getApplication(), privacy,
                    RuntimeEnvironment.getApplication().getString(R.string.settings_privacy));
            openMapTab();
            inSettings(R.string.pref_header_map_key, page -> page.findPreference(activity.getString(R.string.map_agree_to_request_mls_key)).performClick());
            for (double[] p : ROUTE) fix(p[0], p[1], 6);
            idle(1000);
            assertTrue(towers.getRequests().isEmpty());
            assertTrue(text(R.id.meas_tv), text(R.id.meas_tv).startsWith("Meas: 4 | Cells: 0 |"));

            restartApp();
            for (double[] p : ROUTE) fix(p[0], p[1], 6);
            idle(1000);
            assertTrue(towers.getRequests().isEmpty());
        } finally {
            towers.stop();
        }
    }

    @Test
    public void theExportFormatPickedInSettingsIsTheNextSaves() throws Exception {
        openMapTab();
        inSettings(R.string.pref_header_db_key, page -> pick(page, R.string.map_export_db_key, 3));
        for (double[] p : ROUTE) fix(p[0], p[1], 6);
        click(R.id.save_log_button);
        String meas = read(answerDocumentPicker(50, "OpenCellID"));
        assertTrue(meas, meas.startsWith("mcc,mnc,lac,cellid,lat,lon"));
    }

    @Test
    public void theAccuracyLimitSetInSettingsDropsAPoorFix() throws Exception {
        openMapTab();
        inSettings(R.string.pref_header_meas_key, page -> pick(page, R.string.max_loc_acc_key, 2)); // 25 m
        double[][] walk = {{37.9800, 23.7200}, {37.9805, 23.7204}, {37.9810, 23.7208}, {37.9815, 23.7212}, {37.9820, 23.7216}};
        float[] accuracy = {5, 4, 40, 4, 5};
        for (int i = 0; i < walk.length; i++) fix(walk[i][0], walk[i][1], accuracy[i]);
        assertEquals(null, markerAt(walk[2][0], walk[2][1]));
        assertNotNull(markerAt(walk[1][0], walk[1][1]));
        assertTrue(text(R.id.meas_tv), text(R.id.meas_tv).contains("25"));
    }

    @Test
    public void theSearchRangeSetInSettingsReachesTheSiteSearchThenAndAfterARestart() throws Exception {
        // A site of the phone's carrier 1,010 m north of the first fix: inside 1.5 km, outside 500 m
        SiteSearchServer sites = siteServer();
        sites.addSite(new SiteSearchServer.Site("s3", 202, 1, "EM", 1, "Example Mobile", 37.98908, 23.7200, -62, "LTE", "2024-05-01"));
        sites.start();
        try {
            openMapTab();
            inSettings(R.string.pref_header_map_key, page -> drag(page, 0, 2)); // "Search range: 1.5 km"
            fix(ROUTE[0][0], ROUTE[0][1], 6);
            idle(1000);
            assertEquals(1500, googleMap().getCircles().get(0).getRadius(), 0);
            assertNotNull(markerAt(37.98908, 23.7200));

            restartApp();
            fix(ROUTE[0][0], ROUTE[0][1], 6);
            idle(1000);
            assertEquals(1500, googleMap().getCircles().get(0).getRadius(), 0);
            assertNotNull(markerAt(37.98908, 23.7200));
        } finally {
            sites.stop();
        }
    }

    @Test
    public void aSaved5gStandaloneCellWithACellIdBeyondIntComesBackWithItsLocation() throws Exception {
        CellRecord cell = new CellRecord(true);
        cell.radioType = "5G(SA)";
        cell.radio = "5G";
        cell.carrier = "Example Mobile";
        cell.mobileCountryCode = 202;
        cell.mobileNetworkCode = 1;
        cell.locationAreaCode = 2101;
        cell.cellId = 5_000_000_000L;
        cell.lcid = 3;
        cell.location = new LatLng(37.9830, 23.7230);
        cell.timestamp = System.currentTimeMillis();
        cell.timeHuman = "";
        // As the tab saves its cells to the bundle ("jA") and reads them back.
        String saved = CellInfoUtils.cellsToJson(new java.util.ArrayList<>(java.util.List.of(cell)), 0).toString();
        CellRecord restored = new CellRecord(false);
        restored.fromJson(new JSONObject(saved).getJSONArray("CellLocations").getJSONObject(0), 0);
        assertEquals(5_000_000_000L, restored.cellId);
        assertNotNull(restored.location);
        assertEquals(37.9830, restored.location.latitude, 1e-9);
        assertEquals(23.7230, restored.location.longitude, 1e-9);
    }

    /**
     * The main screen's menu "Settings" tapped: the settings screen opens for request 20 and the
     * main screen stops under it; the page of pageKey is tapped and the change made there; Back to
     * the page list and out, and the main screen comes back in Android's order (onRestart, onStart,
     * onActivityResult, onResume) while settings pause, stop and go.
     */
    private void inSettings(int pageKey, Consumer<PreferenceFragmentCompat> change) throws Exception {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (activity.getString(R.string.global_settings).contentEquals(menu.getItem(i).getTitle())) menu.performItemAction(menu.getItem(i), 0);
        ShadowActivity.IntentForResult request;
        while ((request = shadowOf(activity).getNextStartedActivityForResult()) != null && request.requestCode != 20) ;
        main.pause().stop();
        ActivityController<Rythmiseis> settings = Robolectric.buildActivity(Rythmiseis.class, request.intent).setup();
        idle(500);
        page(settings.get()).findPreference(activity.getString(pageKey)).performClick();
        idle(500);
        change.accept(page(settings.get()));
        idle(500);
        settings.get().onBackPressed();
        idle(300);
        settings.get().onBackPressed();
        settings.pause();
        main.restart();
        shadowOf(activity).receiveResult(request.intent, shadowOf(settings.get()).getResultCode(), shadowOf(settings.get()).getResultIntent());
        main.resume();
        settings.stop().destroy();
        idle(1000);
    }

    private static PreferenceFragmentCompat page(Rythmiseis settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.fl_main_settings);
    }

    /** Taps the list setting and the entry at that position in the choices it shows. */
    private static void pick(PreferenceFragmentCompat page, int key, int entry) {
        page.findPreference(page.getString(key)).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        DialogFragment choices = (DialogFragment) page.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ListView list = ((AlertDialog) choices.getDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(entry, null, list), entry, entry);
    }

    /** Drags the page's n-th seek bar to value, as a finger does: touch, move, release. */
    private static void drag(PreferenceFragmentCompat page, int n, int value) {
        SeekBar bar = seekBars(page.getListView(), new java.util.ArrayList<>()).get(n);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(value);
        listener.onProgressChanged(bar, value, true);
        listener.onStopTrackingTouch(bar);
    }

    private static java.util.List<SeekBar> seekBars(View view, java.util.List<SeekBar> out) {
        if (view instanceof SeekBar) out.add((SeekBar) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) seekBars(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /** The user leaves the app, Android ends its process, and the launcher starts it anew on the map tab. */
    private void restartApp() throws Exception {
        main.pause().stop();
        AppHost.restart(RuntimeEnvironment.getApplication());
        openMapTab();
    }

    /** Answers the app's ACTION_CREATE_DOCUMENT request with a new file, as the document picker would. */
    private File answerDocumentPicker(int requestCode, String format) throws Exception {
        ShadowActivity.IntentForResult request = null;
        for (ShadowActivity.IntentForResult i; (i = shadowOf(activity).getNextStartedActivityForResult()) != null; )
            if (Intent.ACTION_CREATE_DOCUMENT.equals(i.intent.getAction())) request = i;
        assertNotNull(request);
        assertEquals(requestCode, request.requestCode);
        String title = request.intent.getStringExtra(Intent.EXTRA_TITLE);
        assertNotNull(format, title);
        File doc = new File(RuntimeEnvironment.getApplication().getCacheDir(), title);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        idle(500);
        return doc;
    }

    /** The lookup server on the port url_main_mozilla_mls names, holding SIM 1's serving cell or not. */
    private static CellTowerServer towerServer(boolean knowsServingCell) throws Exception {
        CellTowerServer towers = new CellTowerServer(8092);
        towers.addKey(RuntimeEnvironment.getApplication().getString(R.string.my_mozilla_mls_API_key));
        if (knowsServingCell)
            towers.addTower(new CellTowerServer.Tower("lte", 202, 1, 2101, 26542081L, 37.9830, 23.7230, 800));
        towers.start();
        return towers;
    }

    /** The site search on the port best_signal_url names, taking the app's key (its sites added by the test). */
    private static SiteSearchServer siteServer() throws Exception {
        SiteSearchServer sites = new SiteSearchServer(8091, 5000);
        sites.addKey(RuntimeEnvironment.getApplication().getString(R.string.best_signal_key));
        return sites;
    }

    private Marker markerAt(double lat, double lng) throws Exception {
        for (Marker m : googleMap().getMarkers())
            if (Math.abs(m.getPosition().latitude - lat) < 1e-9 && Math.abs(m.getPosition().longitude - lng) < 1e-9) return m;
        return null;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private void openMapTab() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(Arxikh.class, launch).setup();
        activity = main.get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            if ("Map".contentEquals(pager.getAdapter().getPageTitle(i))) pager.setCurrentItem(i, true);
        idle(1500);
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof MapTabFragment) map = (MapTabFragment) f;
        assertNotNull(map);
    }

    /** A GPS fix as the host reports it; the fused-location stand-in hands it to the tab. */
    private static void fix(double lat, double lng, float accuracy) throws Exception {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        idle(600);
    }

    private GoogleMap googleMap() throws Exception {
        Field f = MapTabFragment.class.getDeclaredField("googleMap");
        f.setAccessible(true);
        return (GoogleMap) f.get(map);
    }

    private String text(int id) {
        return ((TextView) map.getView().findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        map.getView().findViewById(id).performClick();
        idle(300);
    }

    /** Runs the main looper in real time too, for the app's worker threads. */
    private static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }
}
