package com.pelmelix.sdk.utility;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import timing.Clock;
import com.pelmelix.sdk.M2Sdk;
import com.pelmelix.sdk.messages.ApiRequestMessage;
import com.pelmelix.sdk.messages.ApiResponseMessage;
import com.pelmelix.sdk.messages.MonitoringStatsMessage;
import com.pelmelix.sdk.model.M2SDKModel;
import com.pelmelix.sdk.network.HttpConnectionUtils;
import com.pelmelix.sdk.receiver.M2SdkReceiver;
import app.signal2.SdkController;
import app.stats.db.AppSession;
import app.monitor.MonitorService;
import sdk.network.StatsSubmitter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Collects internal SDK stats in shared preferences, keyed by day, and builds monitoring stats
 * reports from them.
 *
 * Stats are recorded with addCount or addTotal, passing in a key from the StatKey enum.
 *
 * When the day changes, the previous day's report is serialized and stored on the device.
 * Stored reports are submitted to the server later and deleted once accepted. Stats older
 * than ten days are purged.
 */
public class MonitoringStats {
    /**
     * Enum of stats keys.  We use the friendly String value as the key.
     */
    public enum StatKey {

        // General SDK statistics
        INITIALIZE ("initialize"),
        SETUP_CONTROLLER("initialize:setupController"),
        CONTROLLER_SETUP("initialize:controllerSetup"),
        RESET_CONTROLLER("initialize:resetController"),
        RESET_CONTROLLER_FAILED("initialize:resetControllerFailed"),
        START("start"),
        STOP("stop"),
        INITIAL_SETUP_START ("initialSetup:start"),
        INITIAL_SETUP_RUN("initialSetup:run"),
        INITIAL_SETUP_STORAGE_FULL ("initialSetup:storageFull"),
        INITIAL_SETUP_COMPLETE ("initialSetup:complete"),
        START_MONITORING("startMonitoring"),
        START_MONITORING_STORAGE_FULL("startMonitoring:storageFull"),
        START_MONITORING_START_SERVICE("startMonitoring:startService"),
        STOP_MONITORING("stopMonitoring"),
        SERVICE_MONITOR("service:monitor"),
        SERVICE_TRANSMIT_DATA("service:transmitData"),
        SERVICE_ON_CREATE("service:onCreate"),
        SERVICE_LOW_MEMORY("service:onLowMemory"),
        SERVICE_ON_DESTROY("service:onDestroy"),
        SERVICE_MONITORING_INITIALIZE("service:monitoring:initialize"),
        SERVICE_MONITORING_VALIDITY_CHECK_FAILURE("service:monitoring:validityCheckFailure"),
        SERVICE_MONITORING_DATA_COLLECTION_CYCLES("service:monitoring:dataCollectionCycles"),
        SERVICE_MONITORING_DATA_COLLECTION_TIME("service:monitoring:dataCollectionTime"),
        SERVICE_MONITORING_UP_TIME("service:monitoring:upTime"),
        SERVICE_MONITORING_PURGE_DATABASE("service:monitoring:purgeDatabase"),
        SERVICE_MONITORING_PURGE_DATABASE_LOGDATARECORDS("service:monitoring:purgeDatabase:logDataRecords"),
        SERVICE_MONITORING_PURGE_DATABASE_APPUSAGEEVENTSRECORDS("service:monitoring:purgeDatabase:appUsageEventsRecords"),
        SERVICE_MONITORING_PURGE_DATABASE_SYSTEMCPULOGRECORDS("service:monitoring:purgeDatabase:systemCpuLogRecords"),
        SERVICE_MONITORING_PURGE_DATABASE_BATTERYLOGRECORDS("service:monitoring:purgeDatabase:batteryLogRecords"),
        SERVICE_MONITORING_PURGE_DATABASE_WIFIINFOLOGRECORDS("service:monitoring:purgeDatabase:wifiInfoLogRecords"),
        SERVICE_MONITORING_PURGE_DATABASE_MOBILESIGNALINFOLOGRECORDS("service:monitoring:purgeDatabase:mobileSignalInfoLogRecords"),
        SERVICE_MONITORING_PURGE_DATABASE_MOBILEINFOLOGRECORDS("service:monitoring:purgeDatabase:mobileInfoLogRecords"),
        SERVICE_MONITORING_PURGE_DATABASE_LOCATIONLOGRECORDS("service:monitoring:purgeDatabase:locationLogRecords"),
        SERVICE_MONITORING_PURGE_DATABASE_APP_SESSIONS("service:monitoring:purgeDatabase:appSessions"),
        SERVICE_MONITORING_PURGE_DATABASE_APP_DATA_USAGE_EVENTS("service:monitoring:purgeDatabase:appDataUsageEvents"),
        SERVICE_MONITORING_PURGE_DATABASE_NO_SIGNAL_RECORDS("service:monitoring:purgeDatabase:noSignalRecords"),
        SERVICE_MONITORING_UPDATE_DATABASE("service:monitoring:updateDatabase"),
        SERVICE_MONITORING_UPDATE_DATABASE_LOGDATA_RECORD_INSERT_ATTEMPTS("service:monitoring:updateDatabase:logData:recordInsertAttempts"),
        SERVICE_MONITORING_UPDATE_DATABASE_LOGDATA_RECORD_INSERTS_FAILED("service:monitoring:updateDatabase:logData:recordInsertsFailed"),
        SERVICE_TRANSMIT_DATA_SUBMITTED_APP_DATA_LOGS_ACCEPTED("service:transmitData:submittedLogsAccepted"),
        SERVICE_TRANSMIT_DATA_SUBMITTED_BATTERY_LOGS_ACCEPTED("service:transmitData:submittedBatteryLogsAccepted"),
        SERVICE_TRANSMIT_DATA_SUBMITTED_CPU_LOGS("service:transmitData:submittedCPULogs"),
        SERVICE_TRANSMIT_DATA_SUBMITTED_CPU_LOGS_ACCEPTED("service:transmitData:submittedCPULogsAccepted"),
        RECEIVER_ON_RECEIVE("receiver:onReceive"),
        RECEIVER_ON_RECEIVE_PACKAGE_CHANGED("receiver:packageChanged"),
        RECEIVER_ON_RECEIVE_BOOT_COMPLETE("receiver:bootComplete"),
        RECEIVER_ON_RECEIVE_CONNECTION_CHANGED("receiver:connectionChanged"),
        LOGGER_TOTEL_ERROR_COUNT("logger:totalErrorCount"),
        SYSTEM_UP_TIME("system:uptime"),
        TIME_CHANGE_BACK("timeChangeBack"),
        TIME_CHANGE_FORWARD("timeChangeForward"),
        SERVICE_TRANSMIT_DATA_SUBMITTED_MOBILE_LOGS("service:transmitData:submittedMobileLogs"),
        SERVICE_TRANSMIT_DATA_SUBMITTED_WIFI_LOGS("service:transmitData:submittedWifiLogs"),
        SERVICE_TRANSMIT_DATA_SUBMITTED_NO_SIGNAL_LOGS("service:transmitData:submittedNoSignalLogs"),
        SERVICE_TRANSMIT_DATA_SUBMITTED_NETWORK_DIAGNOSTIC_LOGS("service:transmitData:submittedNetworkDiagnosticLogs"),
        SERVICE_TRANSMIT_DATA_SUBMITTED_NETWORK_PACKET_SENT("service:transmitData:submittedNetworkPacket"),
        SERVICE_TRANSMIT_DATA_SUBMITTED_NETWORK_PACKET_ACCEPTED("service:transmitData:submittedNetworkPacketAccepted"),
        SERVICE_TRANSMIT_DATA_SUBMITTED_LOCATION_LOGS("service:transmitData:submittedLocationLogs"),
        SERVICE_TRANSMIT_DATA_SUBMITTED_LOCATION_PACKET_SENT("service:transmitData:submittedLocationPacketSent"),
        SERVICE_TRANSMIT_DATA_SUBMITTED_LOCATION_PACKET_ACCEPTED("service:transmitData:submittedLocationPacketAccepted"),
        SERVICE_TRANSMIT_DATA_SUBMITTED_APP_SESSIONS("service:transmitData:submittedAppSessions"),
        SERVICE_TRANSMIT_DATA_SUBMITTED_DATA_USAGE_EVENTS("service:transmitData:submittedDataUsageEvents"),
        SERVICE_TRANSMIT_DATA_SUBMITTED_APPLICATION_EVENTS_PACKET_SENT("service:transmitData:submittedApplicationEventsPacket"),
        SERVICE_TRANSMIT_DATA_SUBMITTED_APPLICATION_EVENTS_PACKET_ACCEPTED("service:transmitData:submittedApplicationEventsPacketAccepted"),
        MNSI_COLLECTED("mnsi:collected"),
        LOCATION_COLLECTED("location:collected"),
        SYSTEM_BATTERY_INFO_COLLECTED("systemBatteryInfo:collected"),
        APP_SESSIONS_COLLECTED("appSessions:collected"),
        APP_DATA_USAGE_EVENTS_COLLECTED("appDataUsageEvents:collected"),
        SERVICE_TRANSMIT_DATA_SUBMITTED_SYSTEM_CPU_LOGS("service:transmitData:submittedSystemCPULogs"),
        SERVICE_TRANSMIT_DATA_SUBMITTED_SYSTEM_CPU_LOGS_PACKET_SENT("service:transmitData:submittedSystemCPULogPacket"),
        SERVICE_TRANSMIT_DATA_SUBMITTED_SYSTEM_CPU_LOGS_PACKET_ACCEPTED("service:transmitData:submittedSystemCPULogPacketAccepted"),
        SERVICE_TRANSMIT_DATA_SUBMITTED_BATTERY_LOGS("service:transmitData:submittedBatteryLogs"),
        SERVICE_TRANSMIT_DATA_SUBMITTED_BATTERY_LOGS_PACKET_SENT("service:transmitData:submittedBatteryLogsPacket"),
        SERVICE_TRANSMIT_DATA_SUBMITTED_BATTERY_LOGS_PACKET_ACCEPTED("service:transmitData:submittedBatteryLogsPacketAccepted"),
        SERVICE_TRANSMIT_DATA_SUBMITTED_APP_DATA_LOGS("service:transmitData:submittedAppDataLogs"),
        SERVICE_TRANSMIT_DATA_SUBMITTED_APP_DATA_LOGS_PACKET_SENT("service:transmitData:submittedAppDataLogsPacket"),
        SERVICE_TRANSMIT_DATA_SUBMITTED_APP_DATA_LOGS_PACKET_ACCEPTED("service:transmitData:submittedAppDataLogsPacketAccepted"),
        SERVICE_TRANSMIT_DATA_SUBMITTED_APP_USAGE_EVENTS_PACKET_SENT("service:transmitData:submittedAppUsageEventsPacket"),
        SERVICE_TRANSMIT_DATA_SUBMITTED_APP_USAGE_EVENTS_PACKET_ACCEPTED("service:transmitData:submittedAppUsageEventsPacketAccepted"),
        NDT_CHECK_FOR_TEST_FULL("ndt:checkForTestFull"),
        NDT_CHECK_FOR_TEST_LATENCY("ndt:checkForTestLatency"),
        NDT_CHECK_FOR_TEST_DOWNLOAD("ndt:checkForTestDownload"),
        NDT_CHECK_FOR_TEST_UPLOAD("ndt:checkForTestUpload"),
        NDT_START_TEST_FULL("ndt:startTestFull"),
        NDT_START_TEST_LATENCY("ndt:startTestLatency"),
        NDT_START_TEST_DOWNLOAD("ndt:startTestDownload"),
        NDT_START_TEST_UPLOAD("ndt:startTestUpload"),
        NDT_TEST_COMPLETED_FULL("ndt:testCompletedFull"),
        NDT_TEST_COMPLETED_LATENCY("ndt:testCompletedLatency"),
        NDT_TEST_COMPLETED_DOWNLOAD("ndt:testCompletedDownload"),
        NDT_TEST_COMPLETED_UPLOAD("ndt:testCompletedUpload");

        /**
         * This string is the shared-preferences key suffix and, after ':' becomes '_', the report
         * field name. Changing it orphans stored stats and changes which report field is filled.
         */
        private String value;

        private StatKey(String s) {
            value = s;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * This must list exactly the keys that recordCount routes to addTotal. buildDailyMessage uses
     * it to decide between getLong and getInt.
     */
    public static StatKey[] longFieldKeys = {
            StatKey.SERVICE_MONITORING_DATA_COLLECTION_TIME,
            StatKey.SERVICE_MONITORING_UP_TIME,
            StatKey.SYSTEM_UP_TIME,
    };

    public static final StatKey[] hourlyEventTypes = {
            StatKey.MNSI_COLLECTED,
            StatKey.LOCATION_COLLECTED,
            StatKey.SYSTEM_BATTERY_INFO_COLLECTED,
            StatKey.APP_SESSIONS_COLLECTED,
            StatKey.APP_DATA_USAGE_EVENTS_COLLECTED
    };

    public static final List<StatKey> hourlyEventList = Arrays.asList(hourlyEventTypes);

    /**
     * This is static, so disabling affects every caller of the singleton. Disabling does not
     * cancel alarms.
     */
    private static boolean enabled = true;

    private Context context = null;
    private SharedPreferences preferences = null;
    private M2SdkLogger logger;
    /**
     * Empty means not yet loaded from preferences.
     */
    private String lastKnownKey = "";
    private int alarmOffsetMillis;
    private boolean building = false;

    Clock clock = DefaultClock.INSTANCE;
    private static MonitoringStats instance = null;

    /**
     * Return the singleton instance of this class
     *
     * @param currentContext the calling context
     */
    public synchronized static MonitoringStats getInstance(Context currentContext) {
        // If construction fails, instance stays null, null is returned, and the next call tries
        // again.
        if (instance == null) {
            try {
                instance = new MonitoringStats(currentContext);
            } catch(Exception e) {
                e.printStackTrace();
                AnalyticsCrashReporter.getInstance().recordException(e, null);
            }
        }

        return instance;
    }

    /**
     * The Private Constructor
     *
     * @throws Exception when called more than once (instance set)
     */
    private MonitoringStats(Context c) throws Exception {
        logger = M2SdkLogger.getLogger();

        logger.d("MonitoringStats", "MonitoringStats constructor: " + c);

        // instance is assigned here, before the constructor returns, inside the synchronized
        // getInstance.
        if (instance != null) throw new Exception("This is a singleton.  Only one instance should be created.");

        instance = this;
        // The application context is kept so a long-lived singleton does not hold an activity.
        context = c.getApplicationContext();
        preferences = c.getSharedPreferences("MonitoringStats", Context.MODE_PRIVATE);

        alarmOffsetMillis = preferences.getInt("ALARM_TIME_IN_DAY", 0);
        // A stored 0 means "not chosen yet". A random draw of 00:00 is therefore stored as 0 and
        // drawn again on the next construction.
        if (alarmOffsetMillis == 0) {
            // Pick a random time of day, as an offset from midnight, for the submit alarm
            Random rand = new Random();

            int offsetHours = rand.nextInt(24);
            int offsetMinutes = rand.nextInt(60);
            // This yields minute precision within one day. For example, 13 h 45 m gives
            // (13*60+45)*60*1000 = 49,500,000 ms, and the maximum is 86,340,000.
            alarmOffsetMillis = (offsetHours*60+offsetMinutes)*60*1000;

            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("ALARM_TIME_IN_DAY", alarmOffsetMillis).apply();
        }

        // Alarms are scheduled only when data collection is not opted out.
        if (!SdkController.isDataCollectionOptedOut()) {
            logger.v("MonitoringStats", "User has opted in, ok to reset alarms");
            resetAlarms();
        }
    }

    /**
     * This is device elapsed realtime at the last uptime record, held in memory only.
     */
    private long lastElapsedTime = 0;

    /**
     * Returns today's midnight plus the stored alarm offset
     *
     * @return the alarm time in millis
     */
    public long getNextMidnightMillis() {
        // Milliseconds are not cleared, so the result keeps the current millisecond. The result is
        // today's midnight plus the offset and can already be in the past.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);

        midnight.add(Calendar.MILLISECOND, alarmOffsetMillis);

        return midnight.getTimeInMillis();
    }

    /**
     * Set the alarms that submit the stats and record the service's uptime
     */
    public long resetAlarms() {
        if (enabled) {
            logger.v("MonitoringStats", "Reset monitoring stats alarms");

            long currentTime = System.currentTimeMillis();
            long nextDayMillis = getNextMidnightMillis();

            long eightHoursInMillis = 8*60*60*1000;
            long fifteenMinutesInMillis = 15*60*1000;


            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // The request codes and actions must match those in cancelAlarms, or cancel will not
            // find these alarms.
            PendingIntent pendingIntentMidnight = createAlarmIntent(context, 789452, "com.pelmelix.m2appinsight.sdk.action.ACTION_SUBMIT_MONITORING_STATS");
            // Cancelling first replaces any alarm from an earlier call with the same request code
            // and action.
            alarmManager.cancel(pendingIntentMidnight);
            // The repeat interval is 8 hours, not a day. RTC alarms do not wake the device. A
            // start time already in the past fires straight away.
            alarmManager.setRepeating(AlarmManager.RTC, nextDayMillis, eightHoursInMillis, pendingIntentMidnight);

            PendingIntent pendingIntentUptime = createAlarmIntent(context, 145638, "com.pelmelix.m2appinsight.sdk.action.ACTION_RECORD_DEVICE_UPTIME");
            alarmManager.cancel(pendingIntentUptime);
            // The first uptime record is 15 minutes from now and then repeats every 15 minutes,
            // which keeps normal gaps under the 20-minute limit in recordUptime.
            alarmManager.setRepeating(AlarmManager.RTC, currentTime + fifteenMinutesInMillis, fifteenMinutesInMillis, pendingIntentUptime);
            return nextDayMillis;
        } else {
            // The return is 0 when stats are disabled and no alarms were set.
            return 0l;
        }
    }

    /**
     * Submission needs network and files, so it runs on a new thread. Reports are sent before old
     * day keys are purged.
     */
    public void startBackgroundTasks() {
        if (enabled) {
            Thread backgroundThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    submitStoredReports();
                    purgeOldReports();
                }
            });
            backgroundThread.start();
        }
    }

    /**
     * Keeps track of elapsed device uptime and the current recorded time.  This is not exact
     * and is not expected to be.  Records any time shifts forward or back from the system clock.
     * Also records any over all UP time.
     */
    public void recordUptime() {
        if (enabled) {
            long lastRecordedTime = getRecordedTime();
            long currentTime = clock.currentTime();

            // If current time is less than last recorded time, we have moved the clock back
            if (currentTime < lastRecordedTime) {
                // RECORDED_TIME is 0 until the first save, so the first ever call can never count
                // a backward change.
                recordCount(StatKey.TIME_CHANGE_BACK);
            }

            // Get the current time reading from the device.  Note that this resets when the device
            // is rebooted, so it isn't completely accurate nor fool-proof
            long currentElapsedRealtime = SystemClock.elapsedRealtime();

            // If we have a previous reading, then we can calculate the device uptime
            if (lastElapsedTime != 0) {

                // Get the difference between the amount of time elapsed since the last record and the
                // amoung of time that we recorded
                long elapsedTimeDifference = (currentTime - lastRecordedTime) - (currentElapsedRealtime - lastElapsedTime);
                long twentyMinutesInMillis = 20*60*1000;
                long changeGracePeriod = 10*60*1000;

                // If we are over 10 minutes difference, then we moved the clock forward quite a bit.
                // Normally the difference should hover around 0 unless events are running longer
                // than expected.  We have to account for the delay between the elapsed realtime
                // clock and the current time clock.  We will provide a 10 minute buffer.
                if (elapsedTimeDifference - changeGracePeriod > 0) {
                    recordCount(StatKey.TIME_CHANGE_FORWARD);
                }

                // If we have a reading that is greater than last reading for elapsed device time,
                // then the device has been up that much time. Again we have limits.  If it is over
                // 20 minutes, then some time shifting has gone on.  We will ignore it.
                if (currentElapsedRealtime > lastElapsedTime) {
                    long timeToAdd = currentElapsedRealtime - lastElapsedTime;

                    // With the 15-minute uptime alarm, a normal gap adds about 900,000 ms. A gap
                    // of 20 minutes or more, such as a delayed alarm, adds nothing for that
                    // interval.
                    if (timeToAdd < twentyMinutesInMillis) {
                        addTotal(StatKey.SERVICE_MONITORING_UP_TIME, timeToAdd);
                    }
                }


            }

            // Save the current readings
            lastElapsedTime = currentElapsedRealtime;
            SharedPreferences.Editor editor = preferences.edit();
            // RECORDED_TIME survives restarts, while lastElapsedTime does not.
            editor.putLong("RECORDED_TIME", currentTime);
            editor.apply();
        }
    }

    // Removes the stored stats and report keys of days more than 10 days in the past.
    private void purgeOldReports() {
        String reportKeys = preferences.getString("MONITORING_STATS_REPORT_KEYS", "");

        if (!reportKeys.equalsIgnoreCase("")) {
            String[] keys = reportKeys.split(" ");
            ArrayList keyList = new ArrayList<>(Arrays.asList(keys));

            for (int x=0; x < keyList.size(); x++) {
                String key = (String)keyList.get(x);

                // This relies on the "yyyy-MM-dd:" layout: year at 0–4, month at 5–7, day at 8–10.
                String year = key.substring(0,4);
                String month = key.substring(5,7);
                String day = key.substring(8,10);

                long millisNow = System.currentTimeMillis();

                // 10*24*60*60*1000 = 864,000,000, which fits in an int (max 2,147,483,647), so the
                // int multiplication does not overflow.
                long tenDays = 10 * 24 * 60 * 60 * 1000;

                java.util.Calendar cal = java.util.Calendar.getInstance();
                // Calendar months are zero-based.
                int monthInc = Integer.parseInt(month)-1;
                cal.set(Integer.parseInt(year), monthInc, Integer.parseInt(day), 0, 0, 0);

                // A day is purged once its midnight is more than ten days before now. Only
                // preference stats and keys are removed, not report files.
                if (millisNow-tenDays > cal.getTimeInMillis()) {
                    clearStats(key);
                    // apply() updates the in-memory preferences at once, so each removeReportKey
                    // call in this loop sees the earlier removals.
                    removeReportKey(key);
                }
            }
        }

   }

    private void removeReportKey(String key) {
        String reportKeys = preferences.getString("MONITORING_STATS_REPORT_KEYS", "");

        if (!reportKeys.equalsIgnoreCase("")) {
            // contains is a substring test. list.remove then drops only the first exact match.
            if (reportKeys.contains(key)) {
                String[] keys = reportKeys.split(" ");
                ArrayList keyList = new ArrayList<>(Arrays.asList(keys));

                keyList.remove(key);

                String joined = TextUtils.join(" ", keyList);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("MONITORING_STATS_REPORT_KEYS", joined);
                editor.apply();
            }
        }

    }

    private void submitStoredReports() {
        File dir = context.getFilesDir();

        File[] files = dir.listFiles();

        if (files != null) {
            for (File f : files) {
                // This also matches "-TEST" files written by saveReportToFile.
                if (f.getName().contains("MonitoringStats")) {


                    //------------------------------------------
                    // Get file
                    //------------------------------------------

                    int length = (int) f.length();

                    // The whole file is read into one array sized from its length.
                    byte[] bArray = new byte[length];
                    InputStream is;

                    try {
                        is = new BufferedInputStream(new FileInputStream(f));
                        is.read(bArray, 0, bArray.length);
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        AnalyticsCrashReporter.getInstance().recordException(e, null);
                    }

                    StatsSubmitter submitter = new StatsSubmitter();
                    ApiResponseMessage message = submitter.submit(context, bArray);

                    // If it is not successful, do nothing....keep the file so it is submitted
                    // again on a later run
                    if (!message.success) {
                        logger.w("MonitoringStats", "Error submitting Monitoring Stats", message.details);
                    } else {
                        // Remove it since it is accepted.
                        f.delete();
                    }
                }
            }
        }
    }


    String formatDate(Date date) {
        // Keys carry a trailing colon, so a day key is "yyyy-MM-dd:" and a stat key is that plus
        // the stat string, e.g. "yyyy-MM-dd:start". Locale.US keeps ASCII digits whatever the
        // device locale.
        return new SimpleDateFormat("yyyy-MM-dd:", Locale.US).format(date);
    }

    String formatHour(Date date) {
        return new SimpleDateFormat("HH", Locale.US).format(date);
    }

    String currentDateKey() {
        Date now = Calendar.getInstance().getTime();

        return formatDate(now);
    }

    /**
     * This runs before every write, so the first write of a new day first saves the previous day's
     * report. The cached key is reloaded from preferences when empty, e.g. after a process
     * restart.
     */
    private void updateLastKnownKey() {
        String currentDateKey = currentDateKey();

        // Get or cache the last key
        if (lastKnownKey.equalsIgnoreCase("")) {
            lastKnownKey = preferences.getString("LAST_KNOWN_KEY", "");
        }

        boolean lastKnownKeyChanged = false;

        // If we don't have a last key, then save the last key as the current one.
        if (lastKnownKey.equalsIgnoreCase("")) {
            lastKnownKey = currentDateKey;
            lastKnownKeyChanged = true;
        } else {
            if (!lastKnownKey.equalsIgnoreCase(currentDateKey)) {
                // If we already have a last key, check them...if different, then we have a new date
                // so deal with that. First set up for a new date
                lastKnownKeyChanged = true;
                // First save the current stats to a stored report file until successful
                // transmission to server
                saveReportToFile(lastKnownKey, false);
                lastKnownKey = currentDateKey;
            }
        }

        // If we have a new key, transfer to the preferences for subsequent calls
        if (lastKnownKeyChanged) {
            addReportKey(lastKnownKey);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("LAST_KNOWN_KEY", lastKnownKey);
            editor.apply();
        }
    }

    private void addReportKey(String k) {
        String reportKeys = preferences.getString("MONITORING_STATS_REPORT_KEYS", "");

        if (!reportKeys.equalsIgnoreCase("")) {
            // The duplicate check uses lastKnownKey, which updateLastKnownKey sets to k before
            // calling. Keys are space separated, so a key must contain no spaces.
            if (!reportKeys.contains(lastKnownKey)) {
                k = reportKeys + " " + k;
            } else {
                k = reportKeys;
            }
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("MONITORING_STATS_REPORT_KEYS", k);
        editor.apply();
    }

    String buildDatePrefix(StatKey statItem, Date date) {
        String dateKeyPrefix = formatDate(date);
        return dateKeyPrefix + statItem.toString();
    }

    String statsKey(StatKey statKey, Date date) {
        // Hourly keys are the day key, the stat, ':' and a two-digit hour 00–23.
        return buildDatePrefix(statKey, date) + ":" + formatHour(date);
    }

    String currentHour() {
        long currTime = clock.currentTime();
        Date date = new Date(currTime);
        return formatHour(date);
    }

    public int getCount(StatKey statItem, Date date) {
        return preferences.getInt(statsKey(statItem, date), 0);
    }

    long getRecordedTime() {
        return preferences.getLong("RECORDED_TIME", 0);
    }

    public boolean recordCount(StatKey statItem) {
        // Some of these are time based, so we want to do some special handling instead of
        // just adding a count
        if (StatKey.SERVICE_MONITORING_DATA_COLLECTION_TIME == statItem
                || StatKey.SYSTEM_UP_TIME == statItem
                || StatKey.SERVICE_MONITORING_UP_TIME == statItem) {
            return addTotal(statItem, 1);
        } else {
            return addCount(statItem, 1);
        }
    }

    /**
     * The read-increment-write is not atomic across threads.
     */
    boolean incrementStatusIndex() {
        // Every time a daily Stats report is built, we want to increment the status index
        // This is so we can tell if prior reports were not sent, but their associated
        // data maybe was (or vice versa).
        if (enabled) {
            try {
                int statusIndex = preferences.getInt("STATUS_INDEX", 0);
                statusIndex++;

                // Save the new index
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("STATUS_INDEX", statusIndex);
                editor.apply();
                return true;
            } catch (Exception e) {
                AnalyticsCrashReporter.getInstance().recordException(e, null);
            }
        }

        return false;
    }

    public boolean addCount(StatKey statItem, int inc) {
        if (enabled) {
            updateLastKnownKey();

            String statItemString = statItem.toString();
            try {
                SharedPreferences.Editor editor = preferences.edit();
                String keyName = lastKnownKey + statItemString;

                int before = preferences.getInt(keyName, 0);
                editor.putInt(keyName, before + inc);

                // Only the hourly event types also get a per-hour counter next to the daily total.
                // Both are written in the same apply().
                if (hourlyEventList.contains(statItem)) {
                    String counterKey = keyName + ":" + currentHour();
                    int counterBefore = preferences.getInt(counterKey, 0);
                    editor.putInt(counterKey, counterBefore + inc);
                }

                editor.apply();
                return true;
            } catch (Exception e) {
                AnalyticsCrashReporter.getInstance().recordException(e, null);
            }
        }

        return false;
    }

    // Monitoring stats can be disabled, so we check it every time we want to store a stat
    // and return no op if it is disabled
    public boolean addTotal(StatKey statItem, long inc) {
        if (enabled) {
            updateLastKnownKey();

            String statItemString = statItem.toString();
            try {
                SharedPreferences.Editor editor = preferences.edit();
                String key = lastKnownKey + statItemString;

                long before = preferences.getLong(key, 0);
                editor.putLong(key, before + inc);
                editor.apply();
                return true;
            } catch (Exception e) {
                AnalyticsCrashReporter.getInstance().recordException(e, null);
            }
        }

        return false;
    }

    private void clearStats(String k) {
        SharedPreferences.Editor editor = preferences.edit();

        // This removes the daily value of every StatKey and, for hourly types, 24 hour-suffixed
        // keys.
        for(StatKey k2 : StatKey.values()) {
            editor.remove(k+k2);
            // Remove the other hourly keys
            if (hourlyEventList.contains(k2)) {
                for (int i = 0; i < 24; i++) {
                    String hour = String.format(Locale.US, "%02d", i);
                    String counterKey = k + k2 + ":" + hour;
                    editor.remove(counterKey);
                }
            }
        }

        editor.apply();
    }

    public void broadcastDailyStats(Date date) {
        ApiRequestMessage message = buildDailyMessage(formatDate(date));

        if (message != null) {
            M2SdkLogger.getLogger().i("MonitoringStats", "Broadcast Stats", formatDate(date));
            // This only logs the encoded message. Base64 flag 0 is DEFAULT, which adds line
            // breaks.
            M2SdkLogger.getLogger().d("MonitoringStats","Stats", Base64.encodeToString(ApiRequestMessage.ADAPTER.encode(message),0));
        }
    }

    public void broadcastHourlyStats(Date date) {
        ApiRequestMessage message = buildHourlyMessage(date);

        if (message != null) {
            M2SdkLogger.getLogger().i("MonitoringStats", "Broadcast Stats", formatDate(date));
            M2SdkLogger.getLogger().d("MonitoringStats","Hourly Stats", Base64.encodeToString(ApiRequestMessage.ADAPTER.encode(message),0));
        }
    }

    ApiRequestMessage buildDailyMessage(String k) {
        // This guards against re-entry and returns null while a build is in progress. Callers must
        // handle null.
        if (building) {
            return null;
        }

        // Get a time before build
        SystemClock.elapsedRealtime();

        building = true;
        try {

        // An empty key means the current day.
        if (k.equalsIgnoreCase("")) {
            k = lastKnownKey;
        }

        Calendar calendar = Calendar.getInstance();
        // Message creation time should be when this message started
        long messageCreateTime = calendar.getTimeInMillis();

        SdkController controller = null;
        try {
            controller = SdkController.getInstance(context);
        } catch (Exception e) {
            logger.e("MonitoringStats", "Error creating controller", e);
            AnalyticsCrashReporter.getInstance().recordException(e, null);
        }

        M2SDKModel model = M2SDKModel.getInstance();

        ApiRequestMessage.Builder builder = HttpConnectionUtils.createRequestBuilder(context);
        builder.device_id(model.getDeviceId())
                .persistent_mode(M2Sdk.isPersistentMonitoringMode())
                .android_version(Build.VERSION.SDK_INT)
                .message_create_time(calendar.getTimeInMillis());

        MonitoringStatsMessage.Builder statsBuilder = new MonitoringStatsMessage.Builder();

        // Status index
        statsBuilder.status_index = preferences.getInt("STATUS_INDEX", 0);

        // Increment a new Status Index
        incrementStatusIndex();

        // Permissions
        if(SdkController.canCollectData(context)) {
            statsBuilder.permissions_accepted = 1;
        } else {
            statsBuilder.permissions_accepted = 0;
        }

        statsBuilder.individual_permissions_accepted = PermissionChecker.getPermissionMask(context);

        // Let's get the start time of the day we are reporting
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        long startDateTime = cal.getTimeInMillis();

        // We store these as absolute times
        long currentSystemUpTime = SystemClock.uptimeMillis();
        long currentSystemElapsedRealtime = SystemClock.elapsedRealtime();

        statsBuilder.system_clock_up_time = currentSystemUpTime;

        // Now we want to know how much time elapses since this part of the day is taking place
        // We are going to assume that the delta between System Clock reading and user set time
        // don't change significantly throughout the day.  This may not be true if user is moving
        // the system clock back and forth.
        long diffCurrentTimeAndMonitoringStartTimeDay = (messageCreateTime - startDateTime);

        // Now, let's assume that during this day, the SystemClock was started and restarted at
        // some point, probably in the middle of the night. At the end of the day, the
        // currentSystemElapsedRealtime cannot be less than the diffCurrentTimeAndMonitoringStartTimeDay
        // If it is, we will no longer report it.
        // This would indicate a reboot
        long relativeElapsedDaySystemClockUptime = currentSystemElapsedRealtime - diffCurrentTimeAndMonitoringStartTimeDay;

        // If it is less than 0, we will not store it, otherwise we will store it. Note that a
        // value of 0 indicates that system was started at the beginning of the day
        if (relativeElapsedDaySystemClockUptime > 0) {
            statsBuilder.system_clock_elapsed_time = relativeElapsedDaySystemClockUptime;
        }

        if (MonitorService.isRunning()) {
            statsBuilder.is_running = 1;
        } else {
            statsBuilder.is_running = 0;
        }

        // Storage is full 1 means true
        // Storage is full 0 means false
        if (controller != null) {
            if (controller.isStorageFull()) {
                statsBuilder.is_storage_full = 1;
            } else {
                statsBuilder.is_storage_full = 0;
            }
        } else {
            statsBuilder.is_storage_full = 0;
        }

        statsBuilder.database_size = AppSession.getInstance().getDatabaseSize();

        statsBuilder.app_memory = (long) getAppMemoryUsage();

        // Get the system memory
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memInfo);

                // Used memory is total minus available.
                statsBuilder.system_current_memory = memInfo.totalMem - memInfo.availMem;
                statsBuilder.system_available_memory = memInfo.availMem;
            }
        } catch (Exception e) {
            AnalyticsCrashReporter.getInstance().recordException(e, null);
        }

        // Get the internal storage
        File file = Environment.getDataDirectory();
        StatFs stat = new StatFs(file.getPath());
        long blockSize = stat.getBlockSizeLong();

        // Bytes are the block count times the block size.
        statsBuilder.system_available_internal_storage =
            stat.getAvailableBlocksLong() * blockSize;

        statsBuilder.system_total_internal_storage =
            stat.getBlockCountLong() * blockSize;


        List<ApplicationInfo> appInfos = context
                .getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        int count = 0;
        for (ApplicationInfo appInfo : appInfos) {
            // 10000 is Android's first application uid, so packages running under system uids are
            // not counted.
            if (appInfo.uid >= 10000) {
                count++;
            }
        }

        // Count of installed applications running under an app uid
        statsBuilder.count_installed_apps = count;

        // Long fields
        List<StatKey> keyList = Arrays.asList(longFieldKeys);

        // Each StatKey maps to a builder field by replacing ':' with '_'. For example,
        // "service:monitoring:upTime" becomes service_monitoring_upTime. Keys with no such field
        // are reported and skipped.
        for (StatKey t : StatKey.values()) {
            Field f;
            try {
                String fieldName = t.toString();
                fieldName = fieldName.replace(":", "_");
                f = MonitoringStatsMessage.Builder.class.getDeclaredField(fieldName);
                // If the key is in the keyList then retrieve the stat containing a long value,
                // otherwise retrieve a stat containing an int value
                if (keyList.contains(t)) {
                    // Keys in longFieldKeys are written with putLong by addTotal and must be read
                    // with getLong. Reading a key with the other type throws ClassCastException,
                    // which is caught below and leaves the field unset.
                    f.set(statsBuilder, preferences.getLong(k + t, 0));
                } else {
                    f.set(statsBuilder, preferences.getInt(k + t, 0));
                }
                // Some keys may not match any fields; those are recorded as exceptions.
            } catch (NoSuchFieldException | IllegalAccessException e) {
                AnalyticsCrashReporter.getInstance().recordException(e, null);
            } catch (ClassCastException e) {
                AnalyticsCrashReporter.getInstance().recordException(e, null);
            }
        }

        // This drops the trailing colon of the day key, so "yyyy-MM-dd:" becomes "yyyy-MM-dd". k
        // must not be empty here.
        statsBuilder.report_date = k.substring(0, k.length() - 1);

        builder.monitoring_stats = statsBuilder.build();
        ApiRequestMessage message = builder.build();

        return message;
        } finally {
            building = false;
        }
    }

    int getAppMemoryUsage() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            int pid = android.os.Process.myPid();
            android.os.Debug.MemoryInfo[] memInfo = am.getProcessMemoryInfo(new int[]{pid});

            if (memInfo.length == 1) {
                // Total PSS is in KB, so 150,000 KB becomes 153,600,000 bytes. The return is -1
                // when memory info is unavailable.
                return memInfo[0].getTotalPss() * 1024;
            }
        }

        return -1;
    }

    ApiRequestMessage buildHourlyMessage(Date date) {
        Calendar calendar = Calendar.getInstance();

        M2SDKModel model = M2SDKModel.getInstance();

        ApiRequestMessage.Builder builder = HttpConnectionUtils.createRequestBuilder(context);
        builder.device_id(model.getDeviceId())
                .persistent_mode(M2Sdk.isPersistentMonitoringMode())
                .android_version(Build.VERSION.SDK_INT)
                .message_create_time(calendar.getTimeInMillis());

        MonitoringStatsMessage.Builder statsBuilder = new MonitoringStatsMessage.Builder();

        // Let's get the start time of the day we are reporting
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        for (StatKey t : hourlyEventList) {
            Field f;
            try {
                String fieldName = t.toString();
                fieldName = fieldName.replace(":", "_");
                f = MonitoringStatsMessage.Builder.class.getDeclaredField(fieldName);
                // This reads the hourly counter for the day and hour of date.
                f.set(statsBuilder, getCount(t, date));

            } catch (Exception e) {
                AnalyticsCrashReporter.getInstance().recordException(e, null);
            }
        }

        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // The hourly report date includes the time of day.
        statsBuilder.report_date = simpleDateFormat.format(date);

        builder.monitoring_stats = statsBuilder.build();
        ApiRequestMessage message = builder.build();

        return message;
    }

    private ApiRequestMessage saveReportToFile(String inLastKnownKey, boolean test) {
       ApiRequestMessage message = buildDailyMessage(inLastKnownKey);

       if (message != null) {
           byte[] serialized = ApiRequestMessage.ADAPTER.encode(message);

           try {
               String testPostFix = "";
               if(test) {
                   testPostFix = "-TEST";
               }

               // The file name is the day key plus "MonitoringStats", with "-TEST" for test
               // builds. An existing file for that day is overwritten.
               FileOutputStream outputFile = context.openFileOutput(inLastKnownKey + "MonitoringStats" + testPostFix, Context.MODE_PRIVATE);
               BufferedOutputStream out = new BufferedOutputStream(outputFile);
               out.write(serialized);
               out.flush();
               out.close();
           } catch (Exception e) {
               logger.w("MonitoringStats", "Error writing Monitoring Stats report to file", e.getLocalizedMessage());
               AnalyticsCrashReporter.getInstance().recordException(e, null);
               // null means nothing was stored, either because a build was already in progress or
               // the write failed.
               message = null;
           }
       }

       return message;
    }

    private PendingIntent createAlarmIntent(Context context, int requestFlag, String action) {
        Intent intent = new Intent(context, M2SdkReceiver.class);
        intent.putExtra("ALARM_FLAG", requestFlag);
        intent.setAction(action);
        // PendingIntent matching ignores extras, so the request code and action decide identity.
        // Android 12 and later require a mutability flag.
        return PendingIntent.getBroadcast(context, requestFlag, intent, PendingIntent.FLAG_MUTABLE);
    }

    public void setMonitoringEnabled(boolean enable) {
        logger.v("MonitoringStats", "Set enable monitoring stats: " + enable);
        // This only gates new writes, alarm resets and background tasks.
        enabled = enable;
    }

    public void cancelAlarms() {
        logger.v("MonitoringStats", "Cancel monitoring stats alarms");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // These must be built exactly as in resetAlarms to match the scheduled intents.
        alarmManager.cancel(createAlarmIntent(context, 789452, "com.pelmelix.m2appinsight.sdk.action.ACTION_SUBMIT_MONITORING_STATS"));
        alarmManager.cancel(createAlarmIntent(context, 145638, "com.pelmelix.m2appinsight.sdk.action.ACTION_RECORD_DEVICE_UPTIME"));
    }

}
