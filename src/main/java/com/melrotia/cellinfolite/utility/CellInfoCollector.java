/*
 * Tracks cellular state per SIM subscription and turns it into signal readings. startListening,
 * called directly or posted by scheduleUpdate to a background handler, registers one
 * CellStateListener per tracked subscription with TelephonyManager, choosing event flags by the
 * granted permissions. The setNewest* methods store incoming cell info, location, service state,
 * display info and signal strength in a SparseArray keyed by subscription id. getCellReadings and
 * getAllCellReadings pick the serving cell from that stored data and wrap it and the unregistered
 * neighbours as CellSnapshot objects, which the static buildSignalInfo methods convert into
 * MobileNetworkSignalInfo records with operator, roaming and 5G display data. One instance is kept
 * in a static field, and both the listener list and the subscriber map are rebuilt when the active
 * subscriptions or the granted permissions change.
 */
package com.melrotia.cellinfolite.utility;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.telephony.CellIdentity;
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
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.pelmelix.sdk.vo.CellIdentityBase;
import com.pelmelix.sdk.vo.CellTowerInfo;
import com.pelmelix.sdk.vo.MNSIDataForSubscriber;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;
import com.melrotia.cellinfolite.app.Global1;

import com.pelmelix.sdk.utility.SignalStrengthReader;
import app.monitor2.CellInfoManager;
import telephony.CellStateListener;
import app.chart.AnalyticsTracker;
import app.cellinfo.CellSnapshot;
import app.location.model.SignalMonitor;
import app.chart.HandlerThreads;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 *  Listens for cellular events
 */
public class CellInfoCollector {

    /**
     * Singleton reference: the constructor sets it and refuses to run while it is already
     * non-null, and getInstance creates it lazily.
     */
    static CellInfoCollector instance;
    /**
     * Shared helper that supplies active SIM counts, subscription ids, the default subscription
     * and slot indices, and per-slot TelephonyManager instances.
     */
    SignalMonitor telephonyHelper = SignalMonitor.getInstance();


    private Context context;

    /**
     * One listener per tracked subscription. A copy-on-write list lets the registration loops
     * iterate while refreshSubscriptions clears and refills it. needsRefresh compares its size and
     * slot ids with the active subscriptions.
     */
    CopyOnWriteArrayList<CellStateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Set by startListening and reused later to unregister the listeners registered through it;
     * while it is null, unregisterListeners leaves the list untouched.
     */
    private TelephonyManager telephonyManager;

    /**
     * Per-subscriber store of the newest telephony events, keyed by subscription id; created and
     * replaced only inside getSubscriberMap.
     */
    private SparseArray<MNSIDataForSubscriber> subscriberData = null;
    /**
     * Sorted subscription ids and the READ_PHONE_STATE grant that the current subscriberData was
     * built with, compared by subscriberMapOutdated.
     */
    private int[] mapSubscriptionIds = null;
    private boolean mapBuiltWithPhoneState = false;
    /**
     * Cached by getSubscriptionManager after the first non-null lookup.
     */
    private SubscriptionManager subscriptionManager = null;
    /**
     * Guards scheduleUpdate: set by startListeningIfNetwork and cleared only by
     * unregisterListeners, so at most one background start is posted between stops.
     */
    private boolean updatePending = false;
    /**
     * Background handler created on the first scheduleUpdate call and reused for later posts.
     */
    private Handler handler;
    public boolean enabled = false;

    /**
     * Registers itself as the singleton before building listeners, so a second construction
     * throws. refreshSubscriptions here only creates listener objects; nothing is registered with
     * TelephonyManager until startListening.
     */
    public CellInfoCollector(Context context) throws Exception {

        if (instance != null)
            throw new Exception("This is a singleton.  Only one instance should be created.");
        this.instance = this;
        this.context = context;
        refreshSubscriptions();
    }
    /**
     * Detaches every listener from both event paths: the PhoneStateListener mask is reset to
     * LISTEN_NONE and, on Android 12 and later, any TelephonyCallback is unregistered through a
     * manager bound to the listener's slotId. Clearing updatePending lets the next scheduleUpdate
     * post again. Clearing the list makes needsRefresh rebuild it on the next start whenever any
     * SIM is active.
     */
    private void unregisterListeners() {

        updatePending = false;

        if (telephonyManager != null)
        {
            for (CellStateListener listener : listeners )
            {
                telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
                if (listener.callback != null
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    telephonyManager.createForSubscriptionId(listener.slotId)
                            .unregisterTelephonyCallback(listener.callback);
                }
            }
            listeners.clear();
        }
    }
    /**
     * Fills phone type, network types, operator and country fields of sigInfo from the given
     * TelephonyManager; a null manager leaves sigInfo unchanged. A SecurityException from the
     * network type calls is logged without skipping the operator fields that follow.
     */
    public static void fillSignalInfo(Context context, MobileNetworkSignalInfo sigInfo, TelephonyManager manager) {

        if (manager == null){return;}

        sigInfo.phoneType = MobileNetworkSignalInfo.getPhoneTypeString(manager.getPhoneType());
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            //from Android 11 on, the network type needs the READ_PHONE_STATE permission
            sigInfo.setNetworkType(manager.getNetworkType());
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    sigInfo.setDataNetworkType(manager.getDataNetworkType());
                    sigInfo.setVoiceNetworkType(manager.getVoiceNetworkType());
                }
            } else {
                //older releases only expose these through reflection
                try {
                    // getMethod throws NoSuchMethodException when the method is absent, which the
                    // catch below logs; the data and voice types then keep their earlier values.
                    Method method = manager.getClass().getMethod("getDataNetworkType");
                    if (method != null) {
                        sigInfo.setDataNetworkType((Integer) method.invoke(manager));
                    }
                    method = manager.getClass().getMethod("getVoiceNetworkType");
                    if (method != null) {
                        sigInfo.setVoiceNetworkType((Integer) method.invoke(manager));
                    }
                } catch (IllegalAccessException e) {
                    AnalyticsTracker.getInstance(context).logException(e, null);
                } catch (InvocationTargetException e) {
                    AnalyticsTracker.getInstance(context).logException(e, null);
                } catch (NoSuchMethodException e) {
                    AnalyticsTracker.getInstance(context).logException(e, null);
                }
            }
        }catch (SecurityException e) {
            AnalyticsTracker.getInstance(context).logException(e, null);
        }

        sigInfo.networkOperatorName = manager.getNetworkOperatorName();
        sigInfo.networkCountryIso = manager.getNetworkCountryIso();
        // The operator string holds the MCC as its first three digits and the MNC as the rest. For
        // example "12345" gives networkMcc 123 and networkMnc 45. A null, empty or too short
        // string throws inside substring, which is logged and leaves both fields unchanged.
        String netOperator = manager.getNetworkOperator();
        try {
            sigInfo.networkMcc = Integer.parseInt(netOperator.substring(0, 3));
            sigInfo.networkMnc = Integer.parseInt(netOperator.substring(3, netOperator.length()));
        }
        catch (Exception e)
        {
            AnalyticsTracker.getInstance(context).logException(e, null);
        }



        sigInfo.simOperatorName = manager.getSimOperatorName();
        sigInfo.simCountryIso = manager.getSimCountryIso();
        // Same split for the SIM operator string, so a failure here does not depend on the network
        // operator parse above.
        String simOperator = manager.getSimOperator();
        try {
            sigInfo.simMcc = Integer.parseInt(simOperator.substring(0, 3));
            sigInfo.simMnc = Integer.parseInt(simOperator.substring(3, simOperator.length()));
        }
        catch (Exception ex)
        {
            AnalyticsTracker.getInstance(context).logException(ex, null);
        }

        // Codes from the resource configuration, recorded alongside the codes reported by
        // telephony.
        sigInfo.resourcesMnc = context.getResources().getConfiguration().mnc;
        sigInfo.resourcesMcc = context.getResources().getConfiguration().mcc;
    }

    /**
     * Turns one CellSnapshot into a MobileNetworkSignalInfo or returns null. With coarse location
     * granted, the result comes from the snapshot's identity and matching cell signal strength via
     * createSignalInfo. Without it, the legacy SignalStrength conversion is kept and given the
     * snapshot's tower info. Readings that pass the dbm check then get roaming, slot, timestamp,
     * operator fields and NR flags. Any exception is logged and turns into null.
     */
    public static MobileNetworkSignalInfo buildSignalInfo(Context context, CellSnapshot snapshot)
    {
        try {
            MobileNetworkSignalInfo sigInfo = null;
            //start from the values of the legacy signal strength, if any
            if (snapshot.getSignalStrength() != null) {
                sigInfo = SignalStrengthReader.toMobileNetworkSignalInfo(snapshot.getSignalStrength());
            }
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (PermissionChecker.getInstance().getCoarseLocationPermission(context)) {
                // This replaces the legacy-derived result, so a null from createSignalInfo, as
                // with mismatched identity and strength types, makes the whole reading null.
                MobileNetworkSignalInfo info2 = createSignalInfo(snapshot.getCellIdentity2(), snapshot.getCellSignalStrength());
                //on older releases keep the LTE and GSM values of the legacy signal strength
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    if (sigInfo != null && info2 != null) {
                        // These three fields are copied from the legacy conversion only below
                        // Android 10 and only when both records exist.
                        info2.lteRssnr = sigInfo.lteRssnr;
                        info2.lteSignalStrength = sigInfo.lteSignalStrength;
                        info2.gsmBitError = sigInfo.gsmBitError;
                    }
                }
                sigInfo = info2;
            } else if (snapshot.getTowerInfo() != null) {
                sigInfo.cellTowerInfo = snapshot.getTowerInfo();
            }

            //only a known, non-positive dbm counts as a valid reading
            if (sigInfo != null && (sigInfo.dbm == null || sigInfo.dbm > 0)) {
                sigInfo = null;
            }
            if (sigInfo != null) {
                // Roaming comes from the device-wide mobile NetworkInfo, not from the SIM slot; a
                // null NetworkInfo leaves roaming as it was.
                NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (info != null) {
                    sigInfo.roaming = info.isRoaming();
                }
                sigInfo.simSlot = snapshot.getSimSlot();
                sigInfo.timeStamp = System.currentTimeMillis();
                // The slot set just above selects the TelephonyManager whose network type and
                // operator values fillSignalInfo copies.
                TelephonyManager manager = SignalMonitor.getInstance().getTelephonyManagerForSlot(context, sigInfo.simSlot);
                fillSignalInfo(context, sigInfo, manager);
                sigInfo.isUsingCarrierAggregation = CellInfoManager.isNrOverride(snapshot.getDisplayInfo());
                sigInfo.is5GConnected = CellInfoManager.isNrNetwork(snapshot.getDisplayInfo());
                // getOverrideNetworkType exists only from Android 11, hence the version check on
                // top of the null check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (snapshot.getDisplayInfo() != null)
                        sigInfo.overrideNetworkType = snapshot.getDisplayInfo().getOverrideNetworkType();
                }
            }

            return sigInfo;
        }
        catch (Exception ex) {
            AnalyticsTracker.getInstance(context).logException(ex, null);
            return null;
        }
    }

    /**
     * Exceptions from construction are printed and not rethrown; the returned value is whatever
     * instance holds afterwards.
     */
    public static CellInfoCollector getInstance(Context context) {
        if (instance == null) {
            try {
                instance = new CellInfoCollector(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * Maps snapshots one to one, so the result has the same size as the input and may hold null
     * entries for readings buildSignalInfo rejected. A null input list gives an empty list.
     */
    public static List<MobileNetworkSignalInfo> buildSignalInfoList(Context context, List<CellSnapshot> snapshots) {
        List<MobileNetworkSignalInfo> list = new ArrayList<>();

        if (snapshots != null) {
            for (CellSnapshot snap : snapshots) {
                list.add(buildSignalInfo(context, snap));
            }

        }
        return list;
    }
    // the numbers passed to isCellIdentity are CellIdentityBase type codes:
    // 2 GSM, 3 CDMA, 4 LTE, 5 TD-SCDMA, 6 WCDMA, 7 NR
    public static MobileNetworkSignalInfo createSignalInfo(CellIdentityBase identity, CellSignalStrength signalStrength)
    {

        MobileNetworkSignalInfo info = null;

        if (identity != null  && signalStrength != null) {
            if (identity.isCellIdentity(2)
                    && signalStrength instanceof CellSignalStrengthGsm) {
                info = new MobileNetworkSignalInfo((CellIdentityGsm) identity.get(),
                        (CellSignalStrengthGsm) signalStrength);
            } else if (identity.isCellIdentity(3)
                    && signalStrength instanceof CellSignalStrengthCdma) {
                info = new MobileNetworkSignalInfo((CellIdentityCdma) identity.get(),
                        (CellSignalStrengthCdma) signalStrength);
            } else if (identity.isCellIdentity(4)
                    && signalStrength instanceof CellSignalStrengthLte) {
                info = new MobileNetworkSignalInfo((CellIdentityLte) identity.get(),
                        (CellSignalStrengthLte) signalStrength);

                //fall back to the identity's values when the signal info reports zero
                if (info.ltePci == 0) {
                    // Both the record and its cellTowerInfo get the fallback, so the two stay
                    // consistent.
                    info.cellTowerInfo.ltePci = identity.getPCI();
                    info.ltePci = identity.getPCI();
                }
                if (info.lteTac == 0) {
                    info.cellTowerInfo.lteTac = identity.getTAC();
                    info.lteTac = identity.getTAC();
                }
            } else if (identity.isCellIdentity(6)
                    && signalStrength instanceof CellSignalStrengthWcdma) {
                info = new MobileNetworkSignalInfo((CellIdentityWcdma) identity.get(),
                        (CellSignalStrengthWcdma) signalStrength);
                // After construction the WCDMA branch also copies dbm, ASU, CID, LAC and PSC into
                // the wcdma-specific fields.
                CellSignalStrengthWcdma wcdmaSig = (CellSignalStrengthWcdma) signalStrength;
                info.wcdmaDbm = wcdmaSig.getDbm();
                info.wcdmaAsu = wcdmaSig.getAsuLevel();
                String strongStr = wcdmaSig.toString();
                // The bit error rate is read from the text form of the strength. Everything after
                // "ber=" up to the end must be an integer, so text ending in "ber=5" gives 5,
                // while any trailing text makes parseInt throw; the exception is logged and
                // wcdmaBitErrorRate keeps its constructed value.
                int indBer = strongStr.indexOf("ber=");
                if (indBer != -1) {
                    //make sure we can parse it as an int
                    try {
                        String berStr = strongStr.substring(indBer + 4);
                        info.wcdmaBitErrorRate = Integer.parseInt(berStr);
                    } catch (NumberFormatException nfe) {
                        AnalyticsTracker.getInstance(Global1.instance).logException(nfe, null);
                    }
                }

                CellIdentityWcdma origCell = (CellIdentityWcdma) identity.get();
                info.wcdmaCid = origCell.getCid();
                info.wcdmaLac = origCell.getLac();
                info.wcdmaPsc = origCell.getPsc();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && identity.isCellIdentity(7)
                    && signalStrength instanceof CellSignalStrengthNr) {
                info = new MobileNetworkSignalInfo((CellIdentityNr) identity.get(),
                        (CellSignalStrengthNr) signalStrength);
                //fall back to the identity's values when the signal info reports zero
                if (info.cellTowerInfo.nrPci == 0) {
                    info.cellTowerInfo.nrPci = identity.getPCI();
                }
                if (info.cellTowerInfo.nrTac == 0) {
                    info.cellTowerInfo.nrTac = identity.getTAC();
                }
            }

        }
        return info;



    }



    /**
     * Decides whether the listener list must be rebuilt. Besides the count check, each listener's
     * isListening and isStarted flags, recorded by startListening, must still match the coarse
     * location and READ_PHONE_STATE grants, and the sorted listener slot ids must equal the sorted
     * subscription ids. Example: ids {7,3} and listener slots {3,7} both sort to {3,7}, so with
     * unchanged permissions no refresh happens.
     */
    private boolean needsRefresh()
    {

        //refresh when the listeners no longer match the active SIMs or the granted permissions
        if (listeners.size() != telephonyHelper.getActiveSimCount(context))
            return true;
        // Cloned before sorting, so the array object returned by the helper is not reordered.
        int[] subscriberIds = telephonyHelper.getSubscriptionIds(context).clone();
        int length = subscriberIds.length;
        int[] currentlyTrackedIds = new int[length];
        for (int listIndex = 0; listIndex < listeners.size() && length > listIndex; listIndex++)
        {
            CellStateListener nextListener = listeners.get(listIndex);
            if (nextListener == null)
                continue;
            currentlyTrackedIds[listIndex] = nextListener.slotId;
            if (nextListener.isListening != (ContextCompat.checkSelfPermission(this.context,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
            {
                return true;
            }
            if (nextListener.isStarted !=  (ContextCompat.checkSelfPermission(this.context,
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED))
            {
                return true;
            }
        }
        Arrays.sort(subscriberIds);
        Arrays.sort(currentlyTrackedIds);

        for (int i = 0; i < length; i++)
        {
            if (subscriberIds[i] != currentlyTrackedIds[i])
                return true;
        }
        return false;
    }
    /**
     * updatePending is set before the check. When no mobile NetworkInfo exists the call returns
     * false, and later scheduleUpdate calls post nothing until stopListening or restart clears the
     * flag.
     */
    private boolean startListeningIfNetwork()
    {
        this.updatePending = true;
        ConnectivityManager cm = (ConnectivityManager)this.context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = null;
        if (cm != null) {
            network = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        }
        if (network == null) {
            return false;
        }
        startListening();
        return true;
    }

    /**
     * The setNewest* methods share one pattern: null values are ignored, and the map is fetched
     * through getSubscriberMap, which may rebuild it and so drop earlier values. Values for
     * subscription ids that have no entry are dropped.
     */
    public void setNewestCellInfo(int subscriberId, List<CellInfo> cellInfo) {

        if (cellInfo == null)
            return;
        SparseArray<MNSIDataForSubscriber> subData = getSubscriberMap(this.context);
        if (subData != null && subData.get(subscriberId) != null)
            subData.get(subscriberId).newestCellInfo = cellInfo;
    }

    public void setNewestCellLocation(int subscriberId, CellLocation cellLocation) {
        if (cellLocation == null)
            return;
        SparseArray<MNSIDataForSubscriber> subData = getSubscriberMap(this.context);
        if (subData != null && subData.get(subscriberId) != null)
            subData.get(subscriberId).newestCellLocation = cellLocation;
    }

    public void setNewestCellTowerInfo(int subscriberId, CellTowerInfo towerInfo) {
        if (towerInfo == null)
            return;
        SparseArray<MNSIDataForSubscriber> subData = getSubscriberMap(this.context);
        if (subData != null && subData.get(subscriberId) != null)
            subData.get(subscriberId).newestCellTowerInfo = towerInfo;
    }



    /**
     * From Android 11 on, the entry also receives the info through getTelephonyDisplayInfo in
     * addition to the stored field.
     */
    public void setNewestDisplayInfo(int subscriberId, TelephonyDisplayInfo displayInfo) {
        if (displayInfo == null)
            return;
        SparseArray<MNSIDataForSubscriber> subData = getSubscriberMap(this.context);
        if (subData != null && subData.get(subscriberId) != null) {
            subData.get(subscriberId).newestTelephonyDisplayInfo = displayInfo;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                subData.get(subscriberId).getTelephonyDisplayInfo(displayInfo);
            }
        }
    }

    public void setNewestServiceState(int subscriberId, ServiceState state) {
        if (state == null)
            return;
        SparseArray<MNSIDataForSubscriber> subData = getSubscriberMap(this.context);
        if (subData != null && subData.get(subscriberId) != null) {
            subData.get(subscriberId).newestServiceState = state;
        }
    }



    public void setNewestSignalStrength(int subscriberId, SignalStrength signalStrength) {
        if (signalStrength == null)
            return;
        SparseArray<MNSIDataForSubscriber> subData = getSubscriberMap(this.context);
        if (subData != null && subData.get(subscriberId) != null) {
            subData.get(subscriberId).newestSignalStrength = signalStrength;
        }
    }

    /**
     * Rebuilds listener objects only when needsRefresh says so, under the instance lock that
     * startListening also holds. With a SubscriptionManager and READ_PHONE_STATE on Android 5.1 or
     * later, one listener is created per active subscription, and a null active list leaves the
     * list empty. Otherwise a single listener for the default subscription is used.
     */
    void refreshSubscriptions()
    {
        synchronized(this)
        {
            if (!needsRefresh())
                return;
            SubscriptionManager subManager = getSubscriptionManager(context);
            //and add back the new subscriptions
            this.listeners.clear();
            if (subManager == null)
            {
                listeners.add(new CellStateListener(this.context, telephonyHelper.getDefaultSubscriptionId(this.context)));
            }
            else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                    && ContextCompat.checkSelfPermission(this.context,
                        Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    List<SubscriptionInfo> subscriptions = subManager.getActiveSubscriptionInfoList();
                    if (subscriptions != null) {
                        for (SubscriptionInfo nextInfo : subscriptions) {
                            CellStateListener newListener = new CellStateListener(this.context, nextInfo.getSubscriptionId());

                            listeners.add(newListener);
                        }
                    }
                }
                else
                {
                    listeners.add(new CellStateListener(this.context, telephonyHelper.getDefaultSubscriptionId(this.context)));
                }

            }
        }
    }

    /**
     * Wraps the identity of a CellInfo in CellIdentityBase according to its concrete subclass.
     * TD-SCDMA and NR are recognised only on Android 10 and later; null or any other subclass
     * gives null.
     */
    public CellIdentityBase toIdentity(CellInfo info)
    {
        if (info instanceof CellInfoGsm)
        {
            CellInfoGsm m = (CellInfoGsm) info;
            return new CellIdentityBase(m.getCellIdentity());
        }
        else
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && info instanceof  CellInfoTdscdma)
        {
            CellInfoTdscdma i = (CellInfoTdscdma) info;
            return new CellIdentityBase(i.getCellIdentity());
        }
        else
        if (info instanceof CellInfoCdma)
        {
            CellInfoCdma m = (CellInfoCdma) info;
            return new CellIdentityBase(m.getCellIdentity());
        }
        else
        if (info instanceof CellInfoLte)
        {
            CellInfoLte l = (CellInfoLte) info;
            return new CellIdentityBase(l.getCellIdentity());
        }
        else
        if (info instanceof CellInfoWcdma)
        {
            CellInfoWcdma l = (CellInfoWcdma) info;
            return new CellIdentityBase(l.getCellIdentity());
        }
        else
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info instanceof CellInfoNr)
        {
            CellInfoNr l = (CellInfoNr) info;
            return new CellIdentityBase(l.getCellIdentity());
        }

        return null;

    }

    /**
     * Returns the identity of the first registration entry that is registered and carries a cell
     * identity. Below Android 11, or for a null state, it returns null.
     */
    public CellIdentityBase getRegisteredIdentity(ServiceState state)
    {
        if (state == null)
            return  null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            List<NetworkRegistrationInfo> list = state.getNetworkRegistrationInfoList();
            for (NetworkRegistrationInfo info : list)
            {
                if (info.isRegistered() && info.getCellIdentity() != null)
                    return new CellIdentityBase(info.getCellIdentity());
            }
        }
        return null;

    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    public List<CellSnapshot> getAllCellReadings() {
        SparseArray<MNSIDataForSubscriber> subData = getSubscriberMap(this.context);
        if (subData == null)
            return null;
        List<CellSnapshot> list = new ArrayList<>();
        for (int i = 0; i < subData.size(); i++)
        {
            MNSIDataForSubscriber d = subData.valueAt(i);
            if (d != null)
            {
                list.addAll(getCellReadings(d.subscriber));
            }
        }
        return list;

    }

    /**
     * Builds the snapshots for one subscription: a primary snapshot for the serving cell, then one
     * per unregistered cell in the newest cell info. Without coarse location no primary is made
     * and the list is returned empty, as it is for an unknown subscription id.
     */
    public List<CellSnapshot> getCellReadings(int subscriberId)
    {
        SparseArray<MNSIDataForSubscriber> subData = getSubscriberMap(this.context);
        List<CellSnapshot> list = new ArrayList<>();
        if (subData == null)
            return list;

        MNSIDataForSubscriber prim = subData.get(subscriberId);
        if (prim == null)
            return list;
        CellSnapshot primary = null;
        if (ContextCompat.checkSelfPermission(this.context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Two views of the serving cell are combined: the identity from the service state's
            // registration info, and the registered cell picked from the newest cell info list
            // together with its signal strength.
            CellIdentityBase registeredIdentity = getRegisteredIdentity(prim.newestServiceState);
            CellInfo inf = selectPrimaryCell(prim.newestCellInfo);
            CellIdentityBase identity = toIdentity(inf);
            CellSignalStrength signalStrength = getSignalStrength(inf);
            boolean cellRegistered;

            //fill in a missing PCI and TAC of the registered cell from the matching cell info
            if (identity != null && registeredIdentity != null) {
                if (registeredIdentity.isCellIdentity(4) &&
                        identity.isCellIdentity(4)) {
                    CellIdentityLte registeredLte = (CellIdentityLte) registeredIdentity.get();
                    CellIdentityLte lteIdentity = (CellIdentityLte) identity.get();
                    CellSignalStrengthLte sig = (CellSignalStrengthLte) signalStrength;

                    if (registeredLte.getMobileNetworkOperator() != null
                            && registeredLte.getMobileNetworkOperator().equalsIgnoreCase(lteIdentity.getMobileNetworkOperator())) {
                        if (registeredLte.getPci() == 0 && lteIdentity.getPci() > 0) {
                            registeredIdentity.setPCI(lteIdentity.getPci());
                        }
                        if (registeredLte.getTac() == 0 && lteIdentity.getTac() > 0) {
                            registeredIdentity.setTAC(lteIdentity.getTac());
                        }
                        //take the timing advance from the cell info
                        registeredIdentity.setLteTimingAdvance(sig.getTimingAdvance());
                    }

                }
                if (registeredIdentity.isCellIdentity(7) &&
                     identity.isCellIdentity(7)) {
                    CellIdentityNr registeredNr = (CellIdentityNr) registeredIdentity.get();
                    CellIdentityNr nrIdentity = (CellIdentityNr) identity.get();
                    if (registeredNr.getMccString() != null && registeredNr.getMncString() != null
                            && registeredNr.getMccString().equalsIgnoreCase(nrIdentity.getMccString())
                            && registeredNr.getMncString().equalsIgnoreCase(nrIdentity.getMncString())) {
                        if (registeredNr.getPci() == 0 && nrIdentity.getPci() > 0) {
                            registeredIdentity.setPCI(nrIdentity.getPci());
                        }
                        if (registeredNr.getTac() == 0 && nrIdentity.getTac() > 0) {
                            registeredIdentity.setTAC(nrIdentity.getTac());
                        }
                    }


                }
            }




            // On Android 11 and later with a stored service state, the registration identity,
            // patched above, becomes the snapshot identity and registration comes from the service
            // state. Otherwise the cell picked from the cell info list is used.
            if (prim.newestServiceState != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                cellRegistered = isRegistered2(prim.newestServiceState);
                identity = registeredIdentity;

            }
            else
            {
                cellRegistered = isCellRegistered(inf);
            }
            // The snapshot strength comes from the newest SignalStrength entry matching the chosen
            // identity's type; the cell info strength fetched above is used only for the LTE
            // timing advance.
            CellSignalStrength matchingStrength =
                    matchSignalStrength(identity, prim.newestSignalStrength);

            primary = new CellSnapshot(prim.subscriber, prim.simSlot, cellRegistered, Integer.MAX_VALUE, identity, matchingStrength, prim.newestTelephonyDisplayInfo);
            // The legacy SignalStrength and the tower info are attached as well; buildSignalInfo
            // falls back on them.
            primary.setSignalStrength(prim.newestSignalStrength);
            primary.setTowerInfo(prim.newestCellTowerInfo);




        }
        if (primary == null)
            return list;
        else
            list.add(primary);
        List<CellInfo> others = prim.newestCellInfo;
        if (others != null) {
            for (CellInfo other : others)
            {
                // Registered cells are skipped because the primary snapshot already represents the
                // serving cell.
                if (!other.isRegistered())
                    list.add(new CellSnapshot(prim.subscriber, prim.simSlot, other));
            }
        }
        return list;
    }

    /**
     * Same search as getRegisteredIdentity but returns the registration entry itself; the version
     * check repeats the annotation's requirement at run time.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    public NetworkRegistrationInfo getRegisteredRegistrationInfo(ServiceState state)
    {
        if (state == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return null;
        List<NetworkRegistrationInfo> regInfos = state.getNetworkRegistrationInfoList();
        for (NetworkRegistrationInfo regInfo : regInfos)
        {
            if (!regInfo.isRegistered())
                continue;

            CellIdentity ci = regInfo.getCellIdentity();
            if (ci != null)
                return regInfo;
        }
        return null;

    }

    /**
     * Looks up one entry through getSubscriberMap, so the call can trigger a rebuild; returns null
     * for unknown ids.
     */
    public MNSIDataForSubscriber getSubscriberData(int subscriberId)
    {
        SparseArray<MNSIDataForSubscriber> subData = getSubscriberMap(this.context);
        if (subData == null || subData.get(subscriberId) == null)
            return null;
        else
            return subData.get(subscriberId);
    }

    /**
     * Compares the sorted subscription ids and the READ_PHONE_STATE grant with those recorded at
     * the last rebuild, and stores the new values when they differ, so only the first call after a
     * change returns true. Example: ids {5,2} sort to {2,5}; if that equals the stored array and
     * the grant is unchanged, the result is false.
     */
    private boolean subscriberMapOutdated(Context context)
    {
        int[] ids = telephonyHelper.getSubscriptionIds(context).clone();
        Arrays.sort(ids);
        boolean phoneState = ContextCompat.checkSelfPermission(this.context,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        if (phoneState == mapBuiltWithPhoneState && Arrays.equals(ids, mapSubscriptionIds))
            return false;
        mapSubscriptionIds = ids;
        mapBuiltWithPhoneState = phoneState;
        return true;
    }

    /**
     * Returns the subscriber map, rebuilding it when it is outdated. With READ_PHONE_STATE on
     * Android 5.1 or later, the default subscription is added first and then each active
     * subscription, whose entry replaces the default one when the ids coincide. Otherwise only the
     * default subscription is stored.
     */
    public SparseArray<MNSIDataForSubscriber> getSubscriberMap(Context context)
    {
        // The active subscription ids and READ_PHONE_STATE are checked on every call, and every
        // setNewest* method goes through here, so
        // a rebuild replaces all stored per-subscriber values (newest cell info, service state,
        // signal strength and so on) with fresh empty entries.
        if (subscriberMapOutdated(context) || this.subscriberData == null) {
            this.subscriberData = new SparseArray<>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                && ContextCompat.checkSelfPermission(this.context,
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            {
                SubscriptionManager subManager = getSubscriptionManager(context);
                this.subscriberData.put(telephonyHelper.getDefaultSubscriptionId(context), new MNSIDataForSubscriber(
                        telephonyHelper.getDefaultSubscriptionId(context), telephonyHelper.getDefaultSlotIndex(context)));
                if (subManager != null
                        && ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED)
                {
                    List<SubscriptionInfo> subscriptions = subManager.getActiveSubscriptionInfoList();
                    if (subscriptions != null) {
                        for (SubscriptionInfo subData : subscriptions)
                            this.subscriberData.put(subData.getSubscriptionId(), new MNSIDataForSubscriber(subData.getSubscriptionId(), subData.getSimSlotIndex()));
                    }
                }
            }
            else {
                this.subscriberData.put(telephonyHelper.getDefaultSubscriptionId(context), new MNSIDataForSubscriber(
                        telephonyHelper.getDefaultSubscriptionId(context), telephonyHelper.getDefaultSlotIndex(context)));
            }
        }
        //update the slot index in case it is now available
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            for (int i = 0; i < subscriberData.size(); i++) {
                MNSIDataForSubscriber subscriber = subscriberData.valueAt(i);
                // This runs on every call, not only after a rebuild, so a slot that could not be
                // resolved earlier is retried each time.
                if (subscriber.subscriber != Integer.MAX_VALUE
                        && subscriber.simSlot == Integer.MAX_VALUE) {
                    subscriber.simSlot = telephonyHelper.getSlotIndex(context, subscriber.subscriber);
                }
            }
        }

        return subscriberData;

    }
    /**
     * Picks the serving cell from a cell info list: with several registered cells the first LTE
     * one wins, otherwise the first registered cell. Returns null when the list is null, empty or
     * has no registered cell. Example: registered [WCDMA, LTE] gives the LTE cell, and registered
     * [WCDMA, GSM] gives the WCDMA cell.
     */
    public CellInfo selectPrimaryCell(List<CellInfo> allCells)
    {
        CellInfo lteReg = null;
        List<CellInfo> regCells = new ArrayList<>();
        if (allCells == null || allCells.isEmpty())
            return null;
        for (int i = 0; i < allCells.size(); i++)
        {
            CellInfo cell = allCells.get(i);
            if (cell.isRegistered())
                regCells.add(cell);
        }

        if (regCells.size() > 1)
        {
            //if more than one cell reports being registered, prefer LTE
            for (CellInfo reg : regCells)
            {
                if (reg instanceof CellInfoLte) { lteReg = reg; break;}
            }
        }

        if (lteReg == null && regCells.size()  > 0) {
           return regCells.get(0);
        }
        return lteReg;
    }

    /**
     * Returns the technology-specific signal strength of a CellInfo. TD-SCDMA and unknown
     * subclasses give null, and NR is handled only on Android 10 and later.
     */
    public CellSignalStrength getSignalStrength(CellInfo cell)
    {
        if (cell == null)
            return null;
        if (cell instanceof  CellInfoGsm)
        {
            CellInfoGsm i = (CellInfoGsm) cell;
            return i.getCellSignalStrength();
        }
        else
            if (cell instanceof CellInfoCdma)
            {
                CellInfoCdma i = (CellInfoCdma) cell;
                return i.getCellSignalStrength();
            }
            else
                if (cell instanceof CellInfoLte)
                {
                    CellInfoLte i = (CellInfoLte) cell;
                    return i.getCellSignalStrength();
                }
                else
                    if (cell instanceof  CellInfoWcdma)
                    {
                        CellInfoWcdma i = (CellInfoWcdma) cell;
                        return i.getCellSignalStrength();
                    }
                    else
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell instanceof  CellInfoNr)
                        {
                            CellInfoNr i = (CellInfoNr) cell;
                            return i.getCellSignalStrength();
                        }
        return null;
    }

    /**
     * Scans the per-technology strengths of a SignalStrength and returns the first one whose class
     * matches the identity type; e.g. the list [LTE, NR] with an NR identity returns the NR entry.
     * Below Android 10 it always returns null.
     */
    public CellSignalStrength matchSignalStrength(CellIdentityBase identity, SignalStrength signalStrength)
    {
        if (identity == null || signalStrength == null)
            return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            for (CellSignalStrength nextStrength : signalStrength.getCellSignalStrengths()) {

                if ((identity.isCellIdentity(2)
                        && nextStrength instanceof CellSignalStrengthGsm)) {
                    return nextStrength;
                } else if (identity.isCellIdentity(3)
                        && nextStrength instanceof CellSignalStrengthCdma) {
                    return nextStrength;
                } else if (identity.isCellIdentity(4)
                        && nextStrength instanceof CellSignalStrengthLte) {
                    return nextStrength;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        && identity.isCellIdentity(5)
                        && nextStrength instanceof CellSignalStrengthTdscdma) {
                    return nextStrength;
                } else if ((identity.isCellIdentity(6)
                        && nextStrength instanceof CellSignalStrengthWcdma)) {
                    return nextStrength;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        && (identity.isCellIdentity(7)
                        && nextStrength instanceof CellSignalStrengthNr)) {
                    return nextStrength;
                }
            }
        }
        return null;
    }

    /**
     * Caches the system SubscriptionManager, falling back to SubscriptionManager.from when
     * getSystemService gives null. Below Android 5.1 it stays null.
     */
    public SubscriptionManager getSubscriptionManager(Context context)
    {
        if (subscriptionManager == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            subscriptionManager = (SubscriptionManager) context.getApplicationContext().getSystemService(
                    Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (subscriptionManager == null)
                subscriptionManager = SubscriptionManager.from(context.getApplicationContext());
        }
        return subscriptionManager;
    }

    /**
     * True exactly when a registration entry that is registered and has a cell identity exists,
     * since getRegisteredRegistrationInfo returns only registered entries; false below Android 11.
     */
    public boolean isRegistered2(ServiceState state)
    {
        if (state == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return false;
        NetworkRegistrationInfo registeredInfo = getRegisteredRegistrationInfo(state);
        if (registeredInfo == null)
            return false;
        else
            return registeredInfo.isRegistered();
    }

    public boolean isCellRegistered(CellInfo inf)
    {
        if (inf != null)
            return inf.isRegistered();
        else
            return false;
    }
    /**
     * Because stopListening clears updatePending, the update posted here is never suppressed by an
     * earlier pending one.
     */
    public void restart() {
        stopListening();
        scheduleUpdate();
    }

    /**
     * Re-registers all listeners: existing ones are detached through the previous
     * TelephonyManager, the list is refreshed, and each listener is registered with an event mask
     * built from the current grants. Service state, data connection and signal strengths are
     * always requested; cell location and cell info only with coarse location.
     */
    public void startListening() {
        synchronized (this) {
            if (telephonyManager != null) {
                for (CellStateListener listener: listeners ) {
                    telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
                    if (listener.callback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        telephonyManager.createForSubscriptionId(listener.slotId).unregisterTelephonyCallback(listener.callback);
                        listener.callback = null;
                    }
                }
            }
            refreshSubscriptions();
            int basicFlags = PhoneStateListener.LISTEN_SERVICE_STATE |
                    PhoneStateListener.LISTEN_DATA_CONNECTION_STATE;
            // The display-info flag is added only on exactly Android 11, and only with
            // READ_PHONE_STATE.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R
                    && ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED)
            {
                basicFlags |= PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED;
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                basicFlags |= PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_CELL_INFO;
            }
            basicFlags |= PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
            int mergedFlags = basicFlags;

            // Fetched after the old listeners are detached, so the detach loop above uses the
            // manager from the previous start.
            telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            //remember the permissions each listener was registered with
            for (CellStateListener listener : listeners) {
                // These flags record the grants at registration time; needsRefresh compares them
                // with the current grants to detect a permission change.
                listener.isListening = (ContextCompat.checkSelfPermission(this.context,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                listener.isStarted = (ContextCompat.checkSelfPermission(this.context,
                        Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // From Android 7 on, each listener is registered with a manager bound to
                        // its slotId through createForSubscriptionId.
                        TelephonyManager specificManager = this.telephonyManager.createForSubscriptionId(listener.slotId);
                        specificManager.listen(listener, mergedFlags);
                    } else {
                        telephonyManager.listen(listener, mergedFlags);

                    }
                } catch (SecurityException se) {
                    AnalyticsTracker.getInstance(Global1.instance).logException(se, null);
                }

                // On Android 12 and later a TelephonyCallback is also registered, only with both
                // coarse location and READ_PHONE_STATE and only when the listener has none yet, so
                // repeated starts do not stack callbacks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && listener.isListening
                    && ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED
                    && listener.callback == null)
                {
                    try {
                        telephonyManager.createForSubscriptionId(listener.slotId)
                                .registerTelephonyCallback(listener.callbackExecutor, listener.createCallback());
                    }
                    catch (SecurityException e) {
                        e.printStackTrace();
                        AnalyticsTracker.getInstance(Global1.instance).logException(e, null);
                    }
                }

            }

        }
    }
    /**
     * Posts startListeningIfNetwork to a background thread so registration runs off the caller's
     * thread; the handler thread is created once, on first use.
     */
    public void scheduleUpdate() {

        if (handler == null)
            handler = HandlerThreads.newHandlerThreadWithId("NetworkUtilityThread", Process.THREAD_PRIORITY_BACKGROUND);
        if (!updatePending) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    startListeningIfNetwork();

                }
            });
        }
    }

    /**
     * Detaches all listeners and empties the list; the subscriber map and its stored values are
     * kept.
     */
    public void stopListening() {
        unregisterListeners();
    }
}
