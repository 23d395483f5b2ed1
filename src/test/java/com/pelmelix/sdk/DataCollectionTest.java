package com.pelmelix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.telephony.ServiceState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;
import java.util.List;

import app.signal2.SdkController;
import app.stats.db.AppSession;
import com.pelmelix.sdk.vo.MetricsSnapshot;
import com.pelmelix.sdk.vo.M2SdkLifeCycleInfo;
import com.pelmelix.sdk.vo.WifiScanRecord;

import host.Start;

/**
 * Data collection, started as app.Global1 starts the SDK (SdkHelper.initSdk, then
 * setDataCollection(true)), on the device state of sdk/device.json.
 */
@RunWith(RobolectricTestRunner.class)
public class DataCollectionTest {
    static final String KEY = "sdk-test-key-0001";
    static final String COLLECT = "com.pelmelix.m2appinsight.sdk.network.action.COLLECT_SIGNAL_STRENGTH";

    private Application app;
    private JSONObject device;

    @Before
    public void setUp() throws Exception {
        SdkHost.newProcess();
        app = RuntimeEnvironment.getApplication();
        SdkHost.startProcess(app);
        device = SdkHost.device("device.json");
    }

    private void startSdk() throws Exception {
        Start.feed(app, device);
        SdkHost.reportFreeStorage(8000);
        M2Sdk.initialize(app, KEY);
        M2Sdk.startDataCollection(app);
        SdkHost.idle();
        SdkHost.createStartedServices(app);
    }

    @Test
    public void collectsSignalNoSignalLocationWifiAndBatteryUntilStopped() throws Exception {
        startSdk();
        assertTrue(M2Sdk.isMonitoring());
        SdkHost.reportServiceState(app, device, ServiceState.STATE_IN_SERVICE);
        assertEquals(1, SdkHost.fireAlarms(app, COLLECT));
        SdkHost.idle();
        SdkHost.reportLocation(app, 52.5208, 13.4094, 7);
        SdkHost.idle();
        SdkHost.reportSignal(app, device);
        SdkHost.connectWifi(app, device);
        for (int level = 64; level >= 62; level--) {
            ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
            SdkHost.reportBattery(app, level, 0);
        }
        SdkHost.reportServiceState(app, device, ServiceState.STATE_OUT_OF_SERVICE);
        SdkHost.idle();
        M2Sdk.stopDataCollection();
        SdkHost.idle();

        assertFalse(M2Sdk.isMonitoring());
        long[] rows = {SdkHost.rows("mobile_signal_info_tbl"), SdkHost.rows("no_signal_tbl"), SdkHost.rows("location_tbl"),
                SdkHost.rows("wifi_info_tbl"), SdkHost.rows("battery_tbl")};
        assertEquals("[1, 1, 1, 1, 1]", java.util.Arrays.toString(rows));
        assertEquals(Integer.valueOf(30113537), M2SdkInterface.getMobileSignalEntries(0, Long.MAX_VALUE).get(0).cellTowerInfo.lteCi);

        // Stopped: what the device reports now is no longer recorded.
        SdkHost.reportServiceState(app, device, ServiceState.STATE_IN_SERVICE);
        SdkHost.reportLocation(app, 52.5300, 13.4200, 5);
        SdkHost.reportSignal(app, device);
        SdkHost.connectWifi(app, device);
        SdkHost.idle();
        assertEquals(java.util.Arrays.toString(rows), java.util.Arrays.toString(new long[]{SdkHost.rows("mobile_signal_info_tbl"),
                SdkHost.rows("no_signal_tbl"), SdkHost.rows("location_tbl"), SdkHost.rows("wifi_info_tbl"), SdkHost.rows("battery_tbl")}));
    }

    @Test
    public void aDrainThreeTimesFasterThanUsualSetsTheBatteryAlertAnHourAhead() throws Exception {
        // The month's drain so far: 0.1 level a minute (10 minutes a level)
        for (int i = 0; i < 300; i++) {
            MetricsSnapshot usual = new MetricsSnapshot();
            usual.peakRate = -0.1;
            usual.sampleCount = 1;
            AppSession.getInstance(app).addRecord(usual);
        }
        startSdk();
        // Then a level every 20 ms by the wall clock, which the receiver times the levels by: the
        // first two broadcasts set the baseline, the next ten are samples.
        for (int level = 90; level >= 79; level--) {
            Thread.sleep(20);
            SdkHost.reportBattery(app, level, 0);
            ShadowLooper.idleMainLooper();
        }
        SdkHost.idle();
        long alert = app.getSharedPreferences("EulaSettings", 0).getLong("BatteryAlertTime", -1);
        assertTrue(alert > System.currentTimeMillis() + 59 * 60000);
    }

    @Test
    public void optedOutReceiverDoesNotCollectUntilCollectionIsStarted() throws Exception {
        Start.feed(app, device);
        SdkHost.reportFreeStorage(8000);
        M2Sdk.initialize(app, KEY);
        // A fresh install counts as opted out: boot does not start collection.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        SdkHost.idle();
        SdkHost.reportLocation(app, 52.5208, 13.4094, 7);
        SdkHost.idle();
        assertEquals(0, SdkHost.rows("location_tbl"));
        assertFalse(M2Sdk.isMonitoring());

        M2Sdk.startDataCollection(app);
        SdkHost.idle();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        SdkHost.reportLocation(app, 52.5212, 13.4101, 6);
        SdkHost.idle();
        assertEquals(1, SdkHost.rows("location_tbl"));
    }

    @Test
    public void withoutLocationPermissionNothingIsCollectedUntilGranted() throws Exception {
        device.remove("permissions");
        startSdk();
        SdkHost.reportServiceState(app, device, ServiceState.STATE_IN_SERVICE);
        SdkHost.fireAlarms(app, COLLECT);
        SdkHost.idle();
        SdkHost.reportLocation(app, 52.5208, 13.4094, 7);
        SdkHost.reportSignal(app, device);
        SdkHost.idle();
        assertEquals(0, SdkHost.rows("location_tbl"));
        assertEquals(0, SdkHost.rows("mobile_signal_info_tbl"));

        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        M2Sdk.permissionsUpdated(app);
        SdkHost.idle();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        SdkHost.reportLocation(app, 52.5212, 13.4101, 6);
        SdkHost.idle();
        assertEquals(1, SdkHost.rows("location_tbl"));
    }

    @Test
    public void fullStorageFailsTheInitialSetupAndKeepsCollectionOff() throws Exception {
        Start.feed(app, device);
        SdkHost.reportFreeStorage(2);
        M2Sdk.initialize(app, KEY);
        M2Sdk.startDataCollection(app);
        SdkHost.idle();
        assertFalse(M2Sdk.isMonitoring());
        assertFalse(M2SdkInterface.isInitialSetupComplete());
        assertEquals(com.pelmelix.sdk.vo.M2SdkLifeCycleInfo.STATE_SETUP, M2Sdk.getCurrentState());

        SdkHost.reportFreeStorage(8000);
        M2Sdk.startDataCollection(app);
        SdkHost.idle();
        assertTrue(M2Sdk.isMonitoring());
    }

    @Test
    public void startingBeforeInitializeKeepsCollectionOffWithoutThrowing() throws Exception {
        SdkController.setAppContext(app);
        M2Sdk.startDataCollection(app);
        SdkHost.idle();
        assertEquals(M2SdkLifeCycleInfo.STATE_OFF, M2Sdk.getCurrentState());
        assertFalse(M2Sdk.isMonitoring());
    }

    @Test
    public void eachWifiSampleAfterAFlushStoresTheBytesReceivedSinceThePreviousOne() throws Exception {
        startSdk();
        ShadowTrafficStats.setTotalRxBytes(5000);
        SdkHost.connectWifi(app, device);
        SdkHost.idle();
        // The samples are written to the database once a minute.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        SdkHost.idle();
        ShadowTrafficStats.setTotalRxBytes(7500);
        SdkHost.connectWifi(app, device);
        SdkHost.idle();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        SdkHost.idle();

        List<WifiScanRecord> stored = M2SdkInterface.getWifiNetworkInfo();
        assertEquals(2, stored.size());
        assertEquals(Long.valueOf(2500), stored.get(1).dataRx);
    }
}
