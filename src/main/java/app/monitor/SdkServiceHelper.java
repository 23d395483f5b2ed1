package app.monitor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import app.signal2.SdkController;
import app.stats.db.AppSession;

import com.pelmelix.sdk.AppMonitorAgent;
import com.pelmelix.sdk.M2Sdk;
import com.pelmelix.sdk.receiver.M2SdkReceiver;
import com.pelmelix.sdk.utility.AnalyticsCrashReporter;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.utility.MonitoringStats;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets the SDK up for M2Sdk and runs the receiver's jobs off the main thread, one at a time, on a
 * shared background thread.
 */
public class SdkServiceHelper {
    private static final String TAG = "SdkServiceHelper";
    private static final M2SdkLogger logger = M2SdkLogger.getLogger();

    private static HandlerThread thread;
    private static Handler handler;

    /**
     * Gives M2Sdk its monitoring stats and agent. The agent is null when the controller could not
     * be set up; M2Sdk then keeps collection off.
     */
    public static void initialize(Context context, String apiKey) {
        M2Sdk.monStats = MonitoringStats.getInstance(context);
        M2Sdk.appMonitorAgent = AppMonitorAgent.getInstance(context, apiKey);
    }

    /**
     * The background thread is made again when it has ended.
     */
    static synchronized Handler getHandler() {
        if (thread == null || !thread.isAlive()) {
            thread = new HandlerThread("SdkServiceHelper");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    /**
     * Writes a copy of the SDK database into the app's external files folder.
     */
    public static void exportAppMonitorDatabaseAsync(final Context context) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    String outFile = M2Sdk.copyDatabase(context.getExternalFilesDir(null).getPath());
                    logger.v(TAG, "Database Exported to " + outFile);
                } catch (Exception e) {
                    logger.e(TAG, "Export Database", e);
                    AnalyticsCrashReporter.getInstance().recordException(e, null);
                }
            }
        });
    }

    /**
     * Replaces the SDK database with M2AppMonitorDB.sqlite from the app's external files folder.
     * The open database is closed first, so the next use opens the new file.
     */
    public static void overwriteDatabaseAsync(final Context context) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                File inputFile = new File(context.getExternalFilesDir(null), "M2AppMonitorDB.sqlite");
                AppSession.getInstance(context).close();
                try (InputStream in = new FileInputStream(inputFile);
                     OutputStream out = new FileOutputStream(context.getDatabasePath("appMonitor"))) {
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                    logger.v(TAG, "Overwrote Database From: " + inputFile);
                } catch (Exception e) {
                    logger.e(TAG, "Overwrite Database", e);
                    AnalyticsCrashReporter.getInstance().recordException(e, null);
                }
            }
        });
    }

    /**
     * Submits the stored daily stats reports.
     */
    public static void flushStatsAsync(final Context context) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                MonitoringStats.getInstance(context).startBackgroundTasks();
            }
        });
    }

    public static void recordUpTimeAsync(final Context context) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                MonitoringStats.getInstance(context).recordUptime();
            }
        });
    }

    /**
     * Alarms do not survive a reboot: unless collection is opted out, the stats and transmission
     * alarms are set again and, in automatic mode, monitoring restarts.
     */
    public static void handleBootCompletedAsync(final Context context) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                MonitoringStats.getInstance(context).recordCount(MonitoringStats.StatKey.RECEIVER_ON_RECEIVE_BOOT_COMPLETE);
                if (SdkController.isDataCollectionOptedOut()) {
                    return;
                }
                MonitoringStats.getInstance(context).resetAlarms();
                SdkController controller = SdkController.getInstance(context);
                controller.scheduleTransmissionAlarm(true);
                if (controller.isMonitoringAutomatic()) {
                    controller.startDataCollection(context);
                }
            }
        });
    }

    /**
     * After an app update the old transmission alarm is cancelled; the controller sets it again
     * when it is next set up.
     */
    public static void cancelTransmitAlarmAsync(final Context context) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                MonitoringStats.getInstance(context).recordCount(MonitoringStats.StatKey.RECEIVER_ON_RECEIVE_PACKAGE_CHANGED);
                Intent intent = new Intent(context, M2SdkReceiver.class);
                intent.setAction("com.pelmelix.m2appinsight.sdk.action.TRANSMIT_DATA");
                // Request code 0 and the action match the controller's alarm.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
            }
        });
    }

    /**
     * Restarts monitoring when it should run (automatic mode, not opted out) but the monitoring
     * service is not running.
     */
    public static void checkRunningAsync(final Context context) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                SdkController controller = SdkController.getInstance(context);
                boolean running = MonitorService.isRunning();
                logger.v(TAG, "Check running", "service running: " + running);
                if (!running && !SdkController.isDataCollectionOptedOut() && controller.isMonitoringAutomatic()) {
                    controller.startDataCollection(context);
                }
            }
        });
    }
}
