package app.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;
import android.telephony.ServiceState;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.melrotia.cellinfolite.Arxikh;
import com.melrotia.cellinfolite.R;
import com.melrotia.cellinfolite.app.Global1;
import com.pelmelix.sdk.SdkHost;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.history.ui.SignalMapFragment2;
import app.signal.SignalDatabase;
import host.AppHost;

/**
 * The main screen's history tab on the history the SDK collects while the app
 * runs, reached by swiping the pager to it. Robolectric's activity start runs the main looper
 * between its steps, so the licence stand-in's refusal is already processed when setup() returns:
 * Arxikh is finishing but keeps its screen, and the tab is driven on that finishing activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.class)
public class HistoryTabTest {
    private static final String COLLECT = "com.pelmelix.m2appinsight.sdk.network.action.COLLECT_SIGNAL_STRENGTH";

    private final Application app = RuntimeEnvironment.getApplication();
    private SignalMapFragment2 tab;

    @BeforeClass
    public static void device() {
        System.setProperty("state", "src/test/resources/history/device.json");
    }

    @AfterClass
    public static void noDevice() {
        System.clearProperty("state");
    }

    @Test
    public void theTabShowsTheCollectedSignalByPeriodAndGenerationWithBatteryRates() throws Exception {
        Arxikh activity = launch();
        collect(3);
        // Nothing in the app writes the battery-rate tables; one day's rate as a row: 6 % over 2 h.
        Calendar today = Calendar.getInstance();
        today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 0, 1);
        SignalDatabase.getInstance(app).getWritableDatabase().execSQL("INSERT INTO day_battery_rate_table"
                + " (dateStart, dateEnd, batteryDrainLevel, batteryDrainTime, batteryChargeLevel, batteryChargeTime) VALUES (?, ?, 6, ?, 0, 0)",
                new Object[]{today.getTimeInMillis(), today.getTimeInMillis() + TimeUnit.HOURS.toMillis(2), TimeUnit.HOURS.toMillis(2)});
        openTab(activity);

        // Day: today is the last of seven periods; the three LTE readings at -93 dBm are level 1
        assertEquals("[6:1]", line());
        assertEquals("[5.5:3.0]", bars());
        assertEquals(View.GONE, tab.getView().findViewById(R.id.empty_feedback).getVisibility());
        String row = rows();
        assertTrue(row, row.endsWith("\n" + app.getString(R.string.networkType5) + ": 3" + app.getString(R.string.signal_average_format, -93)));

        click(R.id.button_week);
        assertEquals("[7:1]", line());
        assertEquals("[]", bars());
        click(R.id.button_month);
        assertEquals("[5:1]", line());
        // All time: a single month is drawn as a short flat line
        click(R.id.button_all);
        assertEquals("[0:1, 1:1, 2:1]", line());

        // A generation with no readings draws no level; back on 4G the level shows again
        click(R.id.range_3g);
        assertEquals("[]", line());
        click(R.id.range_4g);
        assertEquals("[0:1, 1:1, 2:1]", line());
    }

    /** Before any history the tab says so over its sample chart; history saved while it is open replaces them. */
    @Test
    public void anEmptyHistoryShowsTheEmptyNoticeUntilTheSdkSavesSome() throws Exception {
        Arxikh activity = launch();
        openTab(activity);
        assertTrue(tab.getView().findViewById(R.id.empty_feedback).isShown());
        assertEquals("", rows());

        collect(3);
        assertEquals(View.GONE, tab.getView().findViewById(R.id.empty_feedback).getVisibility());
        assertEquals("[6:1]", line());
        assertTrue(rows(), rows().endsWith(": 3" + app.getString(R.string.signal_average_format, -93)));
    }

    /** The user has finished the intro, so the SDK collects the serving cell at each of n fixes. */
    private void collect(int fixes) throws Exception {
        JSONObject device = new JSONObject(new String(getClass().getResourceAsStream("/history/device.json").readAllBytes(), "UTF-8"));
        SdkHost.reportFreeStorage(8000);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.shown_intro), true).commit();
        ((Global1) app).setDataCollection(true);
        SdkHost.idle();
        SdkHost.createStartedServices(app);
        SdkHost.reportServiceState(app, device, ServiceState.STATE_IN_SERVICE);
        SdkHost.fireAlarms(app, COLLECT);
        SdkHost.idle();
        for (int i = 0; i < fixes; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
            SdkHost.reportLocation(app, 37.9838 + i * 0.0004, 23.7275, 8);
            SdkHost.idle();
            SdkHost.reportSignal(app, device);
            SdkHost.idle();
        }
        // The SDK's next cycle has the history tables import what it saved.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        SdkHost.fireAlarms(app, COLLECT);
        SdkHost.idle();
        SdkHost.reportLocation(app, 37.9838, 23.7275, 8);
        SdkHost.idle();
    }

    private Arxikh launch() {
        return Robolectric.buildActivity(Arxikh.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    private void click(int id) throws Exception {
        tab.getView().findViewById(id).performClick();
        SdkHost.idle();
    }

    /** The chart's signal levels as x:level, the padding's -1 left out. */
    private String line() {
        List<String> points = new ArrayList<>();
        CombinedChart chart = tab.getView().findViewById(R.id.signal_history_chart);
        for (IDataSet<?> set : chart.getData().getLineData().getDataSets())
            for (int i = 0; i < set.getEntryCount(); i++)
                if (set.getEntryForIndex(i).getY() >= 0) points.add((int) set.getEntryForIndex(i).getX() + ":" + (int) set.getEntryForIndex(i).getY());
        return points.toString();
    }

    /** The battery bars as x:rate per hour. */
    private String bars() {
        List<String> points = new ArrayList<>();
        CombinedChart chart = tab.getView().findViewById(R.id.signal_history_chart);
        for (IDataSet<?> set : chart.getData().getBarData() == null ? List.<IDataSet<?>>of() : chart.getData().getBarData().getDataSets())
            for (int i = 0; i < set.getEntryCount(); i++) points.add(set.getEntryForIndex(i).getX() + ":" + set.getEntryForIndex(i).getY());
        return points.toString();
    }

    /** The list's rows, one a line. */
    private String rows() {
        RecyclerView list = tab.getView().findViewById(R.id.signal_details);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) text.append(((TextView) list.getChildAt(i)).getText()).append('\n');
        return text.toString().trim();
    }

    /** Swipes the pager to the history tab (the position of the adapter's flag 8). */
    private void openTab(Arxikh activity) throws Exception {
        Field positions = Arxikh.class.getDeclaredField("tabPositions");
        positions.setAccessible(true);
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(((int[]) positions.get(activity))[8], true);
        SdkHost.idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof SignalMapFragment2) tab = (SignalMapFragment2) f;
        assertNotNull(tab);
    }
}
