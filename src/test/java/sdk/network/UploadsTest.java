package sdk.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import app.stats.db.AppSession;
import backend.BackendServer;
import com.pelmelix.sdk.M2Sdk;
import com.pelmelix.sdk.SdkHost;
import com.pelmelix.sdk.messages.ApiResponseMessage;
import com.pelmelix.sdk.messages.MonitoringStatsMessage;
import com.pelmelix.sdk.messages.NetworkInfoMessage;
import com.pelmelix.sdk.model.M2SDKModel;
import com.pelmelix.sdk.network.HttpConnectionUtils;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;
import com.pelmelix.sdk.vo.NoNetworkSignalInfo;
import com.pelmelix.sdk.vo.WifiScanRecord;
import com.sun.net.httpserver.HttpServer;

import host.Start;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

/**
 * Uploads: device sync, network logs and monitoring stats, started by the SDK's own alarms
 * (as app.Global1 starts the SDK) against the backend stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProcessMemoryShadow.class)
public class UploadsTest {
    private static final String KEY = "sdk-test-key-0001";
    private static final String TRANSMIT = "com.pelmelix.m2appinsight.sdk.action.TRANSMIT_DATA";
    private static final String COLLECT = "com.pelmelix.m2appinsight.sdk.network.action.COLLECT_SIGNAL_STRENGTH";
    private static final String SUBMIT_STATS = "com.pelmelix.m2appinsight.sdk.action.ACTION_SUBMIT_MONITORING_STATS";

    private Application app;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        SdkHost.newProcess();
        ReflectionHelpers.setStaticField(ReportScheduler.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        SdkHost.startProcess(app);
        server = new BackendServer(0);
        server.start();
        M2Sdk.setApiRoot(server.getApiRoot());
    }

    @After
    public void tearDown() {
        server.stop();
        M2Sdk.setApiRoot(null);
    }

    /** Starts the SDK as the app does; its API key is verified on a thread of its own. */
    private void startSdk() throws Exception {
        M2Sdk.initialize(app, KEY);
        M2Sdk.startDataCollection(app);
        SdkHost.idle();
        waitFor(() -> M2SDKModel.getInstance().company_id > 0);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static MobileNetworkSignalInfo signal(long time, int dbm) {
        MobileNetworkSignalInfo info = new MobileNetworkSignalInfo();
        info.timeStamp = time;
        info.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        info.dbm = dbm;
        info.networkMcc = 202;
        info.networkMnc = 1;
        return info;
    }

    private static int unsent(String table) {
        try (Cursor c = AppSession.getInstance().getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM " + table + " WHERE transmitted = 0", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** One collection cycle as the SDK runs it: its collect alarm, a fix, the modem's signal report. */
    private void collect(JSONObject device, double lat, double lng) throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        SdkHost.fireAlarms(app, COLLECT);
        SdkHost.idle();
        SdkHost.reportLocation(app, lat, lng, 6);
        SdkHost.idle();
        SdkHost.reportSignal(app, device);
        SdkHost.idle();
    }

    @Test
    public void transmitAlarmSyncsTheDeviceSendsUnsentRowsAndMarksThemSent() throws Exception {
        JSONObject device = SdkHost.device("device.json");
        Start.feed(app, device);
        SdkHost.reportFreeStorage(8000);
        startSdk();
        SdkHost.createStartedServices(app);
        SdkHost.reportServiceState(app, device, ServiceState.STATE_IN_SERVICE);
        collect(device, 60.1699, 24.9384);
        collect(device, 60.1703, 24.9391);
        AppSession db = AppSession.getInstance();
        NoNetworkSignalInfo noSignal = new NoNetworkSignalInfo();
        noSignal.timeStamp = 1700000120000L;
        db.insertNoNetworkInfo(noSignal);
        WifiScanRecord wifi = new WifiScanRecord();
        wifi.timeStamp = 1700000180000L;
        wifi.ssid = "home";
        db.addWifiScanRecord(wifi);

        assertEquals(1, SdkHost.fireAlarms(app, TRANSMIT));
        SdkHost.idle();

        Integer deviceId = server.getDeviceId(M2Sdk.getUuid(app));
        assertNotNull(deviceId);
        assertEquals(deviceId.intValue(), M2Sdk.getDeviceId());
        List<NetworkInfoMessage> logs = server.getNetworkLogs(deviceId);
        assertEquals(1, logs.size());
        assertEquals(2, logs.get(0).mobileNetworkSignalInfoLogs.size());
        assertEquals(Integer.valueOf(-101), logs.get(0).mobileNetworkSignalInfoLogs.get(1).dbm);
        assertEquals(1, logs.get(0).noNetworkSignalInfoLogs.size());
        assertEquals("home", logs.get(0).wifi_network_info.get(0).ssid);
        assertEquals(0, unsent("mobile_signal_info_tbl") + unsent("no_signal_tbl") + unsent("wifi_info_tbl"));

        // The next cycle's row is sent; rows already sent are not sent again
        collect(device, 60.1696, 24.9377);
        assertEquals(1, unsent("mobile_signal_info_tbl"));
        SdkHost.fireAlarms(app, TRANSMIT);
        SdkHost.idle();
        assertEquals(1, server.getNetworkLogs(deviceId).get(1).mobileNetworkSignalInfoLogs.size());
        assertEquals(0, unsent("mobile_signal_info_tbl"));
    }

    @Test
    public void statsAlarmSubmitsThePastDaysReportAndDeletesItsFile() throws Exception {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        String day = new SimpleDateFormat("yyyy-MM-dd:", Locale.US).format(yesterday.getTime());
        // Yesterday the user had opted in and the SDK counted two upload tests
        app.getSharedPreferences("EulaSettings", Context.MODE_PRIVATE).edit().putBoolean("optOutDataCollection", false).commit();
        app.getSharedPreferences("MonitoringStats", Context.MODE_PRIVATE).edit()
                .putString("LAST_KNOWN_KEY", day).putInt(day + "ndt:startTestUpload", 2).commit();
        // The SDK's first count of the new day files the previous day's report
        startSdk();
        File report = new File(app.getFilesDir(), day + "MonitoringStats");
        assertTrue(report.exists());

        assertEquals(1, SdkHost.fireAlarms(app, SUBMIT_STATS));
        SdkHost.idle();
        waitFor(() -> !report.exists());

        MonitoringStatsMessage received = server.getStats(M2Sdk.getDeviceId(), day.substring(0, 10));
        assertEquals(Integer.valueOf(2), received.ndt_startTestUpload);
    }

    @Test
    public void logsTheBackendRefusesStayUnsent() throws Exception {
        startSdk();
        SdkHost.fireAlarms(app, TRANSMIT);
        SdkHost.idle();
        int deviceId = M2Sdk.getDeviceId();
        // The backend restarts and no longer knows the device it synced
        int port = new URL(server.getApiRoot()).getPort();
        server.stop();
        server = new BackendServer(port);
        server.start();
        AppSession.getInstance().insertSignalInfo(signal(1700000000000L, -95));

        SdkHost.fireAlarms(app, TRANSMIT);
        SdkHost.idle();

        assertEquals(1, unsent("mobile_signal_info_tbl"));
        assertTrue(server.getNetworkLogs(deviceId).isEmpty());
    }

    @Test
    public void bodiesOver860BytesAreSentGzipped() throws Exception {
        String[] encodings = new String[2];
        byte[][] bodies = new byte[2][];
        HttpServer capture = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        capture.createContext("/", exchange -> {
            int i = encodings[0] == null ? 0 : 1;
            encodings[i] = exchange.getRequestHeaders().getFirst("Content-Encoding");
            InputStream in = "gzip".equals(encodings[i]) ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody();
            bodies[i] = in.readAllBytes();
            byte[] answer = ApiResponseMessage.ADAPTER.encode(new ApiResponseMessage.Builder().success(true).build());
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        capture.start();
        byte[] large = new byte[861];
        large[860] = 7;
        try {
            URL url = new URL("http://127.0.0.1:" + capture.getAddress().getPort() + "/api/process_network_logs");
            assertTrue(HttpConnectionUtils.postBytes(url, new byte[860]).success);
            assertTrue(HttpConnectionUtils.postBytes(url, large).success);
        } finally {
            capture.stop(0);
        }
        assertEquals("identity", encodings[0]);
        assertEquals(860, bodies[0].length);
        assertEquals("gzip", encodings[1]);
        assertArrayEquals(large, bodies[1]);
    }
}
