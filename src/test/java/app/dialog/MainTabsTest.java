package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.github.mikephil.charting.charts.LineChart;
import com.melrotia.cellinfolite.Arxikh;
import com.melrotia.cellinfolite.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import host.AppHost;

/**
 * The main screen's tabs on a two-SIM phone (SIM 1 LTE, SIM 2 GSM), each reached by moving the
 * pager as a swipe does. The map tab is switched off in the settings of this device state: its
 * page is another area's. Robolectric's activity start runs the looper past the licence
 * stand-in's refusal, so the activity is already marked finishing; its pages stay on screen and
 * the background poll (WorkManager threads) keeps filling them. The phone is 360 x 640 dp: below
 * the action bar, Robolectric's default 320 x 470 leaves the weighted gauges no height.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.class, qualifiers = "w360dp-h640dp")
public class MainTabsTest {

    private static final int CELLS = 1, PLOT = 2, PLOT2 = 3, STATS = 4, SIM_INFO = 5;

    @BeforeClass
    public static void twoSims() {
        System.setProperty("state", "src/test/resources/tabs/dual-sim.json");
    }

    @AfterClass
    public static void noState() {
        System.clearProperty("state");
    }

    @Test
    public void gaugesFollowEachSimsServingSignalAndATapStopsAGauge() throws Exception {
        Arxikh activity = start();
        View lte = activity.findViewById(R.id.mygauge), gsm = activity.findViewById(R.id.mygauge1);
        assertEquals(-88, readout(lte));
        assertEquals(-67, readout(gsm));
        // SIM 2's row: in service, not roaming.
        assertEquals(app.cellinfo.CellInfoUtils.getServiceStateColor(android.telephony.ServiceState.STATE_IN_SERVICE),
                ((TextView) activity.findViewById(R.id.tv_service_state2)).getCurrentTextColor());
        assertEquals(0xFF444444, ((TextView) activity.findViewById(R.id.tv_roaming2)).getCurrentTextColor());

        // A tapped gauge is cleared (its needle rests below the GSM scale, -113 dBm) and stops
        // following its SIM; a second tap brings it back.
        assertTrue(gsm.performClick());
        signal(activity, 2, CellSignalStrengthGsmBuilder.newBuilder().setRssi(-59).build());
        run(3000);
        assertEquals(-114, readout(gsm));
        assertTrue(gsm.performClick());
        run(3000);
        assertEquals(-59, readout(gsm));

        // Wi-Fi connects: the third row follows it.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        run(3000);
        assertEquals(activity.getString(R.string.wifi), ((TextView) activity.findViewById(R.id.tv_sim3)).getText().toString());
    }

    @Test
    public void swipingTwoPagesAwayAndBackRebuildsTheGauges() throws Exception {
        Arxikh activity = start();
        // Two pages on, the pager drops the Gauges page; back on Cells it makes it anew and fills
        // its new gauges at once with the cells known.
        swipe(activity, PLOT);
        assertEquals(null, activity.findViewById(R.id.mygauge));
        swipe(activity, CELLS);
        assertEquals("Serving cell", ((com.melrotia.cellinfolite.view.MyGauge) activity.findViewById(R.id.mygauge)).label);
        assertEquals(-88, readout(activity.findViewById(R.id.mygauge)));
    }

    @Test
    public void cellListShowsServingAndNeighbourCellsOfBothSims() throws Exception {
        Arxikh activity = start();
        List<String> list = texts(show(activity, CELLS, CellInfoFragment.class).getView().findViewById(R.id.cellinfo_list));
        // SIM 1's LTE serving cell with its cell id, RSRP, RSRQ and SNR; SIM 2's GSM serving cell
        // and its neighbour with their ids and RSSI.
        assertEquals(list.toString(), "SIM1: Serving", list.get(0));
        assertTrue(list.toString(), list.containsAll(List.of("26542081", "-88", " -8", "15.0")));
        int sim2 = list.indexOf("SIM2: Serving"), neighbour = list.indexOf("SIM2: Neighbour #1");
        assertTrue(list.toString(), 0 < sim2 && sim2 < neighbour);
        assertEquals(List.of("40117", "-67"), list.subList(list.indexOf("40117"), list.indexOf("40117") + 2));
        List<String> nb = list.subList(neighbour, list.size());
        assertEquals(List.of("40118", "-89"), nb.subList(nb.indexOf("40118"), nb.indexOf("40118") + 2));
    }

    @Test
    public void plotTabsDrawTheServingSignalHistoryAndTheCellsHeader() throws Exception {
        Arxikh activity = start();
        XYPlot plot = show(activity, PLOT, PlotFragment.class).getView().findViewById(R.id.mySimpleXYPlot);
        run(3000);
        // The signal line ends with the polls since the change to -88 dBm; the level plot holds
        // its five bars.
        XYSeries line = plot.getRegistry().getSeriesList().get(0);
        assertEquals(-88, line.getY(line.size() - 1).intValue());
        XYPlot levels = activity.findViewById(R.id.myLevelsPlot);
        assertEquals(5, levels.getRegistry().getSeriesList().size());

        Fragment chartTab = show(activity, PLOT2, SignalPlotFragment.class);
        run(3000);
        LineChart chart = chartTab.getView().findViewById(R.id.chart_rsrq);
        // The serving LTE cell's series: RSRP holds the reading, and the header names the cell.
        assertEquals(7, chart.getData().getDataSetCount());
        boolean rsrp = false;
        for (int i = 0; i < chart.getData().getDataSetCount(); i++) {
            com.github.mikephil.charting.interfaces.datasets.ILineDataSet set = chart.getData().getDataSetByIndex(i);
            if (set.getLabel().startsWith("LTE RSRP") && set.getEntryCount() > 0)
                rsrp = set.getEntryForIndex(set.getEntryCount() - 1).getY() == -88f;
        }
        assertTrue(rsrp);
        assertEquals(List.of("LTE :: ECI: 26542081 eNB: 103680 LCID: 1 PCI: 101"), texts(chartTab.getView()));
    }

    @Test
    public void aSignalChartWithNoLoggedEntriesGetsAllSevenSeries() throws Exception {
        Arxikh activity = start();
        SignalPlotFragment chartTab = show(activity, PLOT2, SignalPlotFragment.class);
        // The chart as the tab's view sets it up, with empty data; no entries are logged yet.
        chartTab.setupChart();
        app.cellinfo.CellLog cell = app.location.model.SignalMonitor.getInstance().lastCell;
        chartTab.updateChart(new ArrayList<>(), cell, new app.cellinfo.StateDiff(cell, cell), 0);
        LineChart chart = chartTab.getView().findViewById(R.id.chart_rsrq);
        assertEquals(7, chart.getData().getDataSetCount());
        for (int i = 0; i < 7; i++) assertEquals(1, chart.getData().getDataSetByIndex(i).getEntryCount());
    }

    @Test
    public void statsCountEveryPollPerGenerationAndResetClearsThem() throws Exception {
        Arxikh activity = start();
        Fragment stats = show(activity, STATS, StatsFragment.class);
        run(4000);
        TextView samples = stats.getView().findViewById(R.id.samples_data_off);
        // SIM 1 is on LTE with mobile data off: every poll counts as 4G, data off.
        assertTrue(samples.getText().toString(), Double.parseDouble(samples.getText().toString()) >= 2);
        assertEquals("100.0", ((TextView) stats.getView().findViewById(R.id.data_off_4G)).getText().toString());

        stats.getView().findViewById(R.id.reset_stats_btn).performClick();
        // The reset empties the counts; the next poll's refresh starts over from one sample.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        assertTrue(samples.getText().toString(), waitFor(() -> "1.0".equals(samples.getText().toString())));
    }

    @Test
    public void simInfoShowsDeviceAndBothSimsWithIdentifiersHiddenUntilUnticked() throws Exception {
        Arxikh activity = start();
        View tab = show(activity, SIM_INFO, SimInfoFragment.class).getView();
        assertEquals("Robolectric", text(tab, R.id.model));
        assertEquals("Example Mobile", text(tab, R.id.simoperator));
        assertEquals("Other Net", text(tab, R.id.simoperator2));
        assertFalse(tab.findViewById(R.id.read_phone_state_button_holder).isShown());
        // Identifiers are hidden by default; unticking shows them.
        android.widget.CheckBox hide = tab.findViewById(R.id.hideIMEI);
        assertTrue(hide.isChecked());
        assertEquals(activity.getString(R.string.not_shown), text(tab, R.id.phonenumber));
        hide.performClick();
        assertFalse(activity.getString(R.string.not_shown).equals(text(tab, R.id.phonenumber)));
    }

    @Test
    public void theSignalNotificationNamesEachSimsServingCell() throws Exception {
        Arxikh activity = start();
        // The notification setting is on in this device state: the poll posts one notification
        // under its id, a line per SIM, on the channel it creates, opening the main screen (the
        // activity's own scan, when it ticks before the licence answer, posts its own under another).
        android.app.Notification shown = shadowOf(activity.getSystemService(android.app.NotificationManager.class))
                .getNotification(app.location.model.SignalMonitor.getInstance().notificationIdPrimary);
        assertEquals("SIM1 :: LTE: 2101-26542081-101 :: B3", shown.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        // SIM 2's line is the first poll's, from before its modem's first signal report (see
        // start()): the notification is posted again only when a SIM's channel changes.
        assertTrue(shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString().startsWith("SIM2 :: EDGE: "));
        assertEquals("NetworkCellChannel1", shown.getChannelId());
        assertEquals(Arxikh.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void withSim1On5gAndSim2OnGsmTheNotificationShowsThe5g2gIcon() throws Exception {
        // The app starts anew while SIM 1 is on a 5G (NR) network and SIM 2 on GSM.
        Application phone = RuntimeEnvironment.getApplication();
        System.setProperty("state", "src/test/resources/main/nr-gsm.json");
        AppHost.restart(phone);
        twoSims(); // the class's device state again, for the tests after this one
        Arxikh activity = Robolectric.buildActivity(Arxikh.class,
                phone.getPackageManager().getLaunchIntentForPackage(phone.getPackageName())).setup().get();
        run(4000);
        android.app.Notification shown = shadowOf(activity.getSystemService(android.app.NotificationManager.class))
                .getNotification(app.location.model.SignalMonitor.getInstance().notificationIdPrimary);
        assertEquals(R.mipmap.ic_5g_2g, shown.getSmallIcon().getResId());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Arxikh start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Arxikh activity = Robolectric.buildActivity(Arxikh.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // Android reports each SIM's signal strength to the listeners the poll registers; here the
        // signal changes once both SIMs are being listened to (before, the gauges rest below
        // their scales).
        run(1000);
        signal(activity, 1, CellSignalStrengthLteBuilder.newBuilder().setRssi(-60).setRsrp(-88).setRsrq(-8)
                .setRssnr(15).setTimingAdvance(3).build());
        signal(activity, 2, CellSignalStrengthGsmBuilder.newBuilder().setRssi(-67).setTimingAdvance(2).build());
        run(3000);
        return activity;
    }

    private static void signal(Context context, int subId, CellSignalStrength strength) {
        TelephonyManager sim = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).createForSubscriptionId(subId);
        shadowOf(sim).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(List.of(strength)).build());
    }

    /** Swipes to the tab and lets a few polls fill it. */
    static <T extends Fragment> T show(Arxikh activity, int tab, Class<T> type) throws InterruptedException {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(tab);
        run(2000);
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type + " not in the pager");
    }

    /** Swipes to the tab: the pager scrolls there frame by frame (each frame calls its computeScroll). */
    private static void swipe(Arxikh activity, int tab) throws InterruptedException {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        pager.setCurrentItem(tab);
        for (int frame = 0; frame < 20; frame++) {
            pager.computeScroll();
            run(50);
        }
    }

    /** The number the gauge shows once its needle has come to rest (each frame moves it on). */
    private static int readout(View gauge) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 200; frame++) gauge.draw(canvas);
        return (Integer) ReflectionHelpers.getField(gauge, "currentValue");
    }

    private static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) run(50);
        return condition.getAsBoolean();
    }

    static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    static List<String> texts(View view) {
        return texts(view, new ArrayList<>());
    }

    private static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }
}
