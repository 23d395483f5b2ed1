package com.pelmelix.signalhistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.ServiceState;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.melrotia.cellinfolite.R;
import com.melrotia.cellinfolite.app.Global1;
import com.pelmelix.activity.PermissionRequestActivity;
import com.pelmelix.sdk.SdkHost;
import com.pelmelix.signalhistory.activity.FragmentHolderActivity;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.signal.SignalDatabase;
import geo.PolygonUtils;
import host.AppHost;
import model.CustomArea;

/**
 * The signal-history screens, started as the app starts them: the manifest's
 * Application (AppHost, on history/device.json) with the SDK
 * collecting while the app runs, then FragmentHolderActivity with the extras its callers give it
 * (none for the coverage map, "Custom Area Item" from createCustomAreaIntent and the list's rows,
 * "Custom Area List" for the list). The map stand-in keeps what the screens put on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.class)
public class SignalHistoryScreensTest {
    private static final String COLLECT = "com.pelmelix.m2appinsight.sdk.network.action.COLLECT_SIGNAL_STRENGTH";
    /** Where the device is (history/device.json); the collected fixes are around it. */
    private static final LatLng HERE = new LatLng(37.9838, 23.7275);
    /** A square around the middle of the map's 320x414 screen, where the camera centres HERE. */
    private static final int[][] AROUND_HERE = {{60, 100}, {260, 100}, {260, 300}, {60, 300}, {61, 110}};

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void device() {
        System.setProperty("state", "src/test/resources/history/device.json");
    }

    @AfterClass
    public static void noDevice() {
        System.clearProperty("state");
    }

    /**
     * The user has finished the intro, so Global1.setDataCollection starts the SDK; it collects the
     * serving cell at each fix, and its next cycle has the history tables import what it saved.
     */
    private void collect(double[][] fixes) throws Exception {
        JSONObject device;
        try (InputStream in = getClass().getResourceAsStream("/history/device.json")) {
            device = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        SdkHost.reportFreeStorage(8000);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.shown_intro), true).commit();
        ((Global1) app).setDataCollection(true);
        SdkHost.idle();
        SdkHost.createStartedServices(app);
        SdkHost.reportServiceState(app, device, ServiceState.STATE_IN_SERVICE);
        SdkHost.fireAlarms(app, COLLECT);
        SdkHost.idle();
        for (double[] fix : fixes) {
            ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
            SdkHost.reportLocation(app, fix[0], fix[1], 8);
            SdkHost.idle();
            SdkHost.reportSignal(app, device);
            SdkHost.idle();
        }
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        SdkHost.fireAlarms(app, COLLECT);
        SdkHost.idle();
        SdkHost.reportLocation(app, HERE.latitude, HERE.longitude, 8);
        SdkHost.idle();
    }

    private FragmentHolderActivity start(Intent intent) throws Exception {
        FragmentHolderActivity activity = Robolectric.buildActivity(FragmentHolderActivity.class, intent).setup().get();
        SdkHost.idle();
        return activity;
    }

    private Intent coverageMap() {
        return new Intent(app, FragmentHolderActivity.class);
    }

    private static GoogleMap map(FragmentHolderActivity activity) throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        host.Start.find(activity.getWindow().getDecorView(), MapView.class).getMapAsync(ready -> map[0] = ready);
        SdkHost.idle();
        return map[0];
    }

    /** The texts on screen, one a line. */
    private static StringBuilder shown(View view, StringBuilder texts) {
        if (!view.isShown()) return texts;
        if (view instanceof TextView && ((TextView) view).length() > 0) texts.append(((TextView) view).getText()).append('\n');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) shown(((ViewGroup) view).getChildAt(i), texts);
        return texts;
    }

    private static void click(FragmentHolderActivity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        SdkHost.idle();
    }

    private static void click(Dialog dialog, int id) throws Exception {
        dialog.findViewById(id).performClick();
        SdkHost.idle();
    }

    private static String text(FragmentHolderActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * On the coverage map: the toolbar's area icon (a new user first taps the tutorial card away),
     * the pencil, a stroke through the points (screen pixels of the map), then "Save area" and the
     * name typed into the dialog and confirmed. Returns the name dialog.
     */
    private static Dialog drawAndName(FragmentHolderActivity activity, int[][] points, String name) throws Exception {
        click(activity, R.id.toolbar_area_icon);
        if (activity.findViewById(R.id.tutorial_layout).isShown()) click(activity, R.id.tutorial_layout);
        click(activity, R.id.draw_toggle);
        View overlay = activity.findViewById(R.id.touch_overlay);
        int[] origin = new int[2];
        overlay.getLocationInWindow(origin);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 40 * i, action, origin[0] + points[i][0], origin[1] + points[i][1], 0));
        }
        SdkHost.idle();
        click(activity, R.id.save_area_button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.area_name_input)).setText(name);
        click(dialog, R.id.confirm_button);
        return dialog;
    }

    /** A new user's first area around HERE, named "Home"; the saved-area popup's OK opens its summary. */
    private FragmentHolderActivity saveHomeAndOpenIt() throws Exception {
        FragmentHolderActivity map = start(coverageMap());
        drawAndName(map, AROUND_HERE, "Home");
        click(ShadowDialog.getLatestDialog(), R.id.confirm_button);
        return start(shadowOf(map).getNextStartedActivity());
    }

    // The coverage map

    @Test
    public void coverageMapShowsOwnPinsAndSavesADrawnAreaOnlyUnderAName() throws Exception {
        collect(new double[][]{{37.9838, 23.7275}, {37.9842, 23.7281}});
        FragmentHolderActivity activity = start(coverageMap());
        GoogleMap map = map(activity);

        // The user's own measurements are pins where they were taken.
        List<Marker> pins = map.getMarkers();
        assertEquals(1, pins.size());
        assertEquals(HERE.latitude, pins.get(0).getPosition().latitude, 0.001);
        assertEquals(HERE.longitude, pins.get(0).getPosition().longitude, 0.001);
        // Tapping the pin opens the sheet on its measurements.
        map.performMarkerClick(pins.get(0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shown(activity.getWindow().getDecorView(), new StringBuilder()).toString().contains("\n4G: 2 (-93 dBm)\n"));
        // Picking a generation in the layer selector leaves only its pins: none for 3G, this one for 4G.
        click(activity, R.id.selector_layout);
        click(activity, R.id.option_two);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(map.getMarkers().isEmpty());
        click(activity, R.id.selector_layout);
        click(activity, R.id.option_three);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, map.getMarkers().size());

        // An empty name saves nothing and leaves the dialog open.
        Dialog nameDialog = drawAndName(activity, AROUND_HERE, "");
        List<Polygon> drawn = map.getPolygons();
        assertEquals(1, drawn.size());
        assertTrue(PolygonUtils.containsLatLng(HERE, drawn.get(0).getPoints(), true));
        assertTrue(nameDialog.isShowing());
        assertEquals(0, SignalDatabase.getInstance(app).getCustomAreas().size());

        ((EditText) nameDialog.findViewById(R.id.area_name_input)).setText("Home");
        click(nameDialog, R.id.confirm_button);
        assertFalse(nameDialog.isShowing());
        ArrayList<CustomArea> saved = SignalDatabase.getInstance(app).getCustomAreas();
        assertEquals(1, saved.size());
        assertEquals("Home", saved.get(0).name);
        assertSamePoints(drawn.get(0).getPoints(), saved.get(0).points);
        // The drawing is cleared from the map, and the popup offers to open the area.
        assertTrue(map.getPolygons().isEmpty());
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) popup.findViewById(R.id.dialog_message)).getText().toString().startsWith("Your area was saved."));
        click(popup, R.id.confirm_button);
        Intent summary = shadowOf(activity).getNextStartedActivity();
        assertEquals(FragmentHolderActivity.class.getName(), summary.getComponent().getClassName());
        assertEquals("Custom Area Item", summary.getStringExtra("whichFragment"));
    }

    /** Areas are stored to five decimals (about a metre). */
    private static void assertSamePoints(List<LatLng> expected, List<LatLng> actual) {
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i).latitude, actual.get(i).latitude, 1e-5);
            assertEquals(expected.get(i).longitude, actual.get(i).longitude, 1e-5);
        }
    }

    @Test
    public void crowdsourcedLayerShowsTheCarriersTilesOnlyWithANetwork() throws Exception {
        collect(new double[][]{{37.9838, 23.7275}});
        FragmentHolderActivity activity = start(coverageMap().putExtra("saved area", false));
        GoogleMap map = map(activity);
        click(activity, R.id.my_location_button);
        assertEquals(15, map.getCameraPosition().zoom, 0.01);
        ToggleButton crowd = activity.findViewById(R.id.crowdsourced_toggle);

        // No network: the layer stays off and the user is told why.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(activity, R.id.crowdsourced_toggle);
        assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertFalse(crowd.isChecked());
        assertTrue(map.getPolygons().isEmpty());

        // With a network the check reaches the DNS server its setting names (this machine, port 53
        // as in the code): the layer shows the serving carrier's tiles, coloured by their type.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        try (ServerSocket dns = listen(53)) {
            click(activity, R.id.crowdsourced_toggle);
        }
        assertTrue(crowd.isChecked());
        List<Polygon> tiles = map.getPolygons();
        assertEquals(1, tiles.size());
        assertTrue(PolygonUtils.containsLatLng(HERE, tiles.get(0).getPoints(), true));
        int lte = app.getColor(R.color.type5_color);
        assertEquals(Color.argb(0x80, Color.red(lte), Color.green(lte), Color.blue(lte)), tiles.get(0).getFillColor());
        assertFalse(activity.findViewById(R.id.zoom_warning).isShown());

        // The carrier list names the SIM's network; picking it labels the panel.
        click(activity, R.id.carrier_button);
        androidx.appcompat.app.AlertDialog carriers = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Example Mobile", carriers.getListView().getAdapter().getItem(0));
        carriers.getListView().performItemClick(null, 0, 0);
        SdkHost.idle();
        assertEquals("Example Mobile", text(activity, R.id.carrier_text));

        // Pinched out past the tiles' zoom levels, the tiles go and the user is told to zoom in.
        map.moveCamera(CameraUpdateFactory.zoomTo(10));
        SdkHost.idle();
        assertTrue(map.getPolygons().isEmpty());
        assertTrue(activity.findViewById(R.id.zoom_warning).isShown());
        assertEquals(app.getString(R.string.zoom_in_hint), text(activity, R.id.zoom_warning_text));
    }

    /** A listener on this machine's port; if another server already has it, that one answers. */
    private static ServerSocket listen(int port) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        try {
            socket.bind(new InetSocketAddress("127.0.0.1", port));
        } catch (BindException e) {
            // Taken: something on this machine already listens there.
        }
        return socket;
    }

    @Test
    public void withoutLocationPermissionTheMapsControlsAskForIt() throws Exception {
        shadowOf(app).denyPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        FragmentHolderActivity activity = start(coverageMap().putExtra("saved area", false));

        for (int control : new int[]{R.id.signal_pins_toggle, R.id.crowdsourced_toggle, R.id.my_location_button}) {
            click(activity, control);
            Intent request = shadowOf(activity).getNextStartedActivity();
            assertEquals(PermissionRequestActivity.class.getName(), request.getComponent().getClassName());
            assertTrue(request.getBooleanExtra("PERMISSION_ACCESS_LOCATION", false));
        }
    }

    // The area summary

    @Test
    public void summaryShowsTheAreasPolygonAverageCountAndChartAndDeleteRemovesIt() throws Exception {
        collect(new double[][]{{37.9838, 23.7275}, {37.9842, 23.7281}});
        FragmentHolderActivity summary = saveHomeAndOpenIt();

        assertEquals("Home", summary.getTitle().toString());
        assertEquals("Home", text(summary, R.id.areaTitle));
        assertEquals("-93", text(summary, R.id.averageValue));
        assertEquals("4G", text(summary, R.id.networkTypeLabel));
        assertEquals("2 measurements", text(summary, R.id.measurementCount));
        assertFalse(summary.findViewById(R.id.noMeasurementsText).isShown());
        GoogleMap map = map(summary);
        CustomArea saved = SignalDatabase.getInstance(app).getCustomAreas().get(0);
        assertSamePoints(saved.points, map.getPolygons().get(1).getPoints());
        assertTrue(PolygonUtils.containsLatLng(map.getCameraPosition().target, saved.points, true));

        // Each period shows today's 4G measurements as the newest point; 3G has none.
        CombinedChart chart = summary.findViewById(R.id.historyChart);
        assertEquals(1, newestLevel(chart), 0);
        for (int period : new int[]{R.id.periodWeekTab, R.id.periodMonthTab, R.id.periodAllTab}) {
            click(summary, period);
            assertEquals(1, newestLevel(chart), 0);
        }
        click(summary, R.id.filterType4Tab);
        assertEquals(-1, newestLevel(chart), 0);

        click(summary, R.id.deleteAreaButton);
        click(ShadowDialog.getLatestDialog(), R.id.deleteDialogConfirm);
        assertTrue(summary.isFinishing());
        assertEquals(0, SignalDatabase.getInstance(app).getCustomAreas().size());
    }

    /** The signal level of the chart's newest point (its first line is the measured series). */
    private static float newestLevel(CombinedChart chart) {
        IDataSet<?> line = chart.getData().getLineData().getDataSets().get(0);
        return line.getEntryForIndex(line.getEntryCount() - 1).getY();
    }

    @Test
    public void anAreaWithoutMeasurementsShowsNoAverage() throws Exception {
        FragmentHolderActivity summary = saveHomeAndOpenIt();

        assertTrue(summary.findViewById(R.id.noMeasurementsText).isShown());
        assertFalse(summary.findViewById(R.id.averageValue).isShown());
        assertFalse(summary.findViewById(R.id.measurementCount).isShown());
        assertTrue(summary.findViewById(R.id.chartEmptyText).isShown());
    }

    // The area list

    @Test
    public void areaListListsSavedAreasAndOpensOne() throws Exception {
        collect(new double[][]{{37.9838, 23.7275}});
        FragmentHolderActivity map = start(coverageMap());
        drawAndName(map, AROUND_HERE, "Home");
        click(ShadowDialog.getLatestDialog(), R.id.cancel_button);
        drawAndName(map, new int[][]{{20, 330}, {80, 330}, {80, 390}, {20, 390}, {21, 335}}, "Office");
        click(ShadowDialog.getLatestDialog(), R.id.cancel_button);

        FragmentHolderActivity list = start(new Intent(app, FragmentHolderActivity.class).putExtra("whichFragment", "Custom Area List"));
        assertEquals(app.getString(R.string.saved_areas_title), list.getTitle().toString());
        RecyclerView rows = list.findViewById(R.id.history_list);
        assertEquals(2, rows.getChildCount());
        assertEquals("Home\n1 measurements", ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals("Office\n0 measurements", ((TextView) rows.getChildAt(1)).getText().toString());

        rows.getChildAt(1).performClick();
        FragmentHolderActivity summary = start(shadowOf(list).getNextStartedActivity());
        assertEquals("Office", text(summary, R.id.areaTitle));
    }
}
