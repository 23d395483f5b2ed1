/*
 * Central singleton that sets up and drives background mobile-signal and location monitoring, and
 * relays collected events to app callbacks. getInstance builds it once from the application
 * context, and the constructor runs setUpController, which loads settings and device info and
 * schedules the repeating transmission alarm; requireInstance and the static helpers then rely on
 * that stored context. Commands reach the monitoring service through an in-process Messenger pair
 * that bindToInitialSetupService creates, and ControllerHandler tears the pair down when the
 * service replies with 105 or 106. Flags and alarm times live in shared preferences, while cached
 * state such as free storage and Wi-Fi status sits on the shared model. Collectors call the notify
 * methods, which post each callback to the main thread for every listener registered through
 * addListener.
 */
package app.signal2;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.StatFs;
import android.os.SystemClock;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.AndroidRuntimeException;

import androidx.core.content.ContextCompat;

import com.pelmelix.sdk.interfaces.listener.DataCollectionListener;
import com.pelmelix.sdk.interfaces.listener.DeviceBatteryListener;
import com.pelmelix.sdk.interfaces.listener.InitialSetupListener;
import com.pelmelix.sdk.interfaces.listener.Listener;
import com.pelmelix.sdk.interfaces.listener.LocationCollectionListener;
import com.pelmelix.sdk.interfaces.listener.M2SDKLifeCycleListener;
import com.pelmelix.sdk.interfaces.listener.NetworkInfoListener;
import com.pelmelix.sdk.interfaces.listener.NoSignalCollectionListener;
import com.pelmelix.sdk.model.M2SDKModel;
import com.pelmelix.sdk.receiver.M2SdkReceiver;
import com.pelmelix.sdk.utility.AnalyticsCrashReporter;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.utility.MonitoringStats;
import com.pelmelix.sdk.utility.PermissionChecker;
import com.pelmelix.sdk.vo.DataCollectionInfo;
import com.pelmelix.sdk.vo.DeviceBatteryInfo;
import com.pelmelix.sdk.vo.DeviceInfo;
import com.pelmelix.sdk.vo.InitialSetupNotification;
import com.pelmelix.sdk.vo.M2SdkLifeCycleInfo;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;
import com.pelmelix.sdk.vo.LocationFix;

import app.stats.db.AppSession;
import app.monitor.LocationHelper;
import app.monitor.MonitorService;
import app.monitor.NetworkMonitor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import sdk.network.ApiClient;
import sdk.network.ReportScheduler;

public class SdkController implements NetworkInfoListener {
    private static M2SdkLogger logger = M2SdkLogger.getLogger();
    /**
     * Always holds an application context, never an Activity, because it lives in a static field
     * for the whole process; most static preference helpers read it without a null check, so
     * getInstance or setAppContext must run first.
     */
    private static Context appContext;
    /**
     * Singleton slot filled by getInstance; the constructor refuses to run while it is set, and
     * clearInstance empties it so a new controller can be built.
     */
    static SdkController instance;

    private M2SDKModel model;

    private MonitoringStats monitoringStats;

    /**
     * This side's reply messenger, backed by ControllerHandler; it is registered with the service
     * as the client and attached as replyTo on every outgoing message.
     */
    private Messenger serviceMessenger;

    /**
     * Each listener list starts null and is created on the first matching addListener;
     * copy-on-write lists let the notify methods iterate while other threads add or remove
     * listeners.
     */
    private CopyOnWriteArrayList<DeviceBatteryListener> batteryListeners;

    private CopyOnWriteArrayList<M2SDKLifeCycleListener> lifeCycleListeners;

    private CopyOnWriteArrayList<InitialSetupListener> initialSetupListeners;

    private CopyOnWriteArrayList<NetworkInfoListener> networkListeners;

    private CopyOnWriteArrayList<LocationCollectionListener> locationListeners;

    private CopyOnWriteArrayList<NoSignalCollectionListener> noSignalListeners;

    private CopyOnWriteArrayList<DataCollectionListener> dataCollectionListeners;

    /**
     * Set only after setUpController finds device info and schedules the transmission alarm; while
     * false, setUpController repeats the full setup on each call.
     */
    private boolean controllerSetUp = false;

    /**
     * Messenger wrapping the service's handler; it is non-null only while bound is true, and
     * sendMessageToService sends nothing without it.
     */
    private Messenger boundMessenger = null;

    boolean bound = false;

    /**
     * Filled by setUpController; saveDeviceGuid does nothing while it is null.
     */
    AppSession database;

    /**
     * On API 21 and 22 permissions are granted at install time, so it returns true without
     * checking; from API 23 on it needs both fine location and phone state, and both checks always
     * run because their results are stored before being combined.
     */
    public static boolean canCollectData(Context context) {
        if (Build.VERSION.SDK_INT == 21 || Build.VERSION.SDK_INT == 22) {
            return true;
        }
        boolean fineLocationGranted = PermissionChecker.refreshFineLocation(context);
        boolean phoneStateGranted = PermissionChecker.refreshPhoneState(context);
        return fineLocationGranted && phoneStateGranted;
    }

    /**
     * Returns null rather than an empty array when the manager is null, phone-state permission is
     * missing, the API level is below 22 where getActiveSubscriptionInfoList does not exist, the
     * list is null or empty, or copying it hits a ConcurrentModificationException.
     */
    public static SubscriptionInfo[] getActiveSubscriptions(Context context, SubscriptionManager subscriptionManager) {
        SubscriptionInfo[] subscriptionInfos = null;
        if (subscriptionManager != null) {
            if (ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == 0 && Build.VERSION.SDK_INT >= 22) {
                List<SubscriptionInfo> activeSubscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                if (activeSubscriptionInfoList != null && activeSubscriptionInfoList.size() > 0) {
                    try {
                        subscriptionInfos = (SubscriptionInfo[]) activeSubscriptionInfoList.toArray(new SubscriptionInfo[activeSubscriptionInfoList.size()]);
                    } catch (ConcurrentModificationException e) {
                        e.printStackTrace();
                        AnalyticsCrashReporter.getInstance().recordException(e, null);
                    }
                }
            }
        }
        return subscriptionInfos;
    }

    /**
     * A second construction while instance is set throws; the new controller is not stored here,
     * so the caller must assign instance. Setup runs inside the constructor, so preferences and
     * the database are read on the constructing thread.
     */
    public SdkController(Context context) throws Exception {
        if (instance != null) {
            throw new Exception("Only one instance of M2SDKController is allowed.");
        }
        appContext = context.getApplicationContext();
        this.model = M2SDKModel.getInstance();
        this.monitoringStats = MonitoringStats.getInstance(context);
        setUpController();
    }

    /**
     * Deregisters the reply messenger from the service and clears the binding, so later
     * sendCommand calls are dropped until bindToInitialSetupService runs again.
     */
    private void unbindMessenger() {
        if (this.bound) {
            MonitorService.unregisterClient(this.serviceMessenger);
            this.boundMessenger = null;
            this.bound = false;
        }
    }

    /**
     * Scans every running service for the monitoring service's class name; startDataCollection
     * logs the result.
     */
    private boolean isMonitoringServiceRunning() {
        for (ActivityManager.RunningServiceInfo runningServiceInfo : ((ActivityManager) getAppContext().getSystemService("activity")).getRunningServices(Integer.MAX_VALUE)) {
            if (MonitorService.class.getName().equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Schedules a repeating broadcast of the transmit action to the SDK receiver. The intent and
     * request code 0 stay the same on every call, so each call replaces the alarm set by the
     * previous one rather than adding another.
     */
    private void setTransmissionAlarm(long triggerAt, long interval) {
        Intent intent = new Intent(appContext, M2SdkReceiver.class);
        intent.setAction("com.pelmelix.m2appinsight.sdk.action.TRANSMIT_DATA");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, 167772160);
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService("alarm");
        try {
            logger.v("M2SDKController", "Set Data Transmission Alarm", new Date(triggerAt).toString() + " delay: " + interval);
        } catch (AssertionError e) {
            AnalyticsCrashReporter.getInstance().recordException(null, "AssertionError");
        }
        // Type 0 is RTC_WAKEUP, so triggerAt is a System.currentTimeMillis time and the device
        // wakes for it; interval repeats from that first trigger.
        alarmManager.setRepeating(0, triggerAt, interval, pendingIntent);
    }

    /**
     * Uses the no-argument Handler constructor, so replies arrive on the Looper of the thread that
     * created it and that thread must have a Looper.
     */
    class ControllerHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            // The service reports 105 and 106 when it is done with the client
            switch (message.what) {
                case 105:
                    SdkController.this.unbindMessenger();
                    return;
                case 106:
                    SdkController.this.unbindMessenger();
                    return;
                // Codes other than 105 and 106 go to the base Handler, which does nothing with
                // them.
                default:
                    super.handleMessage(message);
                    return;
            }
        }
    }

    /**
     * Lazily builds the singleton from the application context; if construction throws, the error
     * is reported and null is returned, and the next call tries again. Once built, later calls
     * ignore the context argument and return the existing controller.
     */
    public static synchronized SdkController getInstance(Context context) {
        SdkController sdkController;
        synchronized (SdkController.class) {
            if (instance == null) {
                try {
                    logger.d("M2SDKController", "Instance is null call constructor with context - " + context);
                    // The constructor also stores appContext, so the static helpers work after
                    // this call succeeds.
                    instance = new SdkController(context.getApplicationContext());
                    logger.d("M2SDKController", "Instance set - " + instance);
                } catch (Exception e) {
                    e.printStackTrace();
                    AnalyticsCrashReporter.getInstance().recordException(e, null);
                }
            }
            sdkController = instance;
        }
        return sdkController;
    }

    /**
     * Writes to the same preference file as the opt-out and monitoring flags; appContext must
     * already be set.
     */
    public static void setGooglePlayServicesLibIncluded(boolean value) {
        SharedPreferences.Editor edit = appContext.getSharedPreferences("EulaSettings", 0).edit();
        edit.putBoolean("isGooglePlayServicesLibIncluded", value);
        edit.apply();
    }

    /**
     * Falls back to the stored application context, so it only works after getInstance or
     * setAppContext has run at least once, and it can still return null if construction fails.
     */
    public static synchronized SdkController requireInstance() throws Exception {
        SdkController sdkController;
        synchronized (SdkController.class) {
            if (instance == null) {
                logger.d("M2SDKController", "Instance is null call getInstance with context");
                if (appContext == null) {
                    throw new Exception("An instance of M2SDKController must be created with a Context.  Please use getInstance( Context context ) first.");
                }
                // getInstance builds the controller from the stored context and keeps it in
                // instance.
                sdkController = getInstance(appContext);
            } else {
                sdkController = instance;
            }
        }
        return sdkController;
    }

    static Context getContext() {
        return appContext;
    }

    /**
     * A different file from the one holding opt-out and alarm values; sync, resync, submit and
     * error-reporting values live here.
     */
    public SharedPreferences getPreferences() {
        return appContext.getSharedPreferences("com.pelmelix.m2appinsight.sdk.preferences", 0);
    }

    /**
     * Stores the application context of the argument, not the argument itself, so passing an
     * Activity does not keep it alive.
     */
    public static Context setAppContext(Context val) {
        logger.d("M2SDKController", "Set App Context: " + val.getApplicationContext());
        appContext = val.getApplicationContext();
        return appContext;
    }

    /**
     * Returns the cached free space in MB and rescans when the cache is zero or less or older than
     * 14400000 ms, four hours of elapsed realtime. The timestamp is set before the scan, so a
     * failed scan is not retried for four hours unless the cached value is zero or less.
     */
    public long getFreeStorageSpace() {
        if (this.model.freeStorageSpace <= 0 || SystemClock.elapsedRealtime() - this.model.timeOfLastStorageCheck > 14400000) {
            this.model.timeOfLastStorageCheck = SystemClock.elapsedRealtime();
            updateStorageStats();
        }
        return this.model.freeStorageSpace;
    }

    /**
     * Defaults to true when the key was never written, so collection counts as opted out until
     * setOptOutDataCollection(false) runs; with no context set it returns false.
     */
    public static boolean isDataCollectionOptedOut() {
        logger.d("M2SDKController", "Get opt out data collection");
        if (appContext != null) {
            return appContext.getSharedPreferences("EulaSettings", 0).getBoolean("optOutDataCollection", true);
        }
        return false;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public boolean isControllerSetUp() {
        return this.controllerSetUp;
    }

    /**
     * Free space is in MB from updateStorageStats, so this is true below 5 MB: 4 MB free blocks a
     * fresh start in startDataCollection while 5 MB does not. A scan that found no matching mounts
     * leaves free space at 0, which also counts as full.
     */
    public boolean isStorageFull() {
        return getFreeStorageSpace() < 5;
    }

    public boolean hasInsufficientStorage() {
        return isStorageFull();
    }

    /**
     * Only empties the static slot; alarms, service registration and listeners held by this
     * controller stay in place.
     */
    public void clearInstance() {
        instance = null;
    }

    /**
     * Network type 1 is TYPE_WIFI; without a connectivity manager or the network-state permission
     * the answer is false rather than an error.
     */
    public boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        NetworkInfo networkInfo = null;
        if (connectivityManager != null && PermissionChecker.isNetworkStateGranted(context)) {
            networkInfo = connectivityManager.getNetworkInfo(1);
        }
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Returns 0 when no sync date has been stored.
     */
    public Long getLastSyncDate() {
        return Long.valueOf(getPreferences().getLong("last_sync_date", 0));
    }

    /**
     * The preference file name must match the one isInitialSetupComplete reads.
     */
    public void setInitialSetupComplete(boolean complete) {
        SharedPreferences.Editor edit = appContext.getSharedPreferences("InitialScoreing", 0).edit();
        edit.putBoolean("InitialSetupServiceComplete", complete);
        edit.apply();
    }

    /**
     * Binding must come first, because sendMessageToService drops the command when no service
     * messenger is bound.
     */
    public void startInitialSetup(Context context) {
        this.monitoringStats.recordCount(MonitoringStats.StatKey.INITIAL_SETUP_START);
        bindToInitialSetupService(context);
        sendCommand(103);
    }

    /**
     * Registers the reply messenger with the service's static client registry and wraps the
     * returned handler in a Messenger, so messages are delivered in-process instead of through a
     * bound Android service. The bound flag stops a second call from registering twice; the cast
     * requires registerClient to return the service's IncomingHandler.
     */
    private void bindToInitialSetupService(Context context) {
        if (!this.bound) {
            logger.v("M2SDKController", "Bind to Initial Setup Service");
            if (this.serviceMessenger == null) {
                this.serviceMessenger = new Messenger(new ControllerHandler());
            }
            MonitorService.IncomingHandler serviceHandler = (MonitorService.IncomingHandler) MonitorService.registerClient(this.serviceMessenger);
            serviceHandler.setContext(context.getApplicationContext());
            this.boundMessenger = new Messenger(serviceHandler);
            this.bound = true;
        }
    }

    /**
     * Loads settings, takes device info from the database and forces the transmission alarm. If
     * device info is missing it returns false with controllerSetUp still false, so a later call
     * starts over; after success a repeated call returns true without redoing work, though it
     * still counts a SETUP_CONTROLLER stat.
     */
    public boolean setUpController() {
        this.monitoringStats.recordCount(MonitoringStats.StatKey.SETUP_CONTROLLER);
        logger.i("M2SDKController", "Setting up SDK Controller - " + this);
        if (this.controllerSetUp) {
            logger.i("M2SDKController", "Controller set up failed because it should be already set up");
            return true;
        }
        this.model.sdkSettings.load(appContext);
        AppSession session = this.database = AppSession.getInstance();
        this.model.device = session.getDeviceInfo();
        if (this.model.device == null) {
            logger.i("M2SDKController", "Controller set up failed because sdk model device is null");
            return false;
        }
        // Seeds the cached Wi-Fi state that scheduleTransmissionAlarm compares against to decide
        // whether to reschedule.
        this.model.isWifiConnected = isWifiConnected(appContext);
        // Forced so the alarm is set even though the Wi-Fi state now matches the value just
        // cached.
        scheduleTransmissionAlarm(true);
        this.controllerSetUp = true;
        this.monitoringStats.recordCount(MonitoringStats.StatKey.CONTROLLER_SETUP);
        logger.d("M2SDKController", "Finished Setting up SDK Controller - " + this);
        return true;
    }

    /**
     * Copies the database file into the directory and returns the new path. Every character of the
     * device type outside letters, digits, dash and underscore becomes an underscore, so a type
     * such as Pixel 7 Pro appears as Pixel_7_Pro in the file name.
     */
    public String exportDatabase(String directory) throws IOException {
        AppSession session = AppSession.getInstance();
        InputStream fileInputStream = new FileInputStream(session.getDatabaseFilePath());
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.update(appContext);
        String exportPath = directory + "/M2AppMonitorDB_" + deviceInfo.getDeviceType().replaceAll("[^a-zA-Z0-9-_]", "_") + "_" + this.model.getDeviceId() + "_" + session.getExportTag() + "_8.2.1.18.sqlite";
        OutputStream fileOutputStream = new FileOutputStream(exportPath);
        logger.i("M2SDKController", "COPY DATABASE", "FROM: " + session.getDatabaseFilePath() + "\nTO: " + exportPath);
        byte[] buffer = new byte[1024];
        // Copies in 1 KB chunks; read returns -1 at end of file, and any count of zero or less
        // ends the loop and closes both streams.
        while (true) {
            int read = fileInputStream.read(buffer);
            if (read > 0) {
                fileOutputStream.write(buffer, 0, read);
            } else {
                fileInputStream.close();
                fileOutputStream.close();
                return exportPath;
            }
        }
    }

    /**
     * Runs the network call on its own named thread so the caller, often the main thread, is not
     * blocked; no result comes back to the caller.
     */
    public void verifyApiKey() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ApiClient.getInstance().verifyApiKey(SdkController.getContext());
            }
        });
        thread.setName("VerifyApiKey");
        thread.start();
    }

    public void setOptOutDataCollection(boolean value) {
        logger.d("M2SDKController", "Set opt out data collection: " + value);
        SharedPreferences.Editor edit = appContext.getSharedPreferences("EulaSettings", 0).edit();
        edit.putBoolean("optOutDataCollection", value);
        edit.apply();
    }

    /**
     * Updates the model field and the preference together; the current time is stored only when
     * submission is turned on, so turning it off keeps the last enable time.
     */
    public void setSubmitData(boolean submitData) {
        this.model.submitData = submitData;
        logger.i("M2SDKController", "SetSubmitData", submitData + " - " + System.currentTimeMillis());
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putBoolean("submit_data", submitData);
        if (submitData) {
            edit.putLong("earleiest_data_submit_date", System.currentTimeMillis());
        }
        edit.apply();
    }

    /**
     * Reads the preference rather than the model field and defaults to true when never set.
     */
    public boolean isSubmitData() {
        return getPreferences().getBoolean("submit_data", true);
    }

    public Long getResyncDate() {
        return Long.valueOf(getPreferences().getLong("resync_date", 0));
    }

    /**
     * The lifecycle state and the daily alarm are set before any check, so both happen even when
     * collection does not start. Exactly one branch runs: settings disable the service, the
     * service is already running, storage is full, or everything is started.
     */
    public void startDataCollection(Context context) {
        M2SDKModel.getInstance().setCurrentState(M2SdkLifeCycleInfo.STATE_START_MONITORING);
        logger.v("M2SDKController", "startDataCollection");
        scheduleDailyAlarm();
        this.monitoringStats.recordCount(MonitoringStats.StatKey.START_MONITORING);
        if (!this.model.sdkSettings.runMonitoringService) {
            logger.i("M2SDKController", "Start Monitoring Failed", "runMonitoringService is true");
        } else if (MonitorService.isRunning()) {
            if (!this.model.isMonitoring()) {
                this.model.setMonitoring(true);
            }
            LocationHelper.startLocationUpdatesAsync(appContext);
            logger.i("M2SDKController", "Start Monitoring Failed", "M2SdkService is already running");
        } else if (isStorageFull()) {
            this.monitoringStats.recordCount(MonitoringStats.StatKey.START_MONITORING_STORAGE_FULL);
            logger.i("M2SDKController", "Start Monitoring Failed", "Storage is Full");
        } else {
            logger.v("M2SDKController", "start monitoring " + isMonitoringServiceRunning());
            this.monitoringStats.recordCount(MonitoringStats.StatKey.START_MONITORING_START_SERVICE);
            MonitorService.startDataCollection(context);
            NetworkMonitor.startCollection(appContext);
            LocationHelper.startLocationUpdatesAsync(appContext);
            this.model.setMonitoring(true);
            logger.i("M2SDKController", "Start Monitoring Success", "M2SdkService startDataCollection finished.");
        }
    }

    /**
     * Network and location collection are stopped every time, the service only if it reports
     * running, and the model's monitoring flag is cleared last.
     */
    public void stopMonitoring() {
        if (this.monitoringStats != null) {
            this.monitoringStats.recordCount(MonitoringStats.StatKey.STOP_MONITORING);
        }
        NetworkMonitor.stopCollection(appContext);
        LocationHelper.stopLocationUpdates(appContext);
        if (MonitorService.isRunning()) {
            MonitorService.stopDataCollection(appContext);
        }
        logger.v("M2SDKController", "stop monitoring");
        this.model.setMonitoring(false);
    }

    /**
     * Sends a bare command code with no payload; it is dropped when not bound.
     */
    public void sendCommand(int what) {
        sendMessageToService(what, null);
    }

    /**
     * A listener implementing several interfaces is added to every matching list; the contains
     * check keeps the same listener from appearing twice in one list, so repeated calls have no
     * effect.
     */
    public void addListener(Listener listener) {
        if (listener instanceof InitialSetupListener) {
            if (this.initialSetupListeners == null) {
                this.initialSetupListeners = new CopyOnWriteArrayList<>();
            }
            if (!this.initialSetupListeners.contains(listener)) {
                this.initialSetupListeners.add((InitialSetupListener) listener);
            }
        }
        if (listener instanceof M2SDKLifeCycleListener) {
            if (this.lifeCycleListeners == null) {
                this.lifeCycleListeners = new CopyOnWriteArrayList<>();
            }
            if (!this.lifeCycleListeners.contains(listener)) {
                this.lifeCycleListeners.add((M2SDKLifeCycleListener) listener);
            }
        }
        if (listener instanceof DataCollectionListener) {
            if (this.dataCollectionListeners == null) {
                this.dataCollectionListeners = new CopyOnWriteArrayList<>();
            }
            if (!this.dataCollectionListeners.contains(listener)) {
                this.dataCollectionListeners.add((DataCollectionListener) listener);
            }
        }
        if (listener instanceof DeviceBatteryListener) {
            if (this.batteryListeners == null) {
                this.batteryListeners = new CopyOnWriteArrayList<>();
            }
            if (!this.batteryListeners.contains(listener)) {
                this.batteryListeners.add((DeviceBatteryListener) listener);
            }
        }
        if (listener instanceof NetworkInfoListener) {
            if (this.networkListeners == null) {
                this.networkListeners = new CopyOnWriteArrayList<>();
            }
            if (!this.networkListeners.contains(listener)) {
                this.networkListeners.add((NetworkInfoListener) listener);
            }
        }
        if (listener instanceof LocationCollectionListener) {
            if (this.locationListeners == null) {
                this.locationListeners = new CopyOnWriteArrayList<>();
            }
            if (!this.locationListeners.contains(listener)) {
                this.locationListeners.add((LocationCollectionListener) listener);
            }
        }
        if (listener instanceof NoSignalCollectionListener) {
            if (this.noSignalListeners == null) {
                this.noSignalListeners = new CopyOnWriteArrayList<>();
            }
            if (!this.noSignalListeners.contains(listener)) {
                this.noSignalListeners.add((NoSignalCollectionListener) listener);
            }
        }
    }

    /**
     * Removes the listener from every list whose interface it implements; lists never created are
     * skipped, and a listener that is not present is ignored.
     */
    public void removeListener(Listener listener) {
        if (this.initialSetupListeners != null && (listener instanceof InitialSetupListener)) {
            this.initialSetupListeners.remove(listener);
        }
        if (this.lifeCycleListeners != null && (listener instanceof M2SDKLifeCycleListener)) {
            this.lifeCycleListeners.remove(listener);
        }
        if (this.dataCollectionListeners != null && (listener instanceof DataCollectionListener)) {
            this.dataCollectionListeners.remove(listener);
        }
        if (this.batteryListeners != null && (listener instanceof DeviceBatteryListener)) {
            this.batteryListeners.remove(listener);
        }
        if (this.networkListeners != null && (listener instanceof NetworkInfoListener)) {
            this.networkListeners.remove(listener);
        }
        if (this.locationListeners != null && (listener instanceof LocationCollectionListener)) {
            this.locationListeners.remove(listener);
        }
        if (this.noSignalListeners != null && (listener instanceof NoSignalCollectionListener)) {
            this.noSignalListeners.remove(listener);
        }
    }

    /**
     * Builds the message with obj as payload and replyTo set to this controller's handler, so the
     * service can answer with codes ControllerHandler handles. A RemoteException is logged and
     * reported, not thrown to the caller.
     */
    public void sendMessageToService(final int msg, Object obj) {
        logger.v("M2SDKController", "Send Message to Service: " + msg);
        if (this.bound && this.boundMessenger != null) {
            try {
                Message obtain = Message.obtain(null, msg, obj);
                if (this.serviceMessenger == null) {
                    this.serviceMessenger = new Messenger(new ControllerHandler());
                }
                obtain.replyTo = this.serviceMessenger;
                this.boundMessenger.send(obtain);
            } catch (RemoteException e) {
                e.printStackTrace();
                logger.e("M2SDKController", "Message error: ", e);
                AnalyticsCrashReporter.getInstance().recordException(e, null);
            }
        }
    }

    /**
     * The repeat interval depends on the connection: 10800000 ms (3 hours) on Wi-Fi, 43200000 ms
     * (12 hours) otherwise, and it reschedules only when the Wi-Fi state differs from the cached
     * one or force is set. The first trigger is last transmit time plus the interval, or one
     * minute from now if that moment has passed: last transmit at 09:00 on Wi-Fi fires at 12:00,
     * but at 13:00 it fires at 13:01.
     */
    public void scheduleTransmissionAlarm(boolean force) {
        logger.i("M2SDKController", "Setting up Data Transmission Alarm");
        boolean isWifiConnected = isWifiConnected(appContext);
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("EulaSettings", 0);
        Long lastTransmitTime = Long.valueOf(sharedPreferences.getLong("LastTransmitTime", 0));
        // With no recorded transmission, now is stored as the starting point, so the first
        // transmission waits a full interval.
        if (lastTransmitTime.longValue() == 0) {
            lastTransmitTime = Long.valueOf(System.currentTimeMillis());
            sharedPreferences.edit().putLong("LastTransmitTime", lastTransmitTime.longValue()).apply();
        }
        Long delay = Long.valueOf(isWifiConnected ? 10800000 : 43200000);
        logger.i("M2SDKController", "Transmission time delay", "" + delay);
        // Caching the new state here means a later non-forced call only reschedules after the next
        // Wi-Fi change.
        if (this.model.isWifiConnected != isWifiConnected || force) {
            this.model.isWifiConnected = isWifiConnected;
            long triggerAt = lastTransmitTime.longValue() + delay.longValue();
            if (lastTransmitTime.longValue() + delay.longValue() <= System.currentTimeMillis()) {
                triggerAt = System.currentTimeMillis() + 60000;
            }
            setTransmissionAlarm(triggerAt, delay.longValue());
            // The 12-hour pattern with AM/PM is used only for the log line.
            DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a", Locale.US);
            logger.v("M2SDKController", "Update Data Transmit Time: Wifi - " + isWifiConnected + ", " + dateFormat.format(new Date(triggerAt)) + ", " + delay);
        }
    }

    // Sums total and free space in MB of the /data and sdcard mounts listed in /proc/mounts
    public void updateStorageStats() {
        ArrayList<String> mountPoints = new ArrayList<>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/mounts"));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                // Mount lines list device, mount point, filesystem and options separated by
                // spaces, so parts[1] is the mount point: a line with /data as its second field is
                // kept, and /mnt/sdcard or /storage/sdcard1 also match, while /data/media does
                // not.
                String[] parts = line.split(" +");
                if (parts.length >= 3 && (parts[1].matches("/data/?") || parts[1].matches(".*/sdcard[a-zA-Z_0-9-]*/?"))) {
                    mountPoints.add(parts[1]);
                }
            }
            Iterator<String> it = mountPoints.iterator();
            long freeSpace = 0;
            long totalSpace = 0;
            while (it.hasNext()) {
                String dir = it.next();
                try {
                    StatFs statFs = new StatFs(dir);
                    // Bytes are block count times block size, divided by 1048576 to give MB:
                    // 262144 blocks of 4096 bytes make 1024 MB. Integer division drops any partial
                    // MB, and a mount point listed twice is counted twice.
                    long blockCountMb = (statFs.getBlockCountLong() * statFs.getBlockSizeLong()) / 1048576;
                    long availableMb = (statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong()) / 1048576;
                    logger.v("Low Storage", " ");
                    logger.v("Low Storage", "dir " + dir);
                    logger.v("Low Storage", "total " + blockCountMb);
                    logger.v("Low Storage", "free " + availableMb);
                    totalSpace += blockCountMb;
                    freeSpace += availableMb;
                } catch (IllegalArgumentException e) {
                    logger.e("M2SDKController", "Error Reading - " + dir);
                    AnalyticsCrashReporter.getInstance().recordException(e, null);
                }
            }
            // The model is written only after the whole file is read; if /proc/mounts cannot be
            // read, the previous values stay.
            this.model.totalStorageSpace = totalSpace;
            this.model.freeStorageSpace = freeSpace;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            AnalyticsCrashReporter.getInstance().recordException(e, null);
        } catch (IOException e) {
            e.printStackTrace();
            AnalyticsCrashReporter.getInstance().recordException(e, null);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    AnalyticsCrashReporter.getInstance().recordException(e, null);
                }
            }
        }
    }

    /**
     * Stores the date only when it lies in the future; past or current times are ignored, and a
     * null argument throws NullPointerException on unboxing.
     */
    public void setResyncDate(Long resyncDate) {
        if (resyncDate.longValue() > System.currentTimeMillis()) {
            SharedPreferences.Editor edit = getPreferences().edit();
            edit.putLong("resync_date", resyncDate.longValue());
            edit.apply();
        }
    }

    /**
     * Defaults to false until setInitialSetupComplete(true) has run.
     */
    public boolean isInitialSetupComplete() {
        return appContext.getSharedPreferences("InitialScoreing", 0).getBoolean("InitialSetupServiceComplete", false);
    }

    public void setMonitoringAutomatic(boolean value) {
        SharedPreferences.Editor edit = appContext.getSharedPreferences("EulaSettings", 0).edit();
        edit.putBoolean("isMonitoringAutomatic", value);
        edit.apply();
    }

    /**
     * Defaults to true when never set.
     */
    public boolean isMonitoringAutomatic() {
        return appContext.getSharedPreferences("EulaSettings", 0).getBoolean("isMonitoringAutomatic", true);
    }

    public void setBatteryAlertTime(long time) {
        SharedPreferences.Editor edit = appContext.getSharedPreferences("EulaSettings", 0).edit();
        edit.putLong("BatteryAlertTime", time);
        edit.apply();
    }

    /**
     * Sets a repeating wakeup broadcast whose first run is tomorrow at 23:00 plus a random 0 to 49
     * minutes, then every 28800000 ms (8 hours). Cancelling the matching intent first makes each
     * call replace the alarm rather than add one. Because the calendar is moved a day ahead, the
     * target normally lies in the future and the trigger works out to the target itself: now plus
     * target minus now.
     */
    public void scheduleDailyAlarm() {
        long currentTimeMillis = System.currentTimeMillis();
        int minute = new Random().nextInt(50);
        Calendar calendar = Calendar.getInstance();
        // Calendar field 5 is DATE, and fields 1 and 2 are YEAR and MONTH; set zeroes the seconds
        // but keeps the current milliseconds.
        calendar.add(5, 1);
        calendar.set(calendar.get(1), calendar.get(2), calendar.get(5), 23, minute, 0);
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService("alarm");
        PendingIntent transmitIntent = createTransmitIntent(appContext, 45861, "com.pelmelix.m2appinsight.sdk.action.ACTION_TRANSMISSION");
        alarmManager.cancel(transmitIntent);
        long timeInMillis = calendar.getTimeInMillis();
        alarmManager.setRepeating(0, currentTimeMillis + (timeInMillis < currentTimeMillis ? currentTimeMillis - timeInMillis + 86400000L : timeInMillis - currentTimeMillis), 28800000, transmitIntent);
    }

    /**
     * The request code serves both as the PendingIntent request code and as the ALARM_FLAG extra,
     * so different codes give distinct intents and the receiver can tell which alarm fired.
     */
    public PendingIntent createTransmitIntent(Context context, int requestCode, String action) {
        Intent intent = new Intent(context, M2SdkReceiver.class);
        intent.putExtra("ALARM_FLAG", requestCode);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, requestCode, intent, 33554432);
    }

    /**
     * Any failure while transmitting is caught and reported instead of reaching the caller.
     */
    public void sendPendingReports() {
        try {
            ReportScheduler.getInstance(getAppContext()).transmit();
        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsCrashReporter.getInstance().recordException(e, null);
        }
    }

    /**
     * Non-forced, so the alarm changes only if the Wi-Fi state moved since the last schedule.
     */
    public void resetTransmissionAlarm() {
        scheduleTransmissionAlarm(false);
    }

    /**
     * Off unless it has been explicitly enabled.
     */
    public boolean isErrorReportingEnabled() {
        return getPreferences().getBoolean("enable_error_reporting", false);
    }

    public void setErrorReportingEnabled(boolean value) {
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putBoolean("enable_error_reporting", value);
        edit.apply();
    }

    /**
     * Copies the text in column index 10 of the first device-info row into a separate preference
     * file under deviceGuid; nothing is written if the table is empty, the value is null or
     * setUpController has not set the database. The cursor is closed on success and on any
     * exception.
     */
    public void saveDeviceGuid() {
        Cursor cursor = null;
        try {
            if (this.database != null) {
                cursor = this.database.getReadableDatabase().rawQuery("SELECT * FROM deviceinfo_tbl", null);
                if (cursor.moveToFirst()) {
                    String string = cursor.getString(10);
                    logger.d("M2SDKController", "Save Device UUID = " + string);
                    if (string != null) {
                        SharedPreferences sharedPreferences = getAppContext().getSharedPreferences("com.pelmelix.m2appinsight.sdk.vo.deviceinfo", 0);
                        if (sharedPreferences != null) {
                            sharedPreferences.edit().putString("deviceGuid", string).apply();
                        }
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsCrashReporter.getInstance().recordException(e, null);
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
    }

    /**
     * Each listener gets its own Runnable posted to the main looper, so callbacks run on the UI
     * thread after this method returns, in listener order. The copy-on-write iterator walks a
     * snapshot, so a listener removed meanwhile still receives this round.
     */
    public void notifySignalStrengthChanged(final MobileNetworkSignalInfo info) {
        if (this.networkListeners != null && this.networkListeners.size() > 0) {
            Iterator it = this.networkListeners.iterator();
            while (it.hasNext()) {
                final NetworkInfoListener next = (NetworkInfoListener) it.next();
                Handler handler = new Handler(Looper.getMainLooper());
                Runnable task = new Runnable() {
                    public void run() {
                        next.signalStrengthChanged(info);
                    }
                };
                handler.post(task);
            }
        }
    }

    /**
     * Same main-thread posting as signal updates, for listeners registered for no-signal samples.
     */
    public void notifyNoSignalCollected(final MobileNetworkSignalInfo info) {
        if (this.noSignalListeners != null && this.noSignalListeners.size() > 0) {
            Iterator it = this.noSignalListeners.iterator();
            while (it.hasNext()) {
                final NoSignalCollectionListener next = (NoSignalCollectionListener) it.next();
                Handler handler = new Handler(Looper.getMainLooper());
                Runnable task = new Runnable() {
                    public void run() {
                        next.noSignalCollected(info);
                    }
                };
                handler.post(task);
            }
        }
    }

    /**
     * state is a bit mask, so one call can fire several callbacks in a fixed order: 1 started, 2
     * updated, 4 completed, 8 error. A state of 6, for example, calls updated and then completed.
     * Each callback has its own catch, so an AndroidRuntimeException in one does not skip the
     * later ones for that listener.
     */
    public void notifyInitialSetupChanged(final int state, final InitialSetupNotification item) {
        if (this.initialSetupListeners != null && this.initialSetupListeners.size() > 0) {
            Iterator it = this.initialSetupListeners.iterator();
            while (it.hasNext()) {
                final InitialSetupListener next = (InitialSetupListener) it.next();
                Handler handler = new Handler(Looper.getMainLooper());
                Runnable task = new Runnable() {
                    public void run() {
                        if ((state & 1) != 0) {
                            try {
                                next.onInitialSetupStarted(item);
                            } catch (AndroidRuntimeException e) {
                                e.printStackTrace();
                                AnalyticsCrashReporter.getInstance().recordException(e, null);
                            }
                        }
                        if ((state & 2) != 0) {
                            try {
                                next.onInitialSetupUpdated(item);
                            } catch (AndroidRuntimeException e2) {
                                e2.printStackTrace();
                                AnalyticsCrashReporter.getInstance().recordException(e2, null);
                            }
                        }
                        if ((state & 4) != 0) {
                            try {
                                next.onInitialSetupCompleted(item);
                            } catch (AndroidRuntimeException e3) {
                                e3.printStackTrace();
                                AnalyticsCrashReporter.getInstance().recordException(e3, null);
                            }
                        }
                        if ((state & 8) != 0) {
                            try {
                                next.onInitialSetupError(item);
                            } catch (AndroidRuntimeException e4) {
                                e4.printStackTrace();
                                AnalyticsCrashReporter.getInstance().recordException(e4, null);
                            }
                        }
                    }
                };
                handler.post(task);
            }
        }
    }

    /**
     * Only bits 2 and 4 are read: 2 passes item.data to onDataCollected and 4 calls onDataSaved,
     * while bit 1 has no effect here. item is dereferenced only when bit 2 is set, so it may be
     * null for a state of 4.
     */
    public void notifyDataCollectionChanged(final int state, final DataCollectionInfo item) {
        if (this.dataCollectionListeners != null && this.dataCollectionListeners.size() > 0) {
            Iterator it = this.dataCollectionListeners.iterator();
            while (it.hasNext()) {
                final DataCollectionListener next = (DataCollectionListener) it.next();
                Handler handler = new Handler(Looper.getMainLooper());
                Runnable task = new Runnable() {
                    public void run() {
                        if ((state & 2) != 0) {
                            next.onDataCollected(item.data);
                        }
                        if ((state & 4) != 0) {
                            next.onDataSaved();
                        }
                    }
                };
                handler.post(task);
            }
        }
    }

    /**
     * The controller is itself a network listener, so collectors can report to it and it forwards
     * each sample to every registered network listener.
     */
    @Override
    public void signalStrengthChanged(final MobileNetworkSignalInfo info) {
        logger.d("NetworkMonitoringController", "Controller signalStrengthChanged");
        notifySignalStrengthChanged(info);
    }

    /**
     * Bit 1 sends item.location to onLocationCollected and bit 2 sends item.fixType to
     * onLocationsSaved; a state of 3 runs both in that order.
     */
    public void notifyLocationChanged(final int state, final LocationFix item) {
        if (this.locationListeners != null && this.locationListeners.size() > 0) {
            Iterator it = this.locationListeners.iterator();
            while (it.hasNext()) {
                final LocationCollectionListener next = (LocationCollectionListener) it.next();
                Handler handler = new Handler(Looper.getMainLooper());
                Runnable task = new Runnable() {
                    public void run() {
                        if ((state & 1) != 0) {
                            next.onLocationCollected(item.location);
                        }
                        if ((state & 2) != 0) {
                            next.onLocationsSaved(item.fixType);
                        }
                    }
                };
                handler.post(task);
            }
        }
    }

    /**
     * Bits 1, 2 and 4 call the initialized, started and stopped callbacks without arguments; only
     * bit 8 passes item, so item may be null unless bit 8 is set.
     */
    public void notifyLifeCycleChanged(final int state, final M2SdkLifeCycleInfo item) {
        if (this.lifeCycleListeners != null && this.lifeCycleListeners.size() > 0) {
            Iterator it = this.lifeCycleListeners.iterator();
            while (it.hasNext()) {
                final M2SDKLifeCycleListener next = (M2SDKLifeCycleListener) it.next();
                Handler handler = new Handler(Looper.getMainLooper());
                Runnable task = new Runnable() {
                    public void run() {
                        if ((state & 1) != 0) {
                            next.onM2SdkInitialized();
                        }
                        if ((state & 2) != 0) {
                            next.onM2SdkStarted();
                        }
                        if ((state & 4) != 0) {
                            next.onM2SdkStopped();
                        }
                        if ((state & 8) != 0) {
                            next.onM2SdkStateChanged(item);
                        }
                    }
                };
                handler.post(task);
            }
        }
    }

    /**
     * Bits 1, 2 and 4 select the level, plugged-state and status callbacks, all given the same
     * item; a state of 5 calls the level and status callbacks.
     */
    public void notifyBatteryChanged(final int state, final DeviceBatteryInfo item) {
        if (this.batteryListeners != null && this.batteryListeners.size() > 0) {
            Iterator it = this.batteryListeners.iterator();
            while (it.hasNext()) {
                final DeviceBatteryListener next = (DeviceBatteryListener) it.next();
                Handler handler = new Handler(Looper.getMainLooper());
                Runnable task = new Runnable() {
                    public void run() {
                        if ((state & 1) != 0) {
                            next.onBatteryLevelChanged(item);
                        }
                        if ((state & 2) != 0) {
                            next.onBatteryPluggedStateChanged(item);
                        }
                        if ((state & 4) != 0) {
                            next.onBatteryStatusChanged(item);
                        }
                    }
                };
                handler.post(task);
            }
        }
    }
}
