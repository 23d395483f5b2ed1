/*
 * Static facade for reading the SDK's stored data and running network tests. The query methods
 * call the AppSession singleton and pass their arguments through; overloads without a subscriber
 * id pass null in its place. The test methods go through the NetworkDiagnosticManager and
 * NetworkDiagnosticTools singletons, bound to the application context held by SdkController.
 * runManualThroughputTest refuses to run without a location, stops any running test, saves a
 * signal snapshot and starts the test with it. printDebug only writes to the log: per-key
 * collection-cycle counts from preferences, listings of three local folders, and the number of
 * collected locations.
 */
package com.pelmelix.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Network;

import org.greenrobot.eventbus.EventBus;

import app.signal2.NetworkMonitor;
import app.signal2.SdkController;
import app.stats.db.AppSession;
import app.stats.db.CsvExporter;
import app.stats.db.LocationStore;

import com.pelmelix.sdk.events.TestBaseEvent;
import com.pelmelix.sdk.events.TestErrorEvent;
import com.pelmelix.sdk.model.M2SDKModel;
import com.pelmelix.sdk.utility.AnalyticsCrashReporter;
import com.pelmelix.sdk.utility.LocationCollector;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.utility.MonitoringStats;
import com.pelmelix.sdk.utility.NetworkDiagnosticManager;
import com.pelmelix.sdk.utility.NetworkDiagnosticTools;
import com.pelmelix.sdk.vo.DeviceBatteryInfo;
import com.pelmelix.sdk.vo.LocationEx;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;
import com.pelmelix.sdk.vo.NetworkDiagnosticTestConfig;
import com.pelmelix.sdk.vo.NetworkDiagnosticTestResults;
import com.pelmelix.sdk.vo.NoNetworkSignalInfo;
import com.pelmelix.sdk.vo.WifiScanRecord;

import com.pelmelix.sdk.vo.DeviceInfo;

import java.io.File;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Interface class to get the data from SDK
 */
public class M2SdkInterface {

    private static final String TAG = M2SdkInterface.class.getSimpleName();
    private static M2SdkLogger logger = M2SdkLogger.getLogger();

    /**
     * -------------------------------------------------
     * Public Methods
     * -------------------------------------------------
     */

    public static NetworkDiagnosticTestConfig getCurrentRunningTestConfiguration(Context context) {
        return NetworkDiagnosticManager.getInstance(context).getCurrentTestConfig();
    }

    public static ArrayList<LocationEx> getLocationLogs(Calendar startTime, Calendar endTime) {
        // A new LocationStore wraps the shared session on each call. Both bounds are turned into
        // epoch milliseconds, so a null Calendar throws NullPointerException before the query
        // runs.
        LocationStore locationStore = new LocationStore(AppSession.getInstance());
        return locationStore.getLocationsBetween(startTime.getTimeInMillis(), endTime.getTimeInMillis());
    }

    /**
     * Fetch entries from DB and return them as MobileNetworkSignalInfo objects.
     *
     * @param subscriberId  Subscriber Id.
     * @param lowerDateTime Entries added after this timeMillis.
     * @param upperDateTime Entries added before this timeMillis.
     *
     * @return the matching entries.
     */
    public static ArrayList<MobileNetworkSignalInfo> getMobileSignalEntries(int subscriberId, long lowerDateTime, long upperDateTime) {
        return AppSession.getInstance().getMobileSignalEntries(subscriberId, lowerDateTime, upperDateTime);
    }

    public static ArrayList<MobileNetworkSignalInfo> getMobileSignalInfoEntries(
            float top, float left, float bottom, float right, String unit, Integer rangeMin, Long lowerDateTime, Long upperDateTime) {
        // The subscriber is passed as null; the bounding box, unit, range and time bounds are
        // forwarded unchanged.
        return AppSession.getInstance().getMobileSignalInfoEntries(null, top, left, bottom, right, unit, rangeMin, lowerDateTime, upperDateTime);
    }

    public static List<NetworkDiagnosticTestResults> getNetworkDiagnosticTestResults(long startTime, long endTime, Integer networkType, Integer simSlot) {
        // The final argument of the session query is passed as null.
        return AppSession.getInstance().getNetworkDiagnosticTestResults(startTime, endTime, networkType, simSlot, null);
    }

    public static ArrayList<NoNetworkSignalInfo> getNoSignalEntries(int subscriberId, long lowerDateTime, long upperDateTime) {
        return AppSession.getInstance().getNoSignalEntries(subscriberId, lowerDateTime, upperDateTime);
    }

    /**
     * Returns false when the controller cannot be obtained, while M2Sdk.getSubmitData falls back
     * to true in the same case.
     */
    public static boolean isInitialSetupComplete() {
        try {
            SdkController sdkController = SdkController.requireInstance();
            return sdkController.isInitialSetupComplete();
        } catch (Exception e) {
            e.printStackTrace();

            AnalyticsCrashReporter.getInstance().recordException(e, null);
            return false;
        }
    }

    public static void printDebug() {
        SharedPreferences statsPrefs = SdkController.getAppContext().getSharedPreferences("MonitoringStats", Context.MODE_PRIVATE);
        String monReportKeysString = statsPrefs.getString("MONITORING_STATS_REPORT_KEYS", "");

        // The empty-string default stands for no stored keys, and then the loop is skipped.
        if (!monReportKeysString.equalsIgnoreCase("")) {
            // The report keys are stored as one space separated string
            ArrayList<String> monReportKeys = new ArrayList<>(Arrays.asList(monReportKeysString.split(" ")));

            // Log the data collection cycles stored for each report key
            for (int i = 0; i < monReportKeys.size(); i++) {
                String reportKey = monReportKeys.get(i);

                int intDefaultValue = 0;

                String dateForKey = reportKey;

                // The count for a report key K is stored under K with the text of
                // SERVICE_MONITORING_DATA_COLLECTION_CYCLES appended, and reads as 0 when absent.
                // Two spaces in a row in the stored string give an empty key, which reads just the
                // stat name.
                dateForKey = dateForKey + MonitoringStats.StatKey.SERVICE_MONITORING_DATA_COLLECTION_CYCLES;

                int statsFound = statsPrefs.getInt(dateForKey, intDefaultValue);

                logger.v(TAG, "Data Collection Cycles", "Key: " + reportKey + " - Cycles: " + statsFound);
            }
        }

        // Uses a 12-hour clock with an AM/PM marker in the US locale; the three listings below
        // share it.
        Format formatter = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a", Locale.US);

        File dir = SdkController.getAppContext().getFilesDir();
        // listFiles returns null when the folder is missing or cannot be read, which the null
        // check covers; the same holds for the two listings below.
        File[] subFiles = dir.listFiles();

        logger.v(TAG, "Local File", dir.getPath());

        if (subFiles != null) {
            for (File f : subFiles) {
                logger.v(TAG, "Local File", f.getName() + ", " + f.length() + ", " + formatter.format(f.lastModified()));
            }
        }


        //Debug db file
        File dbDir = new File(SdkController.getAppContext().getDataDir(), "databases");
        File[] dbSubFiles = dbDir.listFiles();

        logger.v(TAG, "Local File", dbDir.getPath());

        if (dbSubFiles != null) {
            for (File f : dbSubFiles) {
                logger.v(TAG, "Local File", f.getName() + ", " + f.length() + ", " + formatter.format(f.lastModified()));
            }
        }

        //Debug shared preference files
        File folderDir = new File(SdkController.getAppContext().getDataDir(), "shared_prefs");
        File[] subFilesFolder = folderDir.listFiles();

        logger.v(TAG, "Local File", folderDir.getPath());

        if (subFilesFolder != null) {
            for (File f : subFilesFolder) {
                logger.v(TAG, "Local File", f.getName() + ", " + f.length() + ", " + formatter.format(f.lastModified()));
            }
        }

        // Only the number of collected locations is logged, not the points.
        ArrayList<LocationEx> locations = LocationCollector.getInstance().getLocations();

        logger.v(TAG, "Location points", Integer.toString(locations.size()));
    }

    /**
     * Runs a manual speedtest.
     *
     * @param context          Context
     * @param testConfig       NDTTestConfiguration used to run the test
     * @param currentLocation  Current location that shows up as the location of the test
     * @param network          Current active network
     */
    public static long runManualThroughputTest(Context context, NetworkDiagnosticTestConfig testConfig, Location currentLocation, Network network) {
        NetworkDiagnosticTools ndt = NetworkDiagnosticTools.getInstance();

        // Without a location no test starts. A TestErrorEvent is posted on the default EventBus
        // and -1 is returned, so the failure reaches both event subscribers and the caller.
        if (currentLocation == null) {
            logger.d("Throughput", "Test location is null, do not run manual test");
            TestErrorEvent errorEvent = new TestErrorEvent(-1L, System.currentTimeMillis(), -1, 0,
                    "Location null", -1, -1, testConfig.getTrigger());
            EventBus.getDefault().post(errorEvent);
            return -1;
        }

        // Any test already running is force-stopped before the new one is prepared.
        if (ndt.isTestRunning()) {
            ndt.forceStopTest();
        }

        logger.d("Throughput", "Run manual test");
        NetworkMonitor interval = NetworkMonitor.getInstance(context);

        // Create the test config
        testConfig = new NetworkDiagnosticTestConfig(testConfig.testType, testConfig.maxDataSize, testConfig.LatencyAlgorithm, testConfig.bandwidthAlgorithm);

        // A signal snapshot for the default subscription and SIM slot is built and saved. The same
        // object is then handed to runTest as the preceding signal reading.
        MobileNetworkSignalInfo prevSignalInfo = interval.createSignalInfoForSubscriber(interval.getDefaultSubscriptionId(), interval.getDefaultSimSlot());
        interval.saveSignalInfoWithoutSubscriber(interval.getDefaultSubscriptionId(), prevSignalInfo, true);

        NetworkDiagnosticManager runTestIntent = NetworkDiagnosticManager.getInstance(context);
        // Returns runTest's result unchanged; -1 is produced above only for the missing-location
        // case.
        return runTestIntent.runTest(testConfig, prevSignalInfo, currentLocation, network);
    }

    public static NetworkDiagnosticTestResults getCurrentNDTTestObject() {
        // Depends on the context stored through SdkController.setAppContext, which
        // M2Sdk.initialize and M2Sdk.setControllerContext set.
        return NetworkDiagnosticManager.getInstance(SdkController.getAppContext()).getCurrentTestResults();
    }

    public static DeviceBatteryInfo getDeviceBatteryInfo() {
        // Returns the model's current field as it is, without a database read.
        return M2SDKModel.getInstance().deviceBatteryInfo;
    }

    public static DeviceInfo getDeviceInfo() {
        // Taken from the session, unlike M2Sdk.getUuid, which loads a new DeviceInfo from a
        // context.
        return AppSession.getInstance().getDeviceInfo();
    }

    /**
     * Fetch earliest run date of the SDK
     */
    public static long getEarliestRunDate() {
        AppSession session = AppSession.getInstance();
        return session.getEarliestRunDate();
    }

    /**
     * Returns a list of tables that can be exported.
     *
     * @return A List<String> of the table names.
     * @see CsvExporter#getTableNames()
     */
    public static List<String> getExportableTableNames() {
        return CsvExporter.getTableNames();
    }

    /**
     * Fetches the last Network Diagnostic test event
     *
     * @return        the last NDT event
     */
    public static TestBaseEvent getLastNDTEvent() {
        // Uses the same manager singleton and stored context as getCurrentNDTTestObject.
        return NetworkDiagnosticManager.getInstance(SdkController.getAppContext()).getLastEvent();
    }

    /**
     * Fetch the stored WiFi network info
     *
     * @return List of WiFi network records
     */
    public static List<WifiScanRecord> getWifiNetworkInfo() {
        // Passes null and false through as the session query's two arguments.
        return AppSession.getInstance().getWifiNetworkInfo(null, false);
    }

    /**
     * Updates the location of an ongoing test.
     *
     * @param startTime       start time timestamp of current NDT test
     * @param location        location object that will be updated
     */
    public static void updateNDTObjectLocation(long startTime, Location location) {
        // The start time passed in selects which test's location the manager updates.
        NetworkDiagnosticManager.getInstance(SdkController.getAppContext()).updateTestLocation(startTime, location);
    }

    public static NetworkDiagnosticTestResults getNetworkDiagnosticTestResults(long startTime) {
        // Returns the single result matching this start time; the overload above returns a list
        // for a time range.
        return AppSession.getInstance().getNetworkDiagnosticTestResult(startTime);
    }

    public static ArrayList<MobileNetworkSignalInfo> getMobileSignalEntries(long lowerDateTime, long upperDateTime) {
        // The subscriber is passed as null, like the other overloads without a subscriber id.
        return AppSession.getInstance().getMobileSignalEntries(null, lowerDateTime, upperDateTime);
    }

    public static ArrayList<MobileNetworkSignalInfo> getMobileSignalInfoEntries(int subscriberId,
                                                                                float top, float left, float bottom,
                                                                                float right, String unit, Integer rangeMin,
                                                                                Long lowerDateTime, Long upperDateTime) {
        // Same query as the overload without a subscriber id, but with the caller's subscriber id
        // passed through.
        return AppSession.getInstance().getMobileSignalInfoEntries(subscriberId, top, left, bottom, right, unit, rangeMin, lowerDateTime, upperDateTime);
    }

    public static ArrayList<NoNetworkSignalInfo> getNoSignalEntries(long lowerDateTime, long upperDateTime) {
        // The subscriber is passed as null here as well.
        return AppSession.getInstance().getNoSignalEntries(null, lowerDateTime, upperDateTime);
    }

    /**
     * Fetch the earliest run date
     *
     * @param isDiag        flag passed on to the database query
     *
     * @return the earliest run date
     */
    public static int checkEarliestRunDate(boolean isDiag) {
        AppSession session = AppSession.getInstance();
        // isDiag is forwarded unchanged and the session's int result is returned as it is.
        return session.checkEarliestRunDate(isDiag);
    }

    /**
     * Fetch the latest run date
     *
     * @param isDiag        flag passed on to the database query
     *
     * @return the latest run date
     */
    public static int checkLatestRunDate(boolean isDiag) {
        AppSession session = AppSession.getInstance();
        // Same pattern as checkEarliestRunDate, asking the session for the latest run date
        // instead.
        return session.checkLatestRunDate(isDiag);
    }

    public static File exportRawDataToZipFile(long startDate, long endDate, List<String> csvToExport) {
        // A new exporter is made on each call. csvToExport names the tables to write, and the
        // exporter's File is returned as it is.
        CsvExporter csvExporter = new CsvExporter();
        return csvExporter.exportAll(startDate, endDate, csvToExport);
    }
}
