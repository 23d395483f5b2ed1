package sdk.network;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;

import com.pelmelix.sdk.messages.ApiRequestMessage;
import com.pelmelix.sdk.messages.ApiResponseMessage;
import com.pelmelix.sdk.messages.MobileNetworkSignalInfoMessage;
import com.pelmelix.sdk.messages.NetworkDiagnosticTestResultsMessage;
import com.pelmelix.sdk.messages.NetworkInfoMessage;
import com.pelmelix.sdk.messages.NoNetworkSignalInfoMessage;
import com.pelmelix.sdk.messages.WifiNetworkInfoMessage;
import com.pelmelix.sdk.model.M2SDKModel;
import com.pelmelix.sdk.network.HttpConnectionUtils;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.utility.MonitoringStats;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;
import com.pelmelix.sdk.vo.NetworkDiagnosticTestResults;
import com.pelmelix.sdk.vo.NoNetworkSignalInfo;
import com.pelmelix.sdk.vo.WifiScanRecord;

import app.stats.db.AppSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the records the SDK has not yet transmitted: the device is synced first, then the signal,
 * Wi-Fi, no-signal and speed-test rows go in one network logs message, and once the server accepts
 * it they are marked transmitted. The sending runs on the scheduler's own thread.
 */
public class ReportScheduler {

    private static ReportScheduler instance;
    private Context context;
    private Handler handler;
    M2SdkLogger logger = M2SdkLogger.getLogger();

    private ReportScheduler(Context context) {
        this.context = context.getApplicationContext();
        HandlerThread thread = new HandlerThread("ReportScheduler");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static synchronized ReportScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new ReportScheduler(context);
        }
        return instance;
    }

    /**
     * Posts the sending to the scheduler's thread: the receiver calls this on the main thread,
     * where Android allows no network calls.
     */
    public void transmit() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                send();
            }
        });
    }

    /**
     * Rows stay untransmitted, to be sent again next time, when the sync or the submission fails.
     */
    private void send() {
        ApiResponseMessage syncResponse = new SyncDeviceTask().syncDevice(context);
        if (!syncResponse.success) {
            logger.w("ReportScheduler", "Transmit skipped, device not synced", syncResponse.details);
            return;
        }

        AppSession session = AppSession.getInstance(context);
        List<MobileNetworkSignalInfoMessage> signalLogs = new ArrayList<>();
        List<Long> signalIds = new ArrayList<>();
        for (MobileNetworkSignalInfo info : session.getMobileSignalEntries(null, 0, Long.MAX_VALUE)) {
            if (info.transmitted == 0) {
                signalLogs.add(toMessage(info));
                signalIds.add(info.id);
            }
        }
        List<NoNetworkSignalInfoMessage> noSignalLogs = new ArrayList<>();
        List<Long> noSignalIds = new ArrayList<>();
        for (NoNetworkSignalInfo info : session.getNoSignalEntries(null, 0, Long.MAX_VALUE)) {
            if (info.transmitted == 0) {
                noSignalLogs.add(toMessage(info));
                noSignalIds.add(info.id);
            }
        }
        List<WifiNetworkInfoMessage> wifiLogs = new ArrayList<>();
        List<Long> wifiIds = new ArrayList<>();
        for (WifiScanRecord record : session.getWifiNetworkInfo(null, false)) {
            wifiLogs.add(record.toMessage());
            wifiIds.add(record.networkId);
        }
        List<NetworkDiagnosticTestResultsMessage> testLogs = new ArrayList<>();
        List<Long> testIds = new ArrayList<>();
        for (NetworkDiagnosticTestResults result : session.getNetworkDiagnosticTestResults(0, Long.MAX_VALUE, null, null, false)) {
            testLogs.add(toMessage(result));
            testIds.add(result.id);
        }

        if (signalIds.isEmpty() && noSignalIds.isEmpty() && wifiIds.isEmpty() && testIds.isEmpty()) {
            logger.v("ReportScheduler", "Nothing to transmit");
            return;
        }

        ApiRequestMessage.Builder builder = HttpConnectionUtils.createRequestBuilder(context)
                .device_id(M2SDKModel.getInstance().getDeviceId())
                .message_create_time(System.currentTimeMillis());
        builder.network_info = new NetworkInfoMessage.Builder()
                .mobileNetworkSignalInfoLogs(signalLogs)
                .wifi_network_info(wifiLogs)
                .noNetworkSignalInfoLogs(noSignalLogs)
                .networkDiagnosticTestResults(testLogs)
                .build();

        MonitoringStats stats = MonitoringStats.getInstance(context);
        stats.addCount(MonitoringStats.StatKey.SERVICE_TRANSMIT_DATA_SUBMITTED_MOBILE_LOGS, signalLogs.size());
        stats.addCount(MonitoringStats.StatKey.SERVICE_TRANSMIT_DATA_SUBMITTED_WIFI_LOGS, wifiLogs.size());
        stats.addCount(MonitoringStats.StatKey.SERVICE_TRANSMIT_DATA_SUBMITTED_NO_SIGNAL_LOGS, noSignalLogs.size());
        stats.addCount(MonitoringStats.StatKey.SERVICE_TRANSMIT_DATA_SUBMITTED_NETWORK_DIAGNOSTIC_LOGS, testLogs.size());
        stats.recordCount(MonitoringStats.StatKey.SERVICE_TRANSMIT_DATA_SUBMITTED_NETWORK_PACKET_SENT);

        ApiResponseMessage response = new SubmitNetworkLogsTask().submitLogs(context,
                ApiRequestMessage.ADAPTER.encode(builder.build()));
        if (response.success) {
            stats.recordCount(MonitoringStats.StatKey.SERVICE_TRANSMIT_DATA_SUBMITTED_NETWORK_PACKET_ACCEPTED);
            SQLiteDatabase db = session.getWritableDatabase();
            db.beginTransaction();
            try {
                markTransmitted(db, "mobile_signal_info_tbl", signalIds);
                markTransmitted(db, "no_signal_tbl", noSignalIds);
                markTransmitted(db, "wifi_info_tbl", wifiIds);
                markTransmitted(db, "network_diagnostics_tbl", testIds);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // SdkController.scheduleTransmissionAlarm times the next transmission from this
            context.getSharedPreferences("EulaSettings", 0).edit()
                    .putLong("LastTransmitTime", System.currentTimeMillis()).apply();
        }
    }

    private static void markTransmitted(SQLiteDatabase db, String table, List<Long> ids) {
        ContentValues values = new ContentValues();
        values.put("transmitted", 1);
        for (Long id : ids) {
            db.update(table, values, "id = ?", new String[]{Long.toString(id)});
        }
    }

    private static MobileNetworkSignalInfoMessage toMessage(MobileNetworkSignalInfo info) {
        return new MobileNetworkSignalInfoMessage.Builder()
                .time_stamp(info.timeStamp)
                .network_type(info.getNetworkType())
                .dbm(info.dbm)
                .asu(info.asu)
                .rsrp(info.rsrp)
                .rsrq(info.rsrq)
                .network_mcc(info.networkMcc)
                .network_mnc(info.networkMnc)
                .latitude(info.latitude)
                .longitude(info.longitude)
                .accuracy(info.accuracy != null ? info.accuracy.doubleValue() : null)
                .sim_slot(info.simSlot)
                .build();
    }

    private static NoNetworkSignalInfoMessage toMessage(NoNetworkSignalInfo info) {
        return new NoNetworkSignalInfoMessage.Builder()
                .time_stamp(info.timeStamp)
                .sim_mcc(info.simMcc)
                .sim_mnc(info.simMnc)
                .latitude(info.latitude)
                .longitude(info.longitude)
                .accuracy(info.accuracy != null ? info.accuracy.doubleValue() : null)
                .sim_slot(info.simSlot)
                .build();
    }

    private static NetworkDiagnosticTestResultsMessage toMessage(NetworkDiagnosticTestResults result) {
        return new NetworkDiagnosticTestResultsMessage.Builder()
                .start_test(result.startTest)
                .end_test(result.endTest)
                .server_ip(result.serverIp)
                .latency_avg(result.latencyResults.average)
                .jitter(result.latencyResults.jitter)
                .download_avg(result.downloadTestResults.avg)
                .upload_avg(result.uploadTestResults.avg)
                .test_trigger(result.testTrigger)
                .test_type(result.testType)
                .build();
    }
}
