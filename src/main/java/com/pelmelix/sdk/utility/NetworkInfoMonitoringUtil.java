/*
 * Runs network monitoring from one instance on a background HandlerThread. startMonitoring posts a
 * setup task to that thread, which registers a connectivity receiver that feeds the active network
 * type into NetworkDataUtility, attaches phone state listeners per subscription, registers an RSSI
 * receiver that records Wi-Fi samples, and schedules saveTrafficStats every minute. Listeners are
 * rebuilt only when the subscription ids, their count or the location and phone-state permission
 * grants differ from what the listeners recorded. stopMonitoring unregisters everything, saves
 * traffic stats a last time and quits the thread, so that a later startMonitoring can set
 * everything up again.
 */
package com.pelmelix.sdk.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import app.signal2.NetworkMonitor;
import app.signal2.SdkController;
import com.pelmelix.sdk.network.NetworkUtils;

import crash.CrashHandler;
import telephony.SubscriptionPhoneStateListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

public class NetworkInfoMonitoringUtil {

    private static NetworkInfoMonitoringUtil instance;

    NetworkMonitor networkInfoProvider;

    NetworkDataUtility networkDataUtility;

    /**
     * Static, so the thread is shared. A null handler is what startMonitoring reads as "not
     * running", and stopMonitorThread clears it.
     */
    private static HandlerThread monitorThread = null;
    private static Handler monitorHandler = null;

    static M2SdkLogger logger = M2SdkLogger.getLogger();

    private WeakReference<Context> contextRef;

    private TelephonyManager telephonyManager;

    private BroadcastReceiver connectivityReceiver;
    private BroadcastReceiver wifiReceiver;

    /**
     * Holds the result of startNetworkInfoMonitoring, which is false when there is no mobile
     * network info.
     */
    private static boolean monitoring = false;

    private DialogStyle dialogStyle;

    /**
     * One listener per active subscription, or one default listener. Each listener records the
     * subscription id and the permission grants it was created with.
     */
    List<SubscriptionPhoneStateListener> phoneStateListeners =
            new ArrayList<SubscriptionPhoneStateListener>();

    ConnectivityManager.NetworkCallback mobileNetworkCallback;
    ConnectivityManager.NetworkCallback wifiNetworkCallback;

    /**
     * Cached by getSubscriptionManager. It stays null before LOLLIPOP_MR1.
     */
    private SubscriptionManager subscriptionManager = null;

    /**
     * The listener list is still empty and telephonyManager is still null, so
     * rebuildPhoneStateListeners compares the subscriptions against nothing and has no old
     * registration to undo.
     */
    public NetworkInfoMonitoringUtil( Context appContext ) throws Exception
    {
        if ( instance == null) {
            this.contextRef = new WeakReference<>(appContext.getApplicationContext());

            networkInfoProvider =
                    NetworkMonitor.getInstance(appContext);
            networkDataUtility = NetworkDataUtility.getInstance(appContext);

        } else {
            throw new Exception("This is a singleton.  Only one instance should be created.");
        }
        rebuildPhoneStateListeners();
    }

    /**
     * Creating the first instance also creates the NetworkMonitor and NetworkDataUtility
     * instances. If construction throws, the error is reported and null is returned.
     */
    public synchronized static NetworkInfoMonitoringUtil getInstance(Context appContext){
        try {
            if (instance == null) {
                NetworkInfoMonitoringUtil.instance = new NetworkInfoMonitoringUtil(appContext);
            }
        }
        catch( Exception e )
        {
            logger.e("NetworkInfoMonitoringUtil","Error - " + e.getMessage());
            e.printStackTrace();
            AnalyticsCrashReporter.getInstance().recordException(e, null);
        }

        return NetworkInfoMonitoringUtil.instance;
    }

    /**
     * Recreates the thread when it was never made or has died. The thread is started before
     * getLooper because a HandlerThread has no looper until it runs, and runnables posted to the
     * returned handler run on that thread.
     */
    protected synchronized static Handler getOrCreateMonitorHandler(){
        if (monitorThread == null || !monitorThread.isAlive()) {
            monitorThread = new HandlerThread("NetworkInfoUtilThread", Process.THREAD_PRIORITY_BACKGROUND);
            monitorThread.setUncaughtExceptionHandler(new CrashHandler());

            monitorThread.start();
            monitorHandler = new Handler(monitorThread.getLooper());
        }
        return monitorHandler;
    }

    Runnable cellInfoRefreshTask = null;

    /**
     * The task asks each subscription's TelephonyManager for a fresh cell info update and then
     * reposts itself every 5 seconds. It needs API 29, and the only caller posts it on Q or later.
     */
    private Runnable createCellInfoRefreshTask()
    {
        cellInfoRefreshTask = new Runnable() {
            @RequiresApi(api = Build.VERSION_CODES.Q)
            @Override
            public void run() {
                if(telephonyManager != null) {
                    for ( SubscriptionPhoneStateListener phoneStateListener:
                            phoneStateListeners) {

                        telephonyManager.createForSubscriptionId(
                                phoneStateListener.subscriptionId).requestCellInfoUpdate(
                                        Executors.newCachedThreadPool(),
                                        new TelephonyManager.CellInfoCallback() {
                            @Override
                            public void onCellInfo(@NonNull List<CellInfo> list) {}
                        });
                    }
                    // Rescheduling depends on the field, so stopNetworkInfoMonitoring ends the
                    // loop by nulling it as well as removing the pending post.
                    if(cellInfoRefreshTask != null)
                        getOrCreateMonitorHandler().postDelayed(
                                cellInfoRefreshTask, 5000);
                }
            }
        };
        return cellInfoRefreshTask;
    }

    /**
     * Drops all pending tasks before quitting, then waits up to 5 s for the thread to end.
     * Does nothing when the thread was never started. Clearing both fields lets startMonitoring
     * begin again.
     */
    private void stopMonitorThread(){
        if (monitorHandler == null) return;
        monitorHandler.removeCallbacksAndMessages(null);
        try {
            monitorThread.quit();
            monitorThread.join(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
            AnalyticsCrashReporter.getInstance().recordException(e, null);
        }
        monitorThread = null;
        monitorHandler = null;
    }

    /**
     * Returns false when a handler already exists, and true once the setup is posted. True does
     * not mean that setup succeeded, since that runs later on the monitor thread.
     */
    public boolean startMonitoring(final Context context) {
        synchronized (this) {
            logger.v("NetworkInfoMonitoringUtil","start");

            if (monitorHandler == null) {
                logger.i("NetworkInfoMonitoringUtil", "Network Monitoring Started");
                getOrCreateMonitorHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        monitoring = startNetworkInfoMonitoring(context);

                        // Wi-Fi monitoring starts even when startNetworkInfoMonitoring returned
                        // false.
                        startWifiInfoMonitoring();

                        // monitorHandler can be used directly because this runs on its own thread
                        // after the handler was assigned.
                        monitorHandler.postDelayed(
                                periodicRefreshTask, REFRESH_TIME);
                    }
                });
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Without mobile network info, it returns false before resetting totals or registering
     * anything. Otherwise resetTotals zeroes the counts and makes the next Wi-Fi sample skip its
     * delta.
     */
    boolean startNetworkInfoMonitoring(Context appContext)
    {
        synchronized (this) {
            logger.d("NetworkInfoMonitoringUtil","startNetworkInfoMonitoring");

            ConnectivityManager connManager = ((ConnectivityManager) SdkController.getAppContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE));
            NetworkInfo mMobile = connManager == null ? null :
                    connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mMobile == null)
                return false;
            networkDataUtility.resetTotals();

            logger.v("NetworkInfoMonitoringUtil", "Register Connectivity Receiver");
            registerConnectivityChangeReceiver();

            setTelephonyManagerListener(appContext);

            return true;
        }
    }

    private static final int REFRESH_TIME = 60 * 1000;    // 1 minute

    /**
     * Reposts itself every REFRESH_TIME. stopMonitoring removes it, and stopMonitorThread drops
     * anything still queued.
     */
    private Runnable periodicRefreshTask = new Runnable() {
        @Override
        public void run() {

            networkInfoProvider.saveTrafficStats();

            monitorHandler.postDelayed(periodicRefreshTask, REFRESH_TIME);
        }
    };


    /**
     * Does nothing while a receiver exists. On failure the field is cleared so a later call can
     * try again. Each connectivity change stores the active type through setNetworkType, so later
     * traffic deltas are filed under that type.
     */
    public void registerConnectivityChangeReceiver() {

        logger.d("NetworkInfoMonitoringUtil", "registerConnectivityChangeReceiver - " + connectivityReceiver);

        if ( connectivityReceiver == null)
            try {

                connectivityReceiver = new BroadcastReceiver() {
                    public void onReceive(final Context context, Intent intent) {
                        String action = intent.getAction();

                        if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                            final int activeDataNetworkType = NetworkUtils.getActiveDataNetworkType(context);

                            networkDataUtility.setNetworkType(activeDataNetworkType);

                            logger.v("NetworkInfoMonitoringUtil", "CONNECTIVITY CHANGED - " + activeDataNetworkType);
                        }
                    }
                };

                IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

                SdkController.getAppContext().registerReceiver(connectivityReceiver, intentFilter);

            }
            catch( Exception e ) {
                logger.w("NetworkInfoMonitoringUtil","Error registering connectivity change receiver - " + e.getMessage());
                connectivityReceiver = null;
                AnalyticsCrashReporter.getInstance().recordException(e, null);
            }
    }

    boolean startWifiInfoMonitoring() {

        logger.d("NetworkInfoMonitoringUtil", "startWifiInfoMonitoring - " + wifiReceiver);

        synchronized (this) {
            try {

                    // recordWifiInfo failures are caught inside the receiver, so one bad sample is
                    // logged and reported while the receiver stays registered.
                    wifiReceiver = new BroadcastReceiver() {
                        public void onReceive(Context context, Intent intent) {

                            //take a quick sample
                            try {
                                networkDataUtility.recordWifiInfo();
                            }
                            catch (Exception e){
                                logger.e("NetworkInfoMonitoringUtil", e.getLocalizedMessage());
                                AnalyticsCrashReporter.getInstance().recordException(e, null);
                            }
                        }
                    };

                    IntentFilter intentFilter;

                    intentFilter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);

                    // Passing monitorHandler runs onReceive on the monitor thread. Each RSSI
                    // change records one Wi-Fi sample, but only while Wi-Fi is connected.
                    SdkController.getAppContext().registerReceiver(wifiReceiver, intentFilter, null, monitorHandler);

                    return true;

            } catch (Exception e) {
                logger.w("NetworkInfoMonitoringUtil", "Error registering wifi change receiver - " + e.getMessage());
                wifiReceiver = null;
                AnalyticsCrashReporter.getInstance().recordException(e, null);
            }
        }

        return false;
    }

    /**
     * Registrations are removed first, and then the periodic task is cancelled. The final
     * saveTrafficStats and keepLatestRecord run on the calling thread before the thread is quit,
     * which clears the handler so startMonitoring can begin again.
     */
    public void stopMonitoring() {
        synchronized (this) {
            logger.v("NetworkInfoMonitoringUtil","stop");

            stopNetworkInfoMonitoring();

            stopWifiInfoMonitoring();

            if (monitorHandler != null) {

                monitorHandler.removeCallbacks(periodicRefreshTask);

            }

            networkInfoProvider.saveTrafficStats();
            networkInfoProvider.keepLatestRecord();

            stopMonitorThread();

            if (dialogStyle != null) {
                dialogStyle.dismiss();
                dialogStyle = null;
            }

            logger.i("NetworkInfoMonitoringUtil", "Network Monitoring Stopped");
        }
    }

    /**
     * Turns off each listener on its own subscription's manager. The cell refresh loop is
     * cancelled during the first pass, since the field is then null. On S and later it also
     * unregisters each listener's TelephonyCallback.
     */
    void stopNetworkInfoMonitoring() {
        synchronized (this) {
            logger.d("NetworkInfoMonitoringUtil","stopNetworkInfoMonitoring");

            if (telephonyManager != null) {
                for ( SubscriptionPhoneStateListener phoneStateListener:
                        phoneStateListeners) {
                    logger.v("phoneStateListener", "LISTEN_NONE",
                            phoneStateListener.toString());

                    // Turned off on the subscription's manager it was registered on.
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? telephonyManager.createForSubscriptionId(phoneStateListener.subscriptionId) : telephonyManager).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

                    if ( cellInfoRefreshTask != null ) {
                            getOrCreateMonitorHandler().removeCallbacks(cellInfoRefreshTask);
                            cellInfoRefreshTask = null;
                    }

                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (phoneStateListener.telephonyCallback != null) {
                            telephonyManager.createForSubscriptionId(phoneStateListener.subscriptionId).unregisterTelephonyCallback(
                                    phoneStateListener.telephonyCallback);
                            phoneStateListener.telephonyCallback = null;
                        }
                    }
                }
            }

            if (connectivityReceiver != null) {
                logger.v("NetworkInfoMonitoringUtil", "registerConnectivityChangeReceiver unregister: " + connectivityReceiver);
                try {
                    SdkController.getAppContext().unregisterReceiver(connectivityReceiver);
                    connectivityReceiver = null;

                } catch (IllegalArgumentException e) {
                    logger.e("NetworkInfoMonitoringUtil","Connectivity change receiver not registered");
                    AnalyticsCrashReporter.getInstance().recordException(e, null);
                }
            }

            // The two network callbacks are unregistered only when they were set.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ConnectivityManager connectivityManager = (ConnectivityManager) contextRef.get().getSystemService(Context.CONNECTIVITY_SERVICE);

                if(mobileNetworkCallback != null)
                    connectivityManager.unregisterNetworkCallback(mobileNetworkCallback);

                if(wifiNetworkCallback != null)
                    connectivityManager.unregisterNetworkCallback(wifiNetworkCallback);
            }
        }
    }

    /**
     * Returns true only when a receiver was actually unregistered.
     */
    boolean stopWifiInfoMonitoring() {

        synchronized (this) {
            if (wifiReceiver != null) {
                try {
                    SdkController.getAppContext().unregisterReceiver(wifiReceiver);

                        return true;

                } catch (IllegalArgumentException e) {
                    AnalyticsCrashReporter.getInstance().recordException(e, null);
                }
            }

            return false;
        }
    }

    /**
     * Old listeners are silenced, the list is rebuilt if subscriptions or permissions changed, and
     * then the event mask is built. Coarse location adds cell info and cell location, and signal
     * strengths are always added. The base value depends on whether the SDK is R and phone state
     * is granted. The Q+ cell refresh loop starts only if it is not already running.
     */
    public void setTelephonyManagerListener(Context appContext) {
        synchronized (this) {
            if (telephonyManager != null) {
                // Unregister previous state listener
                for ( SubscriptionPhoneStateListener phoneStateListener:
                        phoneStateListeners) {
                    telephonyManager.listen(phoneStateListener,
                            PhoneStateListener.LISTEN_NONE);

                    logger.v("NetworkInfoMonitoringUtil", "Turn Off PhoneStateListener LISTEN_NONE",
                            phoneStateListener.subscriptionId + " LOCATION=" + phoneStateListener.locationGranted + " READPHONESTATE=" + phoneStateListener.phoneStateGranted );
                }
            }

            rebuildPhoneStateListeners();

            logger.v("NetworkInfoMonitoringUtil", "setTelephonyManagerListener",
                    telephonyManager != null ? telephonyManager.toString() : "null" );

            int events = Build.VERSION.SDK_INT == Build.VERSION_CODES.R && PermissionChecker.isPhoneStateGranted(appContext) ? 0x100041 : 0x41;
            if (PermissionChecker.isCoarseLocationGranted(appContext))
                events = events | PhoneStateListener.LISTEN_CELL_INFO | PhoneStateListener.LISTEN_CELL_LOCATION;
            events = events | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;

            // The manager is fetched after the rebuild, so the rebuild on the first call finds it
            // null and unregisters nothing.
            telephonyManager = (TelephonyManager) SdkController.
                    getAppContext().getSystemService(Context.TELEPHONY_SERVICE);

            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    PermissionChecker.isCoarseLocationGranted(SdkController.getAppContext()) &&
                    cellInfoRefreshTask == null)
                getOrCreateMonitorHandler().post(createCellInfoRefreshTask());


            for (SubscriptionPhoneStateListener phoneStateListener :
                    phoneStateListeners) {
                logger.v("NetworkInfoMonitoringUtil", "Events " + events,
                        phoneStateListener.toString() + "\n" +
                                Thread.currentThread().toString());
                // refresh the current permission state
                phoneStateListener.locationGranted =
                        PermissionChecker.isCoarseLocationGranted( appContext );
                phoneStateListener.phoneStateGranted =
                        PermissionChecker.isPhoneStateGranted( appContext );

                logger.v("NetworkInfoMonitoringUtil", "Turn On PhoneStateListener",
                        phoneStateListener.subscriptionId + " LOCATION=" + phoneStateListener.locationGranted + " READPHONESTATE=" + phoneStateListener.phoneStateGranted );

                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        telephonyManager.createForSubscriptionId(phoneStateListener.subscriptionId).listen(phoneStateListener, events);
                    else
                        telephonyManager.listen(phoneStateListener, events);
                } catch (SecurityException se) {
                    logger.e("NetworkInfoMonitoringUtil", "Error setting Telephony Manager Listener", se);
                    AnalyticsCrashReporter.getInstance().recordException(se, null);
                }

                // On S and later, with phone state granted, a TelephonyCallback is also
                // registered, at most once per listener while its callback field is set.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        PermissionChecker.isPhoneStateGranted(SdkController.getAppContext()) &&
                        phoneStateListener.telephonyCallback == null) {
                    try {
                        telephonyManager.createForSubscriptionId(phoneStateListener.subscriptionId).registerTelephonyCallback(phoneStateListener.executor, phoneStateListener.getCallback());
                    } catch (SecurityException e) {
                        e.printStackTrace();
                        AnalyticsCrashReporter.getInstance().recordException(e, null);
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless hasSubscriptionChanged reports a change. Otherwise it unregisters and
     * drops all listeners, then creates one per active subscription. It creates a single default
     * listener when there is no SubscriptionManager, when phone state is not granted, or on older
     * SDKs.
     */
    void rebuildPhoneStateListeners(){
        synchronized (this) {
            logger.d("NetworkInfoMonitoringUtil", "Check PhoneStateListener");
            if (!hasSubscriptionChanged()) {
                return;
            }

            SubscriptionManager subManager = getSubscriptionManager(contextRef.get());

            if (telephonyManager != null) {
                //get rid of the old listeners
                for (SubscriptionPhoneStateListener listener :
                        phoneStateListeners) {
                    telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                            listener.telephonyCallback != null) {
                        telephonyManager.createForSubscriptionId(listener.subscriptionId).unregisterTelephonyCallback(
                                listener.telephonyCallback);
                        listener.telephonyCallback = null;
                    }
                }
            }

            logger.d("NetworkInfoMonitoringUtil", "PhoneStateListener incomplete unregister and create new ones");
            phoneStateListeners.clear();

            if (subManager == null) {
                SubscriptionPhoneStateListener phoneStateListener =
                        new SubscriptionPhoneStateListener(contextRef.get(),
                                networkInfoProvider.getDefaultSubscriptionId(),
                                networkInfoProvider.getDefaultSimSlot());
                phoneStateListeners.add(phoneStateListener);
            } else {
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) &&
                        (PermissionChecker.isPhoneStateGranted(SdkController.getAppContext()))) {
                    SubscriptionInfo[] infos = SdkController.getActiveSubscriptions(
                                    contextRef.get(), subManager);
                    if (infos != null) {
                        for ( SubscriptionInfo info:
                                infos) {
                            SubscriptionPhoneStateListener phoneStateListener =
                                    new SubscriptionPhoneStateListener(contextRef.get(),
                                            info.getSubscriptionId(), info.getSimSlotIndex());
                            phoneStateListeners.add(phoneStateListener);
                        }
                    }
                } else {
                    SubscriptionPhoneStateListener phoneStateListener =
                            new SubscriptionPhoneStateListener(contextRef.get(),
                                    networkInfoProvider.getDefaultSubscriptionId(),
                                    networkInfoProvider.getDefaultSimSlot());
                    phoneStateListeners.add(phoneStateListener);
                }
            }
        }
    }

    /**
     * Created once and cached. Before LOLLIPOP_MR1 it returns null, and if the system service is
     * missing it falls back to SubscriptionManager.from.
     */
    public SubscriptionManager getSubscriptionManager(Context context) {
        if ( subscriptionManager == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ) {
            // Retrieve the subscription manager
            subscriptionManager = (SubscriptionManager) context.getApplicationContext()
                    .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

            if ( subscriptionManager == null)
                subscriptionManager = SubscriptionManager.from(context.getApplicationContext());

        }

        return subscriptionManager;
    }

    /**
     * Falls back to 1, which matches the single default listener, when there is no manager, no
     * phone state permission or no subscription array.
     */
    private int getActiveSubscriptionCount(){
        SubscriptionManager subManager = getSubscriptionManager( contextRef.get() );
        if ( subManager != null && PermissionChecker.isPhoneStateGranted(SdkController.getAppContext())) {
            SubscriptionInfo[] infos = SdkController.getActiveSubscriptions(
                            contextRef.get(), subManager);
            if (infos != null) {
                return infos.length;
            } else {
                return 1;
            }
        } else {
            return 1;
        }
    }

    /**
     * Reports a change on a count mismatch, or when any listener's recorded grants differ from the
     * current ones. Otherwise it compares sorted ids, so order does not matter: listener ids [3,
     * 1] and provider ids [1, 3] both sort to [1, 3] and give false.
     */
    private boolean hasSubscriptionChanged(){
        if ( phoneStateListeners.size() != getActiveSubscriptionCount() ) {
            return true;
        } else {
            int[] subscriptionIds = networkInfoProvider.getSubscriptionIds();
            int size = subscriptionIds.length;
            int subIds[] = new int[size];

            for ( int idx = 0; idx < phoneStateListeners.size(); idx++ )
            {
                subIds[idx] = phoneStateListeners.get(idx).subscriptionId;

                if ( phoneStateListeners.get(idx).locationGranted !=
                        PermissionChecker.isCoarseLocationGranted( contextRef.get() ) )
                    return true;

                if ( phoneStateListeners.get(idx).phoneStateGranted !=
                        PermissionChecker.isPhoneStateGranted( contextRef.get() ) )
                    return true;
            }

            Arrays.sort(subscriptionIds);
            Arrays.sort(subIds);

            for (int idx = 0; idx < subscriptionIds.length; idx++) {
                if ( subscriptionIds[idx] != subIds[idx] ) {
                    return true;
                }
            }
        }
        return false;
    }

}
