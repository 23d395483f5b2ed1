package com.pelmelix.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.telephony.ServiceState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import com.google.android.gms.maps.model.LatLng;
import com.pelmelix.signalhistory.maps.utils.SignalHistoryAggregator;

import app.signal.SignalDatabase;
import host.Start;
import model.AggregatePoint;
import model.CustomArea;
import model.SignalSample;
import signal.SignalRecord;
import signal.map.SignalMonitor;
import signal.map.ZoneManager;

/**
 * Signal history and drawn zones: what the SDK collects on sdk/device.json reaches the
 * history tables through signal.map.SignalMonitor, created as app.Global1.onCreate creates it
 * (after SdkHelper.initSdk), is read back by the queries of the history screens, and is assigned
 * to the zones drawn through ZoneManager. Lives beside SdkHost, which drives the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class SignalHistoryTest {
    private Application app;
    private JSONObject device;

    @Before
    public void setUp() throws Exception {
        SdkHost.newProcess();
        newHistoryProcess();
        app = RuntimeEnvironment.getApplication();
        SdkHost.startProcess(app);
        device = SdkHost.device("device.json");
        Start.feed(app, device);
    }

    /** The history singletons of an earlier process end with it. */
    private static void newHistoryProcess() {
        SignalDatabase database = ReflectionHelpers.getStaticField(SignalDatabase.class, "instance");
        if (database != null) database.close();
        ReflectionHelpers.setStaticField(SignalDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(SignalMonitor.class, "instance", null);
        ReflectionHelpers.setStaticField(ZoneManager.class, "instance", null);
    }

    /** What app.Global1.onCreate does: SdkHelper.initSdk, then SignalMonitor.getInstance. */
    private void startApp() throws Exception {
        SdkHost.reportFreeStorage(8000);
        M2Sdk.initialize(app, DataCollectionTest.KEY);
        SignalMonitor.getInstance(app);
        SdkHost.idle();
    }

    /** The SDK collects the serving cell's signal at each fix given: latitude, longitude, accuracy. */
    private void collect(double[][] fixes) throws Exception {
        M2Sdk.startDataCollection(app);
        SdkHost.idle();
        SdkHost.createStartedServices(app);
        SdkHost.reportServiceState(app, device, ServiceState.STATE_IN_SERVICE);
        // The first cycle's alarm. Later starts set the same alarm again, which Android keeps once
        // but the shadow keeps twice; the running location updates carry their fixes.
        if (SdkHost.rows("mobile_signal_info_tbl") == 0) SdkHost.fireAlarms(app, DataCollectionTest.COLLECT);
        SdkHost.idle();
        for (double[] fix : fixes) {
            ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
            SdkHost.reportLocation(app, fix[0], fix[1], (float) fix[2]);
            SdkHost.idle();
            SdkHost.reportSignal(app, device);
            SdkHost.idle();
        }
    }

    /** The next start of the app: the monitor imports what the SDK saved since the last import. */
    private void restartApp() throws Exception {
        SdkHost.newProcess();
        newHistoryProcess();
        SdkHost.startProcess(app);
        startApp();
    }

    @Test
    public void collectedSignalReachesDayWeekMonthAndTileTables() throws Exception {
        startApp();
        collect(new double[][]{{52.5208, 13.4094, 7}});
        assertEquals(1, SdkHost.rows("mobile_signal_info_tbl"));
        // The next collection cycle tells the monitor that records were saved.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        SdkHost.fireAlarms(app, DataCollectionTest.COLLECT);
        SdkHost.idle();
        SdkHost.reportLocation(app, 52.5208, 13.4094, 7);
        SdkHost.idle();

        SignalDatabase database = SignalDatabase.getInstance(app);
        for (int period = 0; period <= 2; period++) {
            ArrayList<AggregatePoint> history = database.getHistory(period, false);
            assertEquals("period " + period, 1, history.size());
            assertEquals("period " + period, -101, Math.round(history.get(0).signalTotals.get(5)));
            assertEquals("period " + period, 1, history.get(0).getCount(5));
        }
        ArrayList<SignalRecord> tiles = database.getSignalsInBoundsForZoom(52.4, 13.3, 52.6, 13.5, 15);
        assertEquals(1, tiles.size());
        assertEquals(1, tiles.get(0).getCount(5));
    }

    @Test
    public void drawnAreaGetsTheSamplesInsideItIsListedSelectedAndRemoved() throws Exception {
        startApp();
        collect(new double[][]{{52.5208, 13.4094, 7}, {52.5400, 13.4500, 7}});
        restartApp();

        // SignalMapFragment.saveArea; a later sample inside the area comes with the next import.
        ArrayList<LatLng> drawn = new ArrayList<>(Arrays.asList(new LatLng(52.515, 13.400),
                new LatLng(52.525, 13.400), new LatLng(52.525, 13.420), new LatLng(52.515, 13.420)));
        ZoneManager.getInstance(app).addZone(drawn, "Office");
        collect(new double[][]{{52.5209, 13.4095, 11}});
        restartApp();

        // The history list, then createCustomAreaIntent and SummaryFragment.
        assertEquals(1, ZoneManager.getInstance(app).getZones().size());
        ZoneManager.getInstance(app).selectLast();
        CustomArea zone = ZoneManager.getInstance(app).getSelectedZone();
        assertEquals("Office", zone.name);
        assertEquals(2, zone.getMeasurementCount());
        assertEquals(-202, Math.round(zone.getSignalTotal()));
        assertEquals(9, zone.accuracy, 0.01);
        assertEquals(1, zone.monthAggregates.size());
        assertEquals(2, zone.dayAggregates.values().iterator().next().signalCounts.get(5).intValue());

        ZoneManager.getInstance(app).removeZone(zone);
        assertEquals(0, ZoneManager.getInstance(app).getZones().size());
        assertEquals(0, SignalDatabase.getInstance(app).getCustomAreas().size());
    }

    private static AggregatePoint lteBucket(long time) {
        SignalSample sample = new SignalSample();
        sample.networkTypeString = "LTE";
        sample.dbm = -100;
        sample.timeStamp = time;
        return SignalHistoryAggregator.toHistoryBucket(sample);
    }

    @Test
    public void samplesSplitAtTheDayBoundaryAndALaterSampleUpdatesTheLatestDay() throws Exception {
        startApp();
        SignalHistoryAggregator aggregator = new SignalHistoryAggregator(app);
        SignalDatabase database = SignalDatabase.getInstance(app);
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long midnight = today.getTimeInMillis();
        today.add(Calendar.DAY_OF_YEAR, -1);
        AggregatePoint yesterday = new AggregatePoint();
        yesterday.startTime = today.getTimeInMillis();

        aggregator.aggregateInto(yesterday, 0, new ArrayList<>(Arrays.asList(lteBucket(yesterday.startTime + 36000000L),
                lteBucket(midnight - 1), lteBucket(midnight))), Calendar.DAY_OF_YEAR, false);
        ArrayList<AggregatePoint> days = database.getHistory(0, false);
        assertEquals(2, days.size());
        assertEquals(yesterday.startTime, days.get(0).startTime);
        assertEquals(2, days.get(0).getCount(5));
        assertEquals(midnight, days.get(1).startTime);
        assertEquals(1, days.get(1).getCount(5));

        aggregator.aggregateInto(database.getLatestHistory(0), 0, new ArrayList<>(Arrays.asList(lteBucket(midnight + 1))),
                Calendar.DAY_OF_YEAR, true);
        days = database.getHistory(0, false);
        assertEquals(2, days.size());
        assertEquals(2, days.get(1).getCount(5));
        assertEquals(-200, Math.round(days.get(1).signalTotals.get(5)));
    }
}
