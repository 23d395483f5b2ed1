package com.melrotia.cellinfolite.app;

import host.AppHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import app.stats.db.AppSession;
import backend.BackendServer;
import parseserver.ParseServer;
import widget.WidgetManager;

import com.melrotia.cellinfolite.R;
import com.melrotia.cellinfolite.reciever.AppCheckInReceiver;
import com.pelmelix.sdk.M2Sdk;
import com.pelmelix.sdk.SdkHost;
import com.pelmelix.sdk.messages.NetworkInfoMessage;
import com.pelmelix.sdk.model.M2SDKModel;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * The manifest's Application starts (AppHost: providers and device state first) and
 * sets up the SDK against the backend stand-in, Parse's installation against its stand-in, and
 * the check-in alarm; the SDK's transmit alarm then uploads stored rows. The app's settings
 * m2sdk_api_root and parse_server_url name fixed ports on 127.0.0.1, so the stand-ins listen there,
 * started before the Application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.class)
public class AppStartTest {
    private static final String TRANSMIT = "com.pelmelix.m2appinsight.sdk.action.TRANSMIT_DATA";
    private static BackendServer backend;
    private static ParseServer parse;

    @BeforeClass
    public static void startServers() throws Exception {
        backend = new BackendServer(8090);
        backend.start();
        parse = new ParseServer(1337);
        parse.start();
        System.setProperty("state", "src/test/resources/app/device.json");
    }

    @AfterClass
    public static void stopServers() {
        System.clearProperty("state");
        backend.stop();
        parse.stop();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            SdkHost.idle();
        }
    }

    /** The installation the Parse stand-in keeps for the device of this UUID (it outlives a test). */
    private static JSONObject installation(String uuid) {
        for (JSONObject installation : parse.getInstallations()) {
            if (uuid.equals(installation.optString("UUID"))) return installation;
        }
        return null;
    }

    private static ShadowAlarmManager.ScheduledAlarm checkInAlarm(Context app) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && AppCheckInReceiver.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void startSetsUpSdkParseInstallationAndCheckInAlarm() throws Exception {
        Global1 app = (Global1) RuntimeEnvironment.getApplication();
        assertEquals(backend.getApiRoot(), app.getString(R.string.m2sdk_api_root));
        assertEquals(parse.getServerUrl(), app.getString(R.string.parse_server_url));

        // The SDK's key is verified by the backend: it issued the company id the SDK keeps
        waitFor(() -> M2SDKModel.getInstance().company_id > 0);
        // Parse's installation arrived with the SDK's device UUID
        waitFor(() -> installation(M2Sdk.getUuid(app)) != null);
        JSONObject installation = installation(M2Sdk.getUuid(app));
        assertEquals(35, installation.getInt("SDK_INT"));
        // The check-in alarm wakes the receiver at the stored next check-in time
        ShadowAlarmManager.ScheduledAlarm alarm = checkInAlarm(app);
        assertNotNull(alarm);
        long next = PreferenceManager.getDefaultSharedPreferences(app).getLong("app_check_in_time", -1);
        assertEquals(next, alarm.triggerAtTime);
        assertTrue(next > System.currentTimeMillis());
        // Global1 and the widget manager take their events from the indexed bus
        assertTrue(EventBus.getDefault().isRegistered(app));
        assertTrue(EventBus.getDefault().isRegistered(WidgetManager.getInstance(app)));
    }

    @Test
    public void startWithoutNetworkStillCompletesAndArmsTheCheckIn() throws Exception {
        Global1 app = (Global1) RuntimeEnvironment.getApplication();
        backend.stop();
        parse.stop();
        try {
            // The SDK's key check and Parse's save fail on their own threads
            AppHost.restart(app);
            SdkHost.idle();
            assertNotNull(checkInAlarm(app));
            assertTrue(EventBus.getDefault().isRegistered(app));
        } finally {
            backend = new BackendServer(8090);
            backend.start();
            parse = new ParseServer(1337);
            parse.start();
        }
    }

    @Test
    public void deliveredCheckInMovesTheNextCheckInOnAndRearmsTheAlarm() throws Exception {
        Global1 app = (Global1) RuntimeEnvironment.getApplication();
        // The stored time is due (a day has passed since the last check-in)
        app.setAppCheckInTime(System.currentTimeMillis() - 1000);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(checkInAlarm(app));
        SdkHost.idle();

        long next = app.getAppCheckInTime();
        assertTrue(next > System.currentTimeMillis());
        assertEquals(next, checkInAlarm(app).triggerAtTime);
    }

    /** A user past the intro; the main screen turns collection on or off by the sharing choice. */
    private static void collectionBySharingChoice(Global1 app, boolean share) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.shown_intro), true).commit();
        app.setCrowdsourcedSharing(share);
        // as SdkHelper.updateSdkPermissions does
        app.setDataCollection(app.isCrowdsourcedSharing());
        SdkHost.idle();
    }

    /** A signal row the SDK stored earlier. */
    private static void storedRow(int dbm) {
        MobileNetworkSignalInfo row = new MobileNetworkSignalInfo();
        row.timeStamp = System.currentTimeMillis() - 60000;
        row.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        row.dbm = dbm;
        row.networkMcc = 202;
        row.networkMnc = 1;
        AppSession.getInstance().insertSignalInfo(row);
    }

    @Test
    public void transmitAlarmUploadsStoredRowsToTheBackend() throws Exception {
        Global1 app = (Global1) RuntimeEnvironment.getApplication();
        waitFor(() -> M2SDKModel.getInstance().company_id > 0);
        collectionBySharingChoice(app, true);
        storedRow(-93);

        assertEquals(1, SdkHost.fireAlarms(app, TRANSMIT));
        SdkHost.idle();
        waitFor(() -> backend.getDeviceId(M2Sdk.getUuid(app)) != null
                && !backend.getNetworkLogs(backend.getDeviceId(M2Sdk.getUuid(app))).isEmpty());

        List<NetworkInfoMessage> logs = backend.getNetworkLogs(backend.getDeviceId(M2Sdk.getUuid(app)));
        assertEquals(Integer.valueOf(-93), logs.get(0).mobileNetworkSignalInfoLogs.get(0).dbm);
    }

    @Test
    public void nothingIsUploadedWhenTheUserDoesNotShareData() throws Exception {
        Global1 app = (Global1) RuntimeEnvironment.getApplication();
        waitFor(() -> M2SDKModel.getInstance().company_id > 0);
        collectionBySharingChoice(app, false);
        storedRow(-93);

        SdkHost.fireAlarms(app, TRANSMIT);
        SdkHost.idle();
        Thread.sleep(200);
        SdkHost.idle();

        assertEquals(null, backend.getDeviceId(M2Sdk.getUuid(app)));
    }
}
