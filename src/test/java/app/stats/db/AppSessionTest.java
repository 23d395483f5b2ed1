package app.stats.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.TelephonyManager;

import app.signal2.SdkController;
import com.pelmelix.sdk.SdkHost;
import com.pelmelix.sdk.vo.CellTowerInfo;
import com.pelmelix.sdk.vo.LocationEx;
import com.pelmelix.sdk.vo.MetricsSnapshot;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;
import com.pelmelix.sdk.vo.NetworkDiagnosticTestResults;
import com.pelmelix.sdk.vo.NoNetworkSignalInfo;
import com.pelmelix.sdk.vo.WifiScanRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppSessionTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SdkController.setAppContext(context);
        AppSession.releaseInstance();
    }

    @After
    public void tearDown() {
        AppSession.getInstance().close();
        AppSession.releaseInstance();
    }

    private static MobileNetworkSignalInfo lteRecord(long time, int slot) {
        MobileNetworkSignalInfo info = new MobileNetworkSignalInfo();
        info.timeStamp = time;
        info.timeZone = "Europe/Athens";
        info.simSlot = slot;
        info.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        info.setVoiceNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        info.cellTowerInfo = new CellTowerInfo();
        info.cellTowerInfo.lteCi = 25601;
        info.cellTowerInfo.lteEarfcn = 1300;
        info.dbm = -97;
        info.lteRsrq = -11;
        info.networkMcc = 202;
        info.networkMnc = 5;
        info.latitude = 37.98;
        info.longitude = 23.72;
        info.accuracy = 12.5f;
        info.roaming = false;
        info.is5GConnected = true;
        info.setLteTimingAdvance(3);
        info.secondaryCellTowerInfo = new CellTowerInfo();
        info.secondaryCellTowerInfo.nrNci = 68719476735L;
        return info;
    }

    // NetworkMonitor writes through getInstance(ctx); the history aggregator and the exporter read
    // the same rows through getInstance() by time window and SIM slot.
    @Test
    public void signalRowsAreReadBackByTimeWindowAndSlot() {
        AppSession writer = AppSession.getInstance(context);
        MobileNetworkSignalInfo first = lteRecord(1000L, 0);
        assertTrue(writer.insertSignalInfo(first));
        assertTrue(first.id > 0);
        assertTrue(writer.insertSignalInfo(lteRecord(2000L, 1)));
        assertTrue(writer.insertSignalInfo(lteRecord(9000L, 0)));

        // The record's traffic counters are written later onto the stored row.
        first.dataRx = 4096L;
        first.dataTx = 512L;
        writer.updateSignalInfo(first);

        AppSession reader = AppSession.getInstance();
        assertSame(writer, reader);
        ArrayList<MobileNetworkSignalInfo> all = reader.getMobileSignalEntries(null, 1000L, 2000L);
        assertEquals(2, all.size());
        ArrayList<MobileNetworkSignalInfo> slot0 = reader.getMobileSignalEntries(0, 0L, 5000L);
        assertEquals(1, slot0.size());

        MobileNetworkSignalInfo read = slot0.get(0);
        assertEquals(first.id, read.id);
        assertEquals(1000L, read.timeStamp);
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, read.getNetworkType());
        assertEquals("LTE", read.getVoiceNetworkTypeString());
        assertEquals(Integer.valueOf(-97), read.dbm);
        assertEquals(Integer.valueOf(-11), read.lteRsrq);
        assertEquals(Integer.valueOf(202), read.networkMcc);
        assertEquals(Integer.valueOf(5), read.networkMnc);
        assertEquals(37.98, read.latitude, 0.0);
        assertEquals(Boolean.FALSE, read.roaming);
        assertEquals(Boolean.TRUE, read.is5GConnected);
        assertNull(read.isUsingCarrierAggregation);
        assertNull(read.nrDbm);
        assertEquals(Integer.valueOf(3), read.getLteTimingAdvance());
        assertEquals(Integer.valueOf(25601), read.cellTowerInfo.lteCi);
        assertEquals(Long.valueOf(68719476735L), read.secondaryCellTowerInfo.nrNci);
        assertEquals(Long.valueOf(4096L), read.dataRx);
        assertEquals(Long.valueOf(512L), read.dataTx);

        // The export writes the table's columns plus lteENodeB and lteLCID as its header.
        int header = reader.getColumnNames("mobile_signal_info_tbl").length + 2;
        assertEquals(header, MobileNetworkSignalInfo.toCsvString(read).split(",", -1).length);
    }

    @Test
    public void noSignalRowsKeepSimMncAndMccApart() {
        AppSession session = AppSession.getInstance(context);
        NoNetworkSignalInfo info = new NoNetworkSignalInfo();
        info.timeStamp = 5000L;
        info.timeZoneOffset = 7200000L;
        info.simSlot = 1;
        info.simMcc = 202;
        info.simMnc = 10;
        info.simOperatorName = "Op";
        info.latitude = 40.64;
        info.longitude = 22.94;
        assertTrue(session.insertNoNetworkInfo(info));

        assertEquals(0, session.getNoSignalEntries(1, 5001L, 9000L).size());
        assertEquals(0, session.getNoSignalEntries(0, 0L, 9000L).size());
        ArrayList<NoNetworkSignalInfo> read = session.getNoSignalEntries(1, 5000L, 5000L);
        assertEquals(1, read.size());
        assertEquals(Integer.valueOf(202), read.get(0).simMcc);
        assertEquals(Integer.valueOf(10), read.get(0).simMnc);
        assertEquals(7200000L, read.get(0).timeZoneOffset);
        assertEquals(40.64, read.get(0).latitude, 0.0);
        assertEquals("Op", read.get(0).simOperatorName);
    }

    @Test
    public void locationsAndWifiRecordsAreReadBackByTimeWindow() {
        AppSession session = AppSession.getInstance(context);
        LocationEx fix = new LocationEx("gps");
        fix.setTime(3000L);
        fix.setLatitude(37.5);
        fix.setLongitude(23.5);
        fix.setAccuracy(8f);
        fix.indoorOutdoorWeight = 0.25f;
        assertTrue(new LocationStore(session).insertLocation(fix) > 0);

        ArrayList<LocationEx> fixes = new LocationStore(AppSession.getInstance()).getLocationsBetween(2000L, 4000L);
        assertEquals(1, fixes.size());
        assertEquals(37.5, fixes.get(0).getLatitude(), 0.0);
        assertEquals("gps", fixes.get(0).getProvider());
        assertEquals(0.25f, fixes.get(0).indoorOutdoorWeight, 0f);
        assertTrue(!fixes.get(0).hasAltitude());
        // A database that can't be opened (here a folder) gives the documented null, not a crash;
        // the error goes to the crash reporter that the app's start sets up.
        SdkHost.startProcess((Application) context);
        SQLiteOpenHelper folder = new SQLiteOpenHelper(context, context.getCacheDir().getPath(), null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        assertNull(new LocationStore(folder).queryLocations(10, false, null));

        WifiScanRecord wifi = new WifiScanRecord();
        wifi.timeStamp = 3500L;
        wifi.ssid = "home";
        wifi.wifiSignalStrength = -55;
        wifi.connectedWifiBandFrequency = 5180;
        wifi.dataRx = 100L;
        session.addWifiScanRecord(wifi);
        assertTrue(wifi.networkId > 0);

        assertEquals(0, session.getWifiRecords(0L, 3499L).size());
        List<WifiScanRecord> records = session.getWifiRecords(3500L, 4000L);
        assertEquals(1, records.size());
        assertEquals("home", records.get(0).ssid);
        assertEquals(Integer.valueOf(-55), records.get(0).wifiSignalStrength);
        assertEquals(Integer.valueOf(5180), records.get(0).connectedWifiBandFrequency);
        assertEquals(Long.valueOf(100L), records.get(0).dataRx);
        // A new row counts as not yet transmitted.
        assertEquals(1, session.getWifiNetworkInfo(null, false).size());
        assertEquals(0, session.getWifiNetworkInfo(null, true).size());
    }

    // No writer of speed-test rows exists in the tree, so the row is put as the table lays it out.
    @Test
    public void speedTestResultsComeBackWithTheirSignalAndWifiRecords() {
        AppSession session = AppSession.getInstance(context);
        MobileNetworkSignalInfo signal = lteRecord(6000L, 1);
        session.insertSignalInfo(signal);
        WifiScanRecord wifi = new WifiScanRecord();
        wifi.timeStamp = 6000L;
        wifi.ssid = "cafe";
        session.addWifiScanRecord(wifi);

        ContentValues row = new ContentValues();
        row.put("startTest", 6000L);
        row.put("endTest", 36000L);
        row.put("serverIP", "127.0.0.1");
        row.put("latencyAvg", 21.5);
        row.put("jitter", 3.25);
        row.put("downloadAvg", 48000.0);
        row.put("uploadAvg", 9000.0);
        row.put("downloadDataUsed", 1048576L);
        row.put("connectionType", 13);
        row.put("mnsiID", signal.id);
        row.put("wifiNetworkInfoID", wifi.networkId);
        session.getWritableDatabase().insert("network_diagnostics_tbl", null, row);

        List<NetworkDiagnosticTestResults> results = session.getNetworkDiagnosticTestResults(0L, 10000L, null, null, null);
        assertEquals(1, results.size());
        NetworkDiagnosticTestResults result = results.get(0);
        assertEquals(Long.valueOf(36000L), result.endTest);
        assertEquals(21.5, result.latencyResults.average, 0.0);
        assertEquals(3.25, result.latencyResults.jitter, 0.0);
        assertEquals(48000.0, result.downloadTestResults.avg, 0.0);
        assertEquals(9000.0, result.uploadTestResults.avg, 0.0);
        assertEquals(Long.valueOf(1048576L), result.downloadTestResults.dataUsed);
        assertEquals(signal.id, result.mobileNetworkSignalInfo.id);
        assertEquals("cafe", result.wifiNetworkInfo.ssid);

        assertEquals(1, session.getNetworkDiagnosticTestResults(0L, 10000L, 13, 1, null).size());
        assertEquals(0, session.getNetworkDiagnosticTestResults(0L, 10000L, null, 0, null).size());
        assertEquals(0, session.getNetworkDiagnosticTestResults(0L, 10000L, 20, null, null).size());
        assertNotNull(session.getNetworkDiagnosticTestResult(6000L));
        assertNull(session.getNetworkDiagnosticTestResult(6001L));

        // The export's header: the test columns less the three ids plus two algorithms, then the
        // signal columns with lteENodeB and lteLCID, then the Wi-Fi columns.
        int header = session.getColumnNames("network_diagnostics_tbl").length - 3 + 2
                + session.getColumnNames("mobile_signal_info_tbl").length + 2
                + session.getColumnNames("wifi_info_tbl").length;
        assertEquals(header, result.toCsvString().split(",", -1).length);
    }

    @Test
    public void runDatesComeFromTheOldestAndNewestRows() {
        AppSession session = AppSession.getInstance(context);
        assertEquals(0L, session.getEarliestRunDate());
        assertEquals(0, session.checkLatestRunDate(false));

        long older = 1700000000000L;
        long newer = older + 3 * 86400000L;
        session.insertSignalInfo(lteRecord(newer, 0));
        session.insertSignalInfo(lteRecord(older, 0));

        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        assertEquals(older, session.getEarliestRunDate());
        assertEquals(Integer.parseInt(day.format(new Date(older))), session.checkEarliestRunDate(false));
        assertEquals(Integer.parseInt(day.format(new Date(newer))), session.checkLatestRunDate(false));
        // Speed-test dates come from their own table, which is empty here.
        assertEquals(0, session.checkEarliestRunDate(true));
    }

    @Test
    public void averageRatesSeparateChargeFromDrain() {
        AppSession session = AppSession.getInstance(context);
        MetricsSnapshot charge = new MetricsSnapshot();
        charge.averageRate = 0.5;
        charge.sampleCount = 0;
        session.addRecord(charge);
        charge.averageRate = 1.5;
        session.addRecord(charge);
        MetricsSnapshot drain = new MetricsSnapshot();
        drain.peakRate = -0.2;
        drain.sampleCount = 1;
        session.addRecord(drain);

        assertEquals(1.0, session.getAverageRate(2592000000L, "charge"), 1e-9);
        assertEquals(-0.2, session.getAverageRate(2592000000L, "drain"), 1e-9);
    }
}
