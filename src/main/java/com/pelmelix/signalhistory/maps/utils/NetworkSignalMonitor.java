/*
 * Collects cellular readings for each subscription from Android telephony and turns them into
 * MobileNetworkSignalInfo records for registered listeners. restartListening attaches one
 * SignalListener per active subscription, or one for the default subscription, with an event mask
 * chosen by the granted permissions. The on...Changed callbacks store the newest cell info,
 * service state, signal strength or display info in a SparseArray of MNSIDataForSubscriber keyed
 * by subscription id. Cell, service-state and strength updates then try to rebuild a record: from
 * the registered CellInfo up to API 29, and from ServiceState plus SignalStrength from API 30.
 * Both the listener list and the subscriber map are rebuilt when subscriptionsChanged sees
 * different ids or a changed permission grant, and telephonyManager stays null until
 * restartListening has run.
 */
package com.pelmelix.signalhistory.maps.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import app.chart.AnalyticsTracker;
import app.chart.HandlerThreads;
import listeners.CsiLayerListener;
import app.telephony.SignalListener;
import signal.map.SignalMonitor;

import com.pelmelix.sdk.vo.CellIdentityBase;
import com.pelmelix.sdk.vo.MNSIDataForSubscriber;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Meant to exist once per process: the constructor stores itself in the static instance field, and
 * getInstance hands that object back on later calls.
 */
public class NetworkSignalMonitor {

    /**
     * Set inside the constructor before any other setup, so a second constructor call always
     * throws.
     */
    static NetworkSignalMonitor instance;
    /**
     * Used for every permission check and system service lookup; some methods take their own
     * Context argument but still check permissions against this one.
     */
    private Context appContext;

    /**
     * Stays null until restartListening fetches it, so stopListening and initSubscriptions skip
     * unregistering until listening has started at least once.
     */
    private TelephonyManager telephonyManager;
    /**
     * Source of the default subscription id, the default SIM slot and the active subscription ids
     * and count that the listener list is compared against.
     */
    SignalMonitor signalMonitor;

    // listeners
    public ArrayList<CsiLayerListener> signalCallbacks;
    /**
     * One SignalListener per watched subscription. Its order is not significant, because
     * subscriptionsChanged sorts the ids before comparing them.
     */
    List<SignalListener> phoneStateListeners = new ArrayList<>();
    /**
     * A single listener, separate from signalCallbacks, that only receives the operator-only
     * records built in onWifiStateChanged.
     */
    public CsiLayerListener signalListener;
    /**
     * Background handler created by scheduleConnectivityCheck and released by releaseHandler;
     * while it is non-null, further schedule calls post nothing.
     */
    private Handler handler;

    /**
     * Lazily built map from subscription id to its latest telephony readings; getSubscriberData
     * replaces the whole map when subscriptions change, which drops any readings stored so far.
     */
    private SparseArray<MNSIDataForSubscriber> subscriberData = null;
    /**
     * Cached by getSubscriptionManager; it stays null below API 22.
     */
    private SubscriptionManager subscriptionManager = null;

    /**
     * Flag to check whether the service should propagate data.
     */
    public boolean suspended = false;
    /**
     * Last Wi-Fi enabled state that was seen; onWifiStateChanged only does work when the live
     * state differs from it.
     */
    public Boolean wifiEnabled = false;

    private MobileNetworkSignalInfo latestSignalInfo = null;


    /**
     * Callers should use getInstance, which swallows the exception thrown here when an instance
     * already exists.
     */
    public NetworkSignalMonitor(Context context) throws Exception{
        if(instance != null) {
            throw new Exception("This is a singleton.  Only one instance should be created.");
        }else {
            instance = this;
        }

        // Initialize the signal monitor
        signalMonitor = SignalMonitor.getInstance(context);

        // set up listeners
        appContext = context;
        signalCallbacks = new ArrayList<>();
        // Builds the initial listener list, but nothing is registered with telephony until
        // restartListening runs.
        initSubscriptions();

    }

    /**
     * Runs on the handler thread posted by scheduleConnectivityCheck. It restarts listening only
     * when the connectivity service reports a mobile NetworkInfo, and returns whether it did.
     */
    private boolean refreshOnConnectivity () {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) appContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;

        if (connectivityManager != null) {
            // Asks for the mobile network entry rather than the active one, so a device whose
            // mobile entry is absent never starts listening through this path.
            activeNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        }

        if (activeNetworkInfo == null) {
            return false;
        }
        restartListening(appContext);

        return true;
    }

    /**
     * Detaches every listener from both the legacy listen API and, on API 31 and above, the
     * per-subscription TelephonyCallback, then empties the list.
     */
    private void stopListening() {
        if(telephonyManager != null){

            for(SignalListener listener : phoneStateListeners){
                telephonyManager.listen(listener, SignalListener.LISTEN_NONE);

                if(listener.telephonyCallback != null){
                    if (Build.VERSION.SDK_INT >= 31) {
                        // Callbacks were registered on a TelephonyManager scoped to the listener's
                        // subscription, so they are unregistered through a manager created for the
                        // same id.
                        telephonyManager.createForSubscriptionId(
                                listener.subscriptionId).unregisterTelephonyCallback(
                                listener.telephonyCallback);
                    }
                }
            }
            // Clearing makes the next subscriptionsChanged call report a change whenever the
            // subscription count is above zero, so the list gets rebuilt.
            phoneStateListeners.clear();
        }
    }

    /**
     * Called after every service state update. It acts only on a change of the Wi-Fi enabled
     * state, and then sends a record that holds only operator and network type fields to
     * signalListener.
     */
    private void onWifiStateChanged() {
        WifiManager wifiMgr = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The Boolean field is unboxed for this comparison, so the first call after construction
        // only proceeds when Wi-Fi is on.
        if (wifiEnabled != wifiMgr.isWifiEnabled()) {
            wifiEnabled = wifiMgr.isWifiEnabled();
        } else {
            return;
        }

        SparseArray<MNSIDataForSubscriber> subscriberData = getSubscriberData(appContext.getApplicationContext());
        if (subscriberData == null) {
            return;
        }

        for(int i = 0; i < subscriberData.size(); i++) {
            MNSIDataForSubscriber data = subscriberData.valueAt(i);

            MobileNetworkSignalInfo mnsi= new MobileNetworkSignalInfo();
            populateOperatorInfo(mnsi, data.getTelephonyManagerForSubscriber(appContext));

            // Records are built for every subscriber, but only the default subscription's record
            // is delivered.
            if(data.subscriber == signalMonitor.getDefaultSubscriptionId()) {
                notifySignalListener(mnsi);
            }
        }
    }

    private void notifySignalListener(MobileNetworkSignalInfo mnsi) {
        if(signalListener != null) {
            signalListener.onSignalInfo(mnsi);
        }
    }

    /**
     * Shared step after a cell info, service state or signal strength update: validate the stored
     * readings, build a record and remember it.
     */
    private void updateSignalForSubscriber(int subscriber) {
        List<MobileNetworkSignalInfo> signalList;
        SparseArray<MNSIDataForSubscriber> subscriberData = getSubscriberData(appContext);
        if (subscriberData == null)
            return;

        // hasValidData can also refresh newestCellInfo as a side effect on API 29 and below, so it
        // must run before buildSignalInfoList reads that field.
        if (!hasValidData(subscriberData.get(subscriber)))
            return;

        signalList = buildSignalInfoList(subscriberData.get(subscriber));

        if (signalList == null)
            return;

        for (MobileNetworkSignalInfo mnsi : signalList) {
            // Every built record is kept as the previous record of its subscription, even when it
            // is not dispatched.
            subscriberData.get(subscriber).prevMnsiRecord = mnsi;
            // Only the default subscription reaches the signalCallbacks list; readings from other
            // SIMs are stored but not sent.
            if (subscriber == signalMonitor.getDefaultSubscriptionId())
                dispatchSignal(mnsi);
        }
    }

    /**
     * Returns a one-element list, or null when no usable reading could be built or any exception
     * was thrown along the way.
     */
    private List<MobileNetworkSignalInfo> buildSignalInfoList(MNSIDataForSubscriber data) {
        MobileNetworkSignalInfo mnsi;

        try {
            mnsi = new MobileNetworkSignalInfo();
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) appContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without coarse location, mnsi stays a freshly constructed object, and the dbm check
            // below decides whether it goes on.
            if (ContextCompat.checkSelfPermission(appContext,
                    Manifest.permission.ACCESS_COARSE_LOCATION)  == PackageManager.PERMISSION_GRANTED) {
                // Up to API 29 the record comes from the registered CellInfo. From API 30 the
                // registered cell identity in ServiceState is paired with the matching strength
                // from SignalStrength.
                if (Build.VERSION.SDK_INT <= 29) {
                    CellInfo cellInfo = selectPrimaryCellInfo(data.newestCellInfo);
                    CellIdentityBase identity = toCellIdentityBase(cellInfo);
                    CellSignalStrength signalStrength = getCellSignalStrength2(cellInfo);
                    mnsi = buildSignalInfo(cellInfo, signalStrength);
                } else {
                    CellIdentityBase identity = getIdentityFromServiceState(data.newestServiceState);
                    CellSignalStrength signalStrength = selectMatchingStrength(identity, data.newestSignalStrength);
                    mnsi = buildSignalInfoFromBase(identity, signalStrength);
                }
            }
            // Rejects records without a dBm value or with a positive one: -95 passes, while 3
            // makes the method return null.
            if (mnsi == null || mnsi.dbm == null || mnsi.dbm > 0) {
                return null;
            }

            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null) {
                mnsi.roaming = networkInfo.isRoaming();
            }
            mnsi.simSlot = data.simSlot;
            populateOperatorInfo(mnsi, data.getTelephonyManagerForSubscriber(appContext));


            mnsi.isUsingCarrierAggregation = data.isUsingCarrierAggregation;
            mnsi.is5GConnected = data.is5GConnected;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // hasValidData has already rejected a null display info on API 30 and above, so
                // this read has a value to work with.
                mnsi.overrideNetworkType = data.newestTelephonyDisplayInfo.getOverrideNetworkType();
            }

            List<MobileNetworkSignalInfo> mnsiList = new ArrayList<>();
            mnsiList.add(mnsi);

            return mnsiList;
        } catch (Exception e) {
            e.printStackTrace();
        }


        return null;
    }

    /**
     * Lazy access to the single instance. If construction throws, the exception is printed and
     * whatever instance holds is returned.
     */
    public static NetworkSignalMonitor getInstance(Context context) {
        if(instance == null) {
            try {
                instance = new NetworkSignalMonitor(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return instance;
    }

    /**
     * Returns true only when the readings needed by the current API level are present: signal
     * strength always, ServiceState and display info from API 30, and cell info up to API 29.
     */
    private boolean hasValidData(MNSIDataForSubscriber data) {
        if (data == null || data.newestSignalStrength == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && data.newestServiceState == null) {
            return false;
        }
        // Up to API 29 the cell info is read again here instead of trusting the stored value:
        // coarse location is checked below API 29 and fine location at API 29. Without that
        // permission the stored value stays as it was.
        if (Build.VERSION.SDK_INT <= 29 && ContextCompat.checkSelfPermission(appContext, Build.VERSION.SDK_INT < 29
                ? Manifest.permission.ACCESS_COARSE_LOCATION : Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            data.newestCellInfo = data.getTelephonyManagerForSubscriber(appContext).getAllCellInfo();
        }
        if (Build.VERSION.SDK_INT <= 29 && data.newestCellInfo == null) {
            return false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && data.newestTelephonyDisplayInfo == null) {
            return false;
        }

        return true;
    }

    //change in subscription
    private boolean subscriptionsChanged() {
        // Reports a change when the listener list no longer matches the monitored subscriptions or
        // the permission grants recorded on the listeners.
        if (phoneStateListeners.size() != signalMonitor.getSubscriptionCount()) {
            return true;
        }
        int[] activeIds = signalMonitor.getSubscriptionIds();
        int[] listenerIds = new int[phoneStateListeners.size()];
        for (int i = 0; i < phoneStateListeners.size(); i++) {
            listenerIds[i] = phoneStateListeners.get(i).subscriptionId;
            // registered and paused are set in restartListening from the coarse location and
            // READ_PHONE_STATE grants, so granting or revoking either permission counts as a
            // change.
            if (phoneStateListeners.get(i).registered
                    != (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                return true;
            }
            if (phoneStateListeners.get(i).paused
                    != (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
                return true;
            }

        }

        // Sorting both arrays makes the comparison independent of order: listeners {3,1} against
        // active ids {1,3} become {1,3} and {1,3}, so no change is reported.
        Arrays.sort(activeIds);
        Arrays.sort(listenerIds);
        for (int i = 0; i < listenerIds.length; i++) {
            // If there are fewer active ids than listener ids, the lists differ.
            if (i >= activeIds.length) {
                return true;
            }
            if (activeIds[i] != listenerIds[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops any pending connectivity check before quitting the thread; clearing the field lets
     * scheduleConnectivityCheck create a new handler later.
     */
    private void releaseHandler(){
        if(handler != null)
            handler.removeCallbacksAndMessages(null);
        HandlerThreads.quitHandler(handler);
        handler = null;
    }

    /**
     * Detaches every telephony listener and shuts down the background handler; callbacks and
     * signalListener stay registered.
     */
    public void stop() {
        stopListening();
        releaseHandler();
    }

    /**
     * The subscriber id must already be a key in the map built by getSubscriberData, because the
     * stored entry is written directly.
     */
    public void onCellInfoChanged(int subscriber, List<CellInfo> cellInfo) {
        SparseArray<MNSIDataForSubscriber> subscriberData = getSubscriberData(appContext);
        if (subscriberData == null)
            return;

        // The stored list may be replaced again inside hasValidData on API 29 and below, where the
        // readings are fetched fresh.
        subscriberData.get(subscriber).newestCellInfo = cellInfo;
        updateSignalForSubscriber(subscriber);
    }

    /**
     * Only stores the display info, and on API 30 and above passes it to the subscriber entry; no
     * record is rebuilt until the next cell, service or strength update.
     */
    public void onDisplayInfoChanged(int subscriber, TelephonyDisplayInfo telephonyDisplayInfo) {
        SparseArray<MNSIDataForSubscriber> subscriberData = getSubscriberData(appContext);
        if (subscriberData == null)
            return;

        subscriberData.get(subscriber).newestTelephonyDisplayInfo = telephonyDisplayInfo;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            subscriberData.get(subscriber).getTelephonyDisplayInfo(telephonyDisplayInfo);
        }
    }

    /**
     * A service state change both rebuilds the signal record and rechecks the Wi-Fi state, so
     * Wi-Fi changes are noticed only on service state updates.
     */
    public void onServiceStateChanged(int subscriber, ServiceState serviceState) {
        SparseArray<MNSIDataForSubscriber> subscriberData = getSubscriberData(appContext);
        if (subscriberData == null)
            return;

        subscriberData.get(subscriber).newestServiceState = serviceState;
        updateSignalForSubscriber(subscriber);
        onWifiStateChanged();
    }

    public void onSignalStrengthChanged(int subscriber, SignalStrength signalStrength) {
        //Track new signal
        SparseArray<MNSIDataForSubscriber> subscriberData = getSubscriberData(appContext);
        if (subscriberData == null)
            return;

        subscriberData.get(subscriber).newestSignalStrength = signalStrength;
        updateSignalForSubscriber(subscriber);
    }

    /**
     * Ignores a listener that is already present, so each listener gets each record at most once.
     */
    public void addSignalCallback(CsiLayerListener csiLayerListener) {
        if (!signalCallbacks.contains(csiLayerListener)) {
            signalCallbacks.add(csiLayerListener);
        }
    }

    /**
     * Fills the operator, country, MCC/MNC and network type fields from the given
     * subscription-scoped TelephonyManager; with a null manager the record is left unchanged.
     */
    public void populateOperatorInfo(MobileNetworkSignalInfo mnsi, TelephonyManager tm) {
        if(tm == null)
            return;

        mnsi.phoneType = MobileNetworkSignalInfo.getPhoneTypeString(tm.getPhoneType());
        // From API 30 the network type getters are only called when READ_PHONE_STATE is granted;
        // up to API 29 they are called without that check.
        if (Build.VERSION.SDK_INT <= 29 || ContextCompat.checkSelfPermission(appContext,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            mnsi.setNetworkType(tm.getNetworkType());
        }
        try {
            // From API 25 the data and voice network types are read directly. Older releases look
            // the getters up by reflection and log a failure to the analytics tracker instead of
            // failing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                if (Build.VERSION.SDK_INT <= 29 || ContextCompat.checkSelfPermission(appContext,
                        Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    mnsi.setDataNetworkType(tm.getDataNetworkType());
                    mnsi.setVoiceNetworkType(tm.getVoiceNetworkType());
                }
            } else {
                Method m;
                try {
                    m = tm.getClass().getMethod("getDataNetworkType");
                    if (m != null) {
                        mnsi.setDataNetworkType((Integer) m.invoke(tm));
                    }
                    m = tm.getClass().getMethod("getVoiceNetworkType");
                    if (m != null) {
                        mnsi.setVoiceNetworkType((Integer) m.invoke(tm));
                    }
                } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                    AnalyticsTracker.getInstance(appContext).logException(e, null);
                }
            }
        } catch (SecurityException e) {
            // ignore
        }

        mnsi.networkOperatorName = tm.getNetworkOperatorName();
        mnsi.networkCountryIso = tm.getNetworkCountryIso();
        // The operator string starts with the three-digit MCC and the rest is the MNC: "310260"
        // gives MCC 310 and MNC 260, and "23415" gives 234 and 15. A null, short or non-numeric
        // string throws, which is ignored and leaves the fields unset.
        String operator = tm.getNetworkOperator();
        try {
            mnsi.networkMcc = Integer.parseInt(operator.substring(0, 3));
            mnsi.networkMnc = Integer.parseInt(operator.substring(3, operator.length()));
        } catch (Exception e) {
            // ignore
        }
        mnsi.simOperatorName = tm.getSimOperatorName();
        mnsi.simCountryIso = tm.getSimCountryIso();
        operator = tm.getSimOperator();
        try {
            mnsi.simMcc = Integer.parseInt(operator.substring(0, 3));
            mnsi.simMnc = Integer.parseInt(operator.substring(3, operator.length()));
        } catch (Exception e) {
            // ignore
        }
        // These values come from the app's resource configuration, not from the subscription, so
        // they can differ from the network and SIM values above.
        mnsi.resourcesMnc = appContext.getApplicationContext().getResources().getConfiguration().mnc;
        mnsi.resourcesMcc = appContext.getApplicationContext().getResources().getConfiguration().mcc;
    }

    /**
     * Rebuilds the listener list only when subscriptionsChanged reports a difference. It does not
     * start listening; restartListening registers the listeners it creates.
     */
    void initSubscriptions() {
        // Locks on the instance, the same lock restartListening holds when it calls this method,
        // so the list is never rebuilt while listeners are being registered.
        synchronized (this) {
            if (!subscriptionsChanged()) {
                return;
            }

            SubscriptionManager subscriptionManager = getSubscriptionManager(appContext);

            if (telephonyManager != null) {
                for (SignalListener listener : phoneStateListeners) {
                    // Old listeners are detached before the list is cleared, because once removed
                    // from the list they could no longer be unregistered.
                    telephonyManager.listen(listener, SignalListener.LISTEN_NONE);

                    if (listener.telephonyCallback != null && Build.VERSION.SDK_INT >= 31) {
                        telephonyManager.createForSubscriptionId(
                                listener.subscriptionId).unregisterTelephonyCallback(
                                listener.telephonyCallback);
                    }
                }

            }
            phoneStateListeners.clear();

            // A single listener for the default subscription is used when there is no
            // SubscriptionManager, the API is below 22, or READ_PHONE_STATE is missing. Otherwise
            // there is one listener per active subscription, and the list stays empty when no
            // active subscriptions are returned.
            if (subscriptionManager == null) {
                SignalListener defaultListener = new SignalListener(appContext, signalMonitor.getDefaultSubscriptionId());
                phoneStateListeners.add(defaultListener);
            } else  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 ||
                    ContextCompat.checkSelfPermission(appContext,
                            Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                SignalListener defaultListener = new SignalListener(appContext, signalMonitor.getDefaultSubscriptionId());
                phoneStateListeners.add(defaultListener);
            } else {
                SubscriptionInfo[] simList = SignalMonitor.getActiveSubscriptions(appContext, subscriptionManager);
                if(simList != null) {
                    for (SubscriptionInfo subscriptionInfo : simList) {
                        SignalListener simListener = new SignalListener(appContext, subscriptionInfo.getSubscriptionId());
                        phoneStateListeners.add(simListener);
                    }
                }
            }
        }
    }

    /**
     * Wraps the identity of a CellInfo by its concrete subtype; TD-SCDMA and NR are only checked
     * from API 29, and any other type gives null.
     */
    public CellIdentityBase toCellIdentityBase(CellInfo cellInfo) {
        if (cellInfo instanceof CellInfoGsm) {
            return new CellIdentityBase(((CellInfoGsm) cellInfo).getCellIdentity());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoTdscdma) {
            return new CellIdentityBase(((CellInfoTdscdma) cellInfo).getCellIdentity());
        }
        if (cellInfo instanceof CellInfoCdma) {
            return new CellIdentityBase(((CellInfoCdma) cellInfo).getCellIdentity());
        }
        if (cellInfo instanceof CellInfoLte) {
            return new CellIdentityBase(((CellInfoLte) cellInfo).getCellIdentity());
        }
        if (cellInfo instanceof CellInfoWcdma) {
            return new CellIdentityBase(((CellInfoWcdma) cellInfo).getCellIdentity());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoNr) {
            return new CellIdentityBase(((CellInfoNr) cellInfo).getCellIdentity());
        }
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    public CellIdentityBase getIdentityFromServiceState(ServiceState serviceState) {
        if (serviceState == null) {
            return null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            List<NetworkRegistrationInfo> netInfoList = serviceState.getNetworkRegistrationInfoList();
            for (NetworkRegistrationInfo netInfo : netInfoList) {
                if (netInfo.isRegistered() && netInfo.getCellIdentity() != null) {
                    return new CellIdentityBase(netInfo.getCellIdentity());
                }
            }
        }

        return null;
    }

    /**
     * Rebuilds the map whenever it is missing or the subscriptions changed, which replaces every
     * entry and its stored readings with new empty MNSIDataForSubscriber objects.
     */
    public SparseArray<MNSIDataForSubscriber> getSubscriberData(Context context){
        if (subscriberData == null || subscriptionsChanged()) {

            subscriberData = new SparseArray<>();
            SubscriptionManager subscriptionManager = null;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 ||
                    ContextCompat.checkSelfPermission(appContext,
                            Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // Without subscription access only the default subscription is tracked, with the
                // default SIM slot.
                subscriberData.put(signalMonitor.getDefaultSubscriptionId(),
                        new MNSIDataForSubscriber(signalMonitor.getDefaultSubscriptionId(), signalMonitor.getDefaultSimSlot()));
            } else {
                subscriptionManager = getSubscriptionManager(context);

                // The default subscription is always added first. An active subscription with the
                // same id then replaces it with an entry that uses that SIM's slot index, because
                // SparseArray.put overwrites existing keys.
                subscriberData.put(signalMonitor.getDefaultSubscriptionId(),
                        new MNSIDataForSubscriber(signalMonitor.getDefaultSubscriptionId(), signalMonitor.getDefaultSimSlot()));
                if (ContextCompat.checkSelfPermission(appContext,
                        Manifest.permission.READ_PHONE_STATE)  == PackageManager.PERMISSION_GRANTED) {
                    SubscriptionInfo[] simList = SignalMonitor.getActiveSubscriptions(context, subscriptionManager);
                    if (simList != null) {
                        for (SubscriptionInfo subscriptionInfo : simList) {
                            subscriberData.put(subscriptionInfo.getSubscriptionId(),
                                    new MNSIDataForSubscriber(subscriptionInfo.getSubscriptionId(), subscriptionInfo.getSimSlotIndex()));
                        }
                    }
                }
            }
        }
        return subscriberData;
    }

    /**
     * Builds a record only when the identity and the strength belong to the same radio technology;
     * mismatched or unsupported pairs such as TD-SCDMA give null.
     */
    public MobileNetworkSignalInfo buildSignalInfo(CellInfo cellInfo, CellSignalStrength cellSignalStrength) {
        if(cellInfo == null || cellSignalStrength == null)
            return null;

        // GSM case
        if (cellInfo instanceof CellInfoGsm && cellSignalStrength instanceof CellSignalStrengthGsm) {
            return new MobileNetworkSignalInfo(((CellInfoGsm)cellInfo).getCellIdentity(), (CellSignalStrengthGsm) cellSignalStrength);
        } else if (cellInfo instanceof CellInfoCdma && cellSignalStrength instanceof CellSignalStrengthCdma) { //CDMA case
            return new MobileNetworkSignalInfo(((CellInfoCdma)cellInfo).getCellIdentity(), (CellSignalStrengthCdma) cellSignalStrength);
        } else if (cellInfo instanceof CellInfoLte && cellSignalStrength instanceof CellSignalStrengthLte) { //LTE case
            return new MobileNetworkSignalInfo(((CellInfoLte)cellInfo).getCellIdentity(), (CellSignalStrengthLte) cellSignalStrength);
        } else if (cellInfo instanceof CellInfoWcdma) { // WCDMA case
            CellIdentityWcdma ci = ((CellInfoWcdma)cellInfo).getCellIdentity();
            CellSignalStrengthWcdma wcdmaSigStr = (CellSignalStrengthWcdma) cellSignalStrength;
            MobileNetworkSignalInfo mnsi = new MobileNetworkSignalInfo(ci, wcdmaSigStr);
            mnsi.wcdmaDbm = wcdmaSigStr.getDbm();
            mnsi.wcdmaAsu = wcdmaSigStr.getAsuLevel();
            // the bit error rate is read from the string form of the signal strength
            String tmp = wcdmaSigStr.toString();
            // The bit error rate is taken from everything after "ber=" to the end of the string:
            // "...ber=99" gives 99, but any text after the number makes parsing fail and the field
            // stays unset.
            int index = tmp.indexOf("ber=");
            if (index != -1) {
                try {
                    mnsi.wcdmaBitErrorRate = Integer.parseInt(tmp.substring(index + 4));
                } catch (NumberFormatException nfe) {
                    // ignore...
                }
            }
            mnsi.wcdmaCid = ci.getCid();
            mnsi.wcdmaLac = ci.getLac();
            mnsi.wcdmaPsc = ci.getPsc();
            return mnsi;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoNr &&
                cellSignalStrength instanceof CellSignalStrengthNr) { // 5G case
            return new MobileNetworkSignalInfo((CellIdentityNr) ((CellInfoNr)cellInfo).getCellIdentity(), (CellSignalStrengthNr) cellSignalStrength);
        }

        // Not found the matching types
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    public MobileNetworkSignalInfo buildSignalInfoFromBase(CellIdentityBase identity, CellSignalStrength signalStrength) {
        if(identity == null || signalStrength == null)
            return null;

        // GSM case
        if (identity.isCellIdentity(2) &&
                signalStrength instanceof CellSignalStrengthGsm) {

            return new MobileNetworkSignalInfo((CellIdentityGsm)identity.get(),
                    (CellSignalStrengthGsm) signalStrength);

        } else if (identity.isCellIdentity(3) &&
                signalStrength instanceof CellSignalStrengthCdma) {
            //CDMA case
            return new MobileNetworkSignalInfo((CellIdentityCdma)identity.get(),
                    (CellSignalStrengthCdma) signalStrength);

            //LTE case
        } else if (identity.isCellIdentity(4) &&
                signalStrength instanceof CellSignalStrengthLte) {
            return new MobileNetworkSignalInfo((CellIdentityLte)identity.get(),
                    (CellSignalStrengthLte) signalStrength);
        } else if (identity.isCellIdentity(6)) { // WCDMA case
            CellIdentityWcdma ci = (CellIdentityWcdma)identity.get();
            CellSignalStrengthWcdma wcdmaSigStr = (CellSignalStrengthWcdma) signalStrength;
            MobileNetworkSignalInfo mnsi = new MobileNetworkSignalInfo(ci, wcdmaSigStr);
            mnsi.wcdmaDbm = wcdmaSigStr.getDbm();
            mnsi.wcdmaAsu = wcdmaSigStr.getAsuLevel();
            // the bit error rate is read from the string form of the signal strength
            String tmp = wcdmaSigStr.toString();
            // Parsed the same way as in buildSignalInfo: only a trailing integer after "ber=" is
            // stored.
            int index = tmp.indexOf("ber=");
            if (index != -1) {
                try {
                    mnsi.wcdmaBitErrorRate = Integer.parseInt(tmp.substring(index + 4));
                } catch (NumberFormatException nfe) {
                    // ignore...
                }
            }
            mnsi.wcdmaCid = ci.getCid();
            mnsi.wcdmaLac = ci.getLac();
            mnsi.wcdmaPsc = ci.getPsc();
            return mnsi;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                identity.isCellIdentity(7) &&
                signalStrength instanceof CellSignalStrengthNr) { // 5G case
            return new MobileNetworkSignalInfo((CellIdentityNr)identity.get(),
                    (CellSignalStrengthNr) signalStrength);
        }

        // Not found the matching types
        return null;
    }

    /**
     * Only registered cells are considered. With more than one, the first LTE cell wins; otherwise
     * the first registered cell is used. For example, [WCDMA registered, LTE registered] gives the
     * LTE cell, and a list with no registered cell gives null.
     */
    public CellInfo selectPrimaryCellInfo(List<CellInfo> cellInfoList) {
        CellInfo cellInfo = null;
        List<CellInfo> selections = new ArrayList<>();

        if (cellInfoList == null || cellInfoList.isEmpty())
            return null;

        for (int i = 0; i < cellInfoList.size(); i++) {
            if (cellInfoList.get(i).isRegistered()) {
                selections.add(cellInfoList.get(i));
            }
        }

        if (selections.size() > 1) {
            // prefer the LTE connection
            for (CellInfo ci : selections) {
                if (ci instanceof CellInfoLte) {
                    cellInfo = ci;
                    break;
                }
            }
        }

        if (cellInfo == null && selections.size() > 0) { // pick any
            cellInfo = selections.get(0);
        }
        return cellInfo;
    }

    /**
     * Extracts the strength from the CellInfo subtype; TD-SCDMA and any other unmatched type give
     * null, which later makes buildSignalInfo return null.
     */
    public CellSignalStrength getCellSignalStrength2(CellInfo cellInfo) {
        if(cellInfo == null)
            return null;

        if (cellInfo instanceof CellInfoGsm) {
            return ((CellInfoGsm) cellInfo).getCellSignalStrength();
        }
        if (cellInfo instanceof CellInfoCdma) {
            return ((CellInfoCdma) cellInfo).getCellSignalStrength();
        }
        if (cellInfo instanceof CellInfoLte) {
            return ((CellInfoLte) cellInfo).getCellSignalStrength();
        }
        if (cellInfo instanceof CellInfoWcdma) {
            return ((CellInfoWcdma) cellInfo).getCellSignalStrength();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoNr) {
            return ((CellInfoNr) cellInfo).getCellSignalStrength();
        }

        // return null if not found the matching types
        return null;
    }

    /**
     * Returns the first strength in SignalStrength's list whose class matches the kind of the
     * identity; below API 29 there is no per-cell list, so the result is always null there.
     */
    public CellSignalStrength selectMatchingStrength(CellIdentityBase identity, SignalStrength signalStrength) {
        if (identity == null || signalStrength == null) {
            return null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            List<CellSignalStrength> css = signalStrength.getCellSignalStrengths();
            for (CellSignalStrength strength : css) {
                if (identity.isCellIdentity(2) &&
                        strength instanceof CellSignalStrengthGsm) {
                    return strength;
                } else if (identity.isCellIdentity(3) &&
                        strength instanceof CellSignalStrengthCdma) {
                    return strength;
                } else if (identity.isCellIdentity(4) &&
                        strength instanceof CellSignalStrengthLte) {
                    return strength;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                        identity.isCellIdentity(5) &&
                        strength instanceof CellSignalStrengthTdscdma) {
                    return strength;
                } else if (identity.isCellIdentity(6) &&
                        strength instanceof CellSignalStrengthWcdma) {
                    return strength;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                        identity.isCellIdentity(7) &&
                        strength instanceof CellSignalStrengthNr) {
                    return strength;
                }
            }
        }

        return null;
    }

    /**
     * Fetches the manager once and caches it in the field; below API 22 nothing is fetched and
     * null is returned.
     */
    public SubscriptionManager getSubscriptionManager(Context context) {
        if (subscriptionManager == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            subscriptionManager = (SubscriptionManager) context.getApplicationContext()
                    .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (subscriptionManager == null) {
                // Falls back to the static factory when the system service lookup returns null.
                subscriptionManager = SubscriptionManager.from(context.getApplicationContext());
            }
        }
        return subscriptionManager;
    }

    /**
     * Delivers a record to every registered callback, in the order they were added, unless
     * suspended is set, in which case the record is dropped rather than queued.
     */
    public void dispatchSignal(MobileNetworkSignalInfo mnsi) {

        if (signalCallbacks.size() > 0 && !suspended) {
            for ( CsiLayerListener listener : signalCallbacks) {
                listener.onSignalInfo(mnsi);
            }
        }
    }

    /**
     * Re-registers telephony listening with an event mask that matches the permissions granted
     * right now. It runs under the instance lock, so it cannot interleave with a list rebuild.
     */
    public void restartListening(Context context) {
        synchronized (this) {
            int event;
            // Unregister any existing listener before making a new one.
            if (telephonyManager != null) {
                // Every current listener is detached first; if initSubscriptions keeps the same
                // list, the same objects are attached again below with the new mask.
                for (SignalListener listener : phoneStateListeners) {
                    telephonyManager.listen(listener, SignalListener.LISTEN_NONE);
                }
            }

            initSubscriptions();
            // Display info events are only requested on exactly API 30 with READ_PHONE_STATE; from
            // API 31 they come through the TelephonyCallback registered below.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R &&
                    ContextCompat.checkSelfPermission(appContext,
                            Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                event = SignalListener.LISTEN_DISPLAY_INFO_CHANGED | SignalListener.LISTEN_DATA_CONNECTION_STATE |
                        SignalListener.LISTEN_SERVICE_STATE;
            } else {
                event = SignalListener.LISTEN_DATA_CONNECTION_STATE |
                        SignalListener.LISTEN_SERVICE_STATE;
            }

            // Cell location and cell info events need fine location. Without it, onCellInfoChanged
            // is not driven by this listener.
            if (ContextCompat.checkSelfPermission(appContext,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                event |= SignalListener.LISTEN_CELL_LOCATION;
                event |= SignalListener.LISTEN_CELL_INFO;
            }

            // listen to signal strength changes
            event |= SignalListener.LISTEN_SIGNAL_STRENGTHS;

            telephonyManager = (TelephonyManager) appContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

            for(SignalListener listener : phoneStateListeners) {
                // These flags record the permission state at registration time;
                // subscriptionsChanged compares them with the live grants to notice later
                // permission changes.
                listener.registered = ContextCompat.checkSelfPermission(appContext,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                listener.paused = ContextCompat.checkSelfPermission(appContext,
                        Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

                try {
                    // From API 24 each listener is attached to a manager scoped to its own
                    // subscription, so callbacks carry that subscription's data; older releases
                    // use the default manager.
                    if(Build.VERSION.SDK_INT >= 24){
                        telephonyManager.createForSubscriptionId(listener.subscriptionId)
                                .listen(listener, event);
                    } else {
                        telephonyManager.listen(listener, event);
                    }
                } catch (SecurityException e) {
                    // ignore
                }
                if(Build.VERSION.SDK_INT >= 31) {
                    if ( ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.READ_PHONE_STATE) ==
                            PackageManager.PERMISSION_GRANTED) {
                        // The callback is registered only while the listener holds none.
                        if(listener.telephonyCallback == null)
                            try {
                                telephonyManager.createForSubscriptionId(listener.subscriptionId).registerTelephonyCallback(listener.directExecutor, listener.createDisplayCallback());
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            }
                    }
                }
            }
        }
    }

    /**
     * Posts one connectivity check to a new background thread. Repeated calls do nothing until
     * stop() releases the handler.
     */
    public void scheduleConnectivityCheck() {
        if (handler == null) {
            handler = HandlerThreads.newHandlerThreadWithId("NetworkUtilityThread", Process.THREAD_PRIORITY_BACKGROUND);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshOnConnectivity();
                }
            });
        }
    }

    public void removeSignalCallback(CsiLayerListener csiLayerListener) {
        signalCallbacks.remove(csiLayerListener);
    }

    public void clearSignalListener() {
        signalListener = null;
    }

    public void setSignalListener(CsiLayerListener signalInfoListener) {
        this.signalListener = signalInfoListener;
    }

}
