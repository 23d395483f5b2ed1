/*
 * Gathers per-subscription telephony snapshots (signal strength, cell info, service state, display
 * info and tower info) and the latest location fix, and turns each complete snapshot into a mobile
 * signal record. The record is saved, sent to listeners and can start a periodic diagnostic test.
 * storeSignalStrength, storeCellInfo, storeServiceState and storeCellTowerInfo each write the
 * newest value into the subscriber's cache entry and then call checkToCreateSignalInfo, which
 * checks the entry with isDataComplete, builds the record with createSignalInfo and saves it with
 * saveSignalInfo. A record that fails to save is queued; storeLocation retries the queue once a
 * newer fix arrives and drops entries older than 30 seconds. Separate paths insert no-network
 * rows, and one shared instance held by getInstance owns the location, subscriber cache and queue.
 */
package app.signal2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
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

import events.MultipleRegisteredCellInfoEvent;
import com.pelmelix.sdk.interfaces.listener.NetworkInfoListener;
import com.pelmelix.sdk.network.NetworkUtils;
import com.pelmelix.sdk.utility.AnalyticsCrashReporter;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.utility.MonitoringStats;
import com.pelmelix.sdk.utility.NetworkDataUtility;
import com.pelmelix.sdk.utility.NetworkDiagnosticManager;
import com.pelmelix.sdk.utility.NetworkDiagnosticTools;
import com.pelmelix.sdk.utility.PermissionChecker;
import com.pelmelix.sdk.utility.SignalStrengthReader;
import com.pelmelix.sdk.utility.StackTraceFormatter;
import com.pelmelix.sdk.utility.SubscriberCompletenessChecker;
import com.pelmelix.sdk.utility.TimeZoneUtil;
import com.pelmelix.sdk.utility.LocationCollector;
import com.pelmelix.sdk.vo.CellIdentityBase;
import com.pelmelix.sdk.vo.CellTowerInfo;
import com.pelmelix.sdk.vo.LocationEx;
import com.pelmelix.sdk.vo.MNSIDataForSubscriber;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;
import com.pelmelix.sdk.vo.NetworkDiagnosticTestConfig;
import com.pelmelix.sdk.vo.NoNetworkSignalInfo;
import com.pelmelix.sdk.vo.TrafficDelta;

import org.greenrobot.eventbus.EventBus;

import app.stats.db.AppSession;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds shared mutable state (location, subscriber cache, queue, last test time) that the public
 * entry points read and write, so every caller must go through the instance returned by
 * getInstance.
 */
public class NetworkMonitor {

    /**
     * Assigned only in getInstance, after the constructor returns; the constructor reads it to
     * refuse a second instance.
     */
    private static NetworkMonitor instance = null;

    static M2SdkLogger logger = M2SdkLogger.getLogger();
    /**
     * Null until the first addListener call, which is why removeListener and notifyListeners check
     * for null; copy-on-write lets listeners be added or removed while notifyListeners iterates.
     */
    private CopyOnWriteArrayList<NetworkInfoListener> listeners;
    AppSession dataStore;
    NetworkDataUtility trafficStatsHelper;
    /**
     * Best fix so far, replaced only through updateLocation; it stays null until a fix exists, and
     * while it is null isDataComplete returns false and no record is created.
     */
    private LocationEx location;

    /**
     * keepLatestRecord cuts this list down to its last element and inserts the earlier entries
     * that have no id yet.
     */
    CopyOnWriteArrayList<MobileNetworkSignalInfo> recentSignalInfos = new CopyOnWriteArrayList<MobileNetworkSignalInfo>();

    /**
     * Epoch milliseconds of the last test start; starting at 0 means the first eligible record
     * passes the 5-minute gap at once.
     */
    private long lastNdtTestTime = 0;
    /**
     * Keyed by the record's network type code; saveSignalInfo replaces the entry on each
     * successful save, so it keeps the last saved record per type.
     */
    private SparseArray<MobileNetworkSignalInfo> signalInfoByNetworkType = new SparseArray<>();

    /**
     * saveNoNetworkState records an out-of-service row only while this value differs from 3.
     */
    private int lastServiceState = ServiceState.STATE_IN_SERVICE;

    private LocationCollector locationHelper = null;
    private NetworkDiagnosticManager ndtTestRunner;
    private NetworkDiagnosticTools diagnosticTools;
    private SubscriptionManager subscriptionManager = null;
    /**
     * Cache keyed by subscription id; getSubscriberData rebuilds it whenever it is null or
     * isSubscriberCacheStale reports a change.
     */
    private SparseArray<MNSIDataForSubscriber> subscriberData = null;

    /**
     * Records that saveSignalInfo refused; checkQueueForBetterLocation either saves them with a
     * newer fix or drops them after 30 seconds.
     */
    private CopyOnWriteArrayList<MobileNetworkSignalInfo> queuedSignalInfos = new CopyOnWriteArrayList<>();
    /**
     * Every contextRef.get() in this class reads the application context stored here by the
     * constructor.
     */
    private WeakReference<Context> contextRef;

    /**
     * Throws only when getInstance has already stored an instance, because this constructor never
     * assigns the static field itself.
     */
    public NetworkMonitor(Context context) throws Exception {
    
        if (instance != null) {
            throw new Exception("This is a singleton.  Only one instance should be created.");
        }

        // Only the application context is kept, while AppSession and NetworkDataUtility receive
        // the context exactly as it was passed in.
        this.contextRef = new WeakReference<>( context.getApplicationContext() );
        ndtTestRunner = NetworkDiagnosticManager.getInstance(contextRef.get());
        diagnosticTools = NetworkDiagnosticTools.getInstance();
        dataStore = AppSession.getInstance( context );
        trafficStatsHelper = NetworkDataUtility.getInstance( context );
        locationHelper = LocationCollector.getInstance();
    }

    /**
     * Returns true only when a location fix and a new signal strength exist, the API-specific
     * parts are present, and no two registered cells share a technology tag. For example,
     * registered LTE plus registered NR posts a MultipleRegisteredCellInfoEvent but still passes,
     * while two registered LTE cells post the event and return false.
     */
    private boolean isDataComplete(MNSIDataForSubscriber mnsiData) {
        logForSimSlot(mnsiData.simSlot,"isCompleteMNSI MNSIDataForSubscriber " + mnsiData.toString( location ) );
        // Both a fix and an unconsumed signal strength are required; checkToCreateSignalInfo
        // clears the strength after each creation, so each strength yields at most one record.
        if( location != null && mnsiData.newestSignalStrength != null ) {
            // From API 30 the service state is required, because createSignalInfo takes the tower
            // identity from it.
            if (Build.VERSION.SDK_INT >= 30) {
                if (mnsiData.newestServiceState == null) {
                    return false;
                }
            }

            // Updating missed cell info for android api < 30 if location permission are granted
            if( Build.VERSION.SDK_INT <= 29 ) {
                // Up to API 29 the cell info is re-read here whenever location is granted (coarse
                // up to API 28, fine on API 29), which overwrites whatever storeCellInfo last
                // stored for this subscriber.
                if (Build.VERSION.SDK_INT < 29 ? PermissionChecker.isCoarseLocationGranted(this.contextRef.get())
                        : hasLocationPermission(this.contextRef.get())) {
                    mnsiData.newestCellInfo = mnsiData.getTelephonyManagerForSubscriber(this.contextRef.get()).getAllCellInfo();
                }
            }

            // Up to API 29 the record is built from cell info alone, so a missing list, including
            // one the refresh above could not fetch, blocks creation.
            if( Build.VERSION.SDK_INT <= 29 ) {
                if (mnsiData.newestCellInfo == null) {
                    return false;
                }
            }

            // storeDisplayInfo sets this without starting a check, so on API 30+ completeness is
            // reached only on a later call from one of the other store methods.
            if (Build.VERSION.SDK_INT >= 30) {
                if (mnsiData.newestTelephonyDisplayInfo == null) {
                    return false;
                }
            }

            // The count catches several registered cells of different technologies; the map
            // catches a second registered cell of a technology already seen.
            int registeredCellInfoCount = 0;
            HashMap<String, CellInfo> cellInfoTypesMap = new HashMap<>();

            if( mnsiData.newestCellInfo != null ) {
                for (CellInfo ci : mnsiData.newestCellInfo) {
                    if( ci.isRegistered() ) {
                        registeredCellInfoCount++;
                    }

                    // getCellInfoType returns "" for unhandled classes, so two registered cells of
                    // unhandled types also collide here on the "" key.
                    if (ci.isRegistered() && cellInfoTypesMap.containsKey(getCellInfoType(ci))) {
                        // The event payload maps the index as a string ("0", "1", ...) to each
                        // cell's toString, covering every cell and not only the registered ones.
                        HashMap<String, Object> multipleNetworksInfo = new HashMap<>();
                        for (int i = 0; i < mnsiData.newestCellInfo.size(); i++) {
                            multipleNetworksInfo.put(Integer.toString(i), mnsiData.newestCellInfo.get(i).toString());
                        }
                        EventBus.getDefault().post(new MultipleRegisteredCellInfoEvent(multipleNetworksInfo));
                        return false;
                    }

                    if (ci.isRegistered()) {
                        cellInfoTypesMap.put(getCellInfoType(ci), ci);
                    }
                }

                // Reached only when no technology repeats; the event is still posted, but the
                // method goes on and can return true.
                if (registeredCellInfoCount > 1) {
                    HashMap<String, Object> multipleNetworksInfo = new HashMap<>();
                    for (int i = 0; i < mnsiData.newestCellInfo.size(); i++) {
                        multipleNetworksInfo.put(Integer.toString(i), mnsiData.newestCellInfo.get(i).toString());
                    }
                    EventBus.getDefault().post(new MultipleRegisteredCellInfoEvent(multipleNetworksInfo));
                }
            }

            // Reused here as a tag-to-identity map for the service-state registrations; only
            // entries that are registered, carry an identity and list the data service take part.
            HashMap<String, Object> multipleNetworksInfo = new HashMap<>();

            if (Build.VERSION.SDK_INT >= 30) {
                ServiceState state = mnsiData.newestServiceState;
                if (state != null) {
                    int registeredCellIdentityCount = 0;
                    for (NetworkRegistrationInfo info : state.getNetworkRegistrationInfoList()) {
                        if (info.isRegistered() && info.getCellIdentity() != null && info.getAvailableServices().contains(NetworkRegistrationInfo.SERVICE_TYPE_DATA)) {
                            registeredCellIdentityCount++;
                            if (multipleNetworksInfo.containsKey(getCellIdentityType(info.getCellIdentity()))) {
                                HashMap<String, Object> multipleNetworksInfo2 = new HashMap<>();
                                for (int i = 0; i < mnsiData.newestServiceState.getNetworkRegistrationInfoList().size(); i++) {
                                    multipleNetworksInfo2.put(Integer.toString(i), mnsiData.newestServiceState.getNetworkRegistrationInfoList().get(i).toString());
                                }
                                EventBus.getDefault().post(new MultipleRegisteredCellInfoEvent(multipleNetworksInfo2));
                                // A second data registration of a technology already seen rejects
                                // the snapshot, just as duplicate registered cells do above.
                                return false;
                            }

                            multipleNetworksInfo.put(getCellIdentityType(info.getCellIdentity()), info.getCellIdentity());
                        }
                    }

                    // Several data registrations of different technologies are reported through
                    // the event but do not block the record.
                    if (registeredCellIdentityCount > 1) {
                        HashMap<String, Object> multipleNetworksInfo2 = new HashMap<>();
                        for (int i = 0; i < mnsiData.newestServiceState.getNetworkRegistrationInfoList().size(); i++) {
                            multipleNetworksInfo2.put(Integer.toString(i), mnsiData.newestServiceState.getNetworkRegistrationInfoList().get(i).toString());
                        }
                        EventBus.getDefault().post(new MultipleRegisteredCellInfoEvent(multipleNetworksInfo2));
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Synchronized so two threads cannot both see a null instance; if the constructor throws, the
     * error is logged and reported and null is returned, and the next call tries again.
     */
    public synchronized static NetworkMonitor getInstance(Context context) {
        if( NetworkMonitor.instance == null ) {
            try {
                NetworkMonitor.instance = new NetworkMonitor(context);
            } catch (Exception e) {
                logger.e( "NetworkMonitoringController", "Error - " + e.getMessage() );
                e.printStackTrace();
                AnalyticsCrashReporter.getInstance().recordException(e, null);
            }
        }

        return NetworkMonitor.instance;
    }

    /**
     * Starts a test only when at least 300,000 ms (5 × 60 × 1000) have passed since the last
     * start, no test is running, and the record has network MCC, MNC and tower info. The timestamp
     * is set before runTest, so a run that fails still blocks the next one for five minutes.
     */
    private void runNdtTestIfDue(MobileNetworkSignalInfo info) {
        logForSimSlot(info.simSlot, info.simSlot + " checkToRunNdtTest MobileNetworkSignalInfo " + info.toString());

        if( (System.currentTimeMillis() - this.lastNdtTestTime) >= 5 * 60 * 1000
                && diagnosticTools.isTestRunning()==false
                && info.networkMnc!=null && info.networkMcc!=null && info.cellTowerInfo != null) {

            this.lastNdtTestTime = System.currentTimeMillis();
            NetworkDiagnosticTestConfig config = new NetworkDiagnosticTestConfig( 2048*1000, 3, 3 );

            // The runner is fetched again with the current context before each run instead of
            // relying on the instance cached by the constructor.
            ndtTestRunner = NetworkDiagnosticManager.getInstance(contextRef.get() );
            ndtTestRunner.runTest(config, info, null, NetworkUtils.getActiveDataNetwork(contextRef.get()));
        }
    }

    /**
     * Produces the technology tag that isDataComplete uses for duplicate detection; TDSCDMA is
     * checked only from API 29 and NR only from API 30, and any other class gives "".
     */
    private String getCellInfoType(CellInfo info) {
        if(info instanceof CellInfoGsm) {
            return "gsm";
        } else if(info instanceof CellInfoWcdma) {
            return "wcdma";
        } else if (info instanceof CellInfoLte) {
            return "lte";
        } else if (info instanceof CellInfoCdma) {
            return "cdma";
        }
        if (Build.VERSION.SDK_INT >= 29) {
            if (info instanceof CellInfoTdscdma) {
                return "tdscdma";
            }
        }
        if (Build.VERSION.SDK_INT >= 30) {
            if (info instanceof CellInfoNr) {
                return "nr";
            }
        }
        return "";
    }

    /**
     * Keeps the better of the stored fix and the best last known one according to
     * selectBetterLocation, then passes the result to saveLocation; location can stay null when
     * neither source has a fix.
     */
    private void updateLocation() {

        LocationEx loc = locationHelper.getBestLastKnownLocation(contextRef.get());
        location = locationHelper.selectBetterLocation(loc, location);
        locationHelper.saveLocation(contextRef.get(), location, 2);
    }

    private void queueForBetterLocation(MobileNetworkSignalInfo mnsiInfo) {
        // The record is queued as it is, with its own timeStamp, which checkQueueForBetterLocation
        // later compares against the 30-second expiry.
        logForSimSlot(mnsiInfo.simSlot,"queueMSNIForBetterLocation MobileNetworkSignalInfo " + mnsiInfo.toString() );
        queuedSignalInfos.add(mnsiInfo);
    }

    /**
     * Falls back to 1 when there is no SubscriptionManager, no phone-state permission or no active
     * subscription array; otherwise it returns the array length, which can be 0.
     */
    private int getSubscriptionCount() {

        SubscriptionManager manager = getSubscriptionManager( contextRef.get() );
        if( manager == null || PermissionChecker.isPhoneStateGranted(SdkController.getAppContext()) == false ) {
            return 1;
        } else {
            SubscriptionInfo[] subscriptions = SdkController.getActiveSubscriptions(contextRef.get(), manager);
            if( subscriptions == null ) {
                return 1;
            }
            return subscriptions.length;
        }

    }

    /**
     * The cache counts as stale when it is missing, its size differs from getSubscriptionCount, or
     * an id from getSubscriptionIds has no entry. For example, a cache holding only the default id
     * while two SIMs are active gives size 1 against a count of 2, so it is rebuilt.
     */
    private boolean isSubscriberCacheStale() {

        if( subscriberData == null ) {
            return true;
        }

        if( subscriberData.size() != getSubscriptionCount() ) {
            return true;
        }

        for( int subscriberId : getSubscriptionIds() ) {
            if( subscriberData.get(subscriberId) == null ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same tags as getCellInfoType but for CellIdentity classes, used when isDataComplete compares
     * service-state registrations.
     */
    private String getCellIdentityType(CellIdentity info) {
        if(info instanceof CellIdentityGsm) {
            return "gsm";
        } else if(info instanceof CellIdentityWcdma) {
            return "wcdma";
        } else if (info instanceof CellIdentityLte) {
            return "lte";
        } else if (info instanceof CellIdentityCdma) {
            return "cdma";
        }
        if (Build.VERSION.SDK_INT >= 29) {
            if (info instanceof CellIdentityTdscdma) {
                return "tdscdma";
            }
        }
        if (Build.VERSION.SDK_INT >= 30) {
            if (info instanceof CellIdentityNr) {
                return "nr";
            }
        }
        return "";
    }

    /**
     * Starts from a record built from the SignalStrength. With coarse location granted, it
     * replaces that record with one built from the selected cell and its tower; without it, it
     * only attaches the stored tower info. A one-element list is returned only when the result has
     * a dbm value of 0 or less; otherwise, or when any exception is caught, it returns null.
     */
    private List<MobileNetworkSignalInfo> createSignalInfo(MNSIDataForSubscriber mnsiDataForSubscriber, boolean shouldUseAllCellInfo) {

        logForSimSlot( mnsiDataForSubscriber.simSlot,"createMNSI mnsiDataForSubscriber " + mnsiDataForSubscriber.toString() );
        MobileNetworkSignalInfo info = new MobileNetworkSignalInfo();

        try {
            // Get the Signal strength
            // This is the mapped signal strength
            if (mnsiDataForSubscriber.newestSignalStrength != null) {
                info = SignalStrengthReader.toMobileNetworkSignalInfo(mnsiDataForSubscriber.newestSignalStrength);
            } else {
                info = null;
            }

            // Needed later for the active-network debug log and for reading the roaming flag of
            // the mobile network.
            ConnectivityManager connectivityManager = (ConnectivityManager) SdkController.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            if (Build.VERSION.SDK_INT >= 23) {
                logger.d("NetworkMonitoringController", "Active Network = " + connectivityManager.getActiveNetwork());
            }

            if (PermissionChecker.isCoarseLocationGranted(SdkController.getAppContext())) {
                // A registered LTE cell is preferred when several cells are registered; with no
                // registered cell this is null and the builders below return null.
                CellInfo cellInfo = selectCellInfo(mnsiDataForSubscriber.newestCellInfo);

                CellIdentityBase cellTower;
                MobileNetworkSignalInfo cellInfoMnsi;
                // Used for normal collection from API 29, when the tower comes from the service
                // state. On API 29 getCellIdentityFromServiceState returns null, so the PCI/TAC
                // fill is skipped and the cell-info identity stays in use.
                if (shouldUseAllCellInfo == false && Build.VERSION.SDK_INT > 28) {
                    cellTower = getCellIdentityBase(cellInfo);
                    CellIdentityBase cellInfoTower = getCellIdentityFromServiceState(mnsiDataForSubscriber.newestServiceState);

                    // Fill in missing PCI/TAC of the service state tower from the cell info tower
                    if (cellTower != null && cellInfoTower != null) {
                        // Here cellTower comes from the selected CellInfo and cellInfoTower from
                        // the ServiceState; the CellIdentityLte casts that follow rely on both
                        // isCellIdentity(4) checks passing.
                        if(cellInfoTower.isCellIdentity(4)
                                && cellTower.isCellIdentity(4)) {
                            CellIdentityLte cellInfoTowerLte = (CellIdentityLte)cellInfoTower.get();
                            CellIdentityLte cellTowerLte = (CellIdentityLte)cellTower.get();
                            if( cellInfoTowerLte.getMobileNetworkOperator().equalsIgnoreCase( cellTowerLte.getMobileNetworkOperator() ) ) {
                                // A PCI or TAC of 0 counts as missing and is replaced only by a
                                // positive value; for example, a service-state PCI of 0 with a
                                // cell-info PCI of 215 becomes 215.
                                if( cellInfoTowerLte.getPci() == 0 && cellTowerLte.getPci() > 0 ) {
                                    cellInfoTower.setPCI( cellTowerLte.getPci() );
                                }

                                if( cellInfoTowerLte.getTac() == 0 && cellTowerLte.getTac() > 0 ) {
                                    cellInfoTower.setTAC( cellTowerLte.getTac() );
                                }
                            }
                        }

                        if( cellInfoTower.isCellIdentity(7)
                                && cellTower.isCellIdentity(7)) {

                            CellIdentityNr cellInfoTowerNr = (CellIdentityNr)cellInfoTower.get();
                            CellIdentityNr cellTowerNr = (CellIdentityNr)cellTower.get();
                            // The NR fill needs matching MCC and MNC strings, compared without
                            // case; the null checks apply only to the service-state identity.
                            if (cellInfoTowerNr.getMccString() != null
                                    && cellInfoTowerNr.getMncString() != null
                                    && cellInfoTowerNr.getMccString().equalsIgnoreCase(cellTowerNr.getMccString())
                                    && cellInfoTowerNr.getMncString().equalsIgnoreCase(cellTowerNr.getMncString())) {
                                if (cellInfoTowerNr.getPci() == 0 && cellTowerNr.getPci() > 0) {
                                    cellInfoTower.setPCI(cellTowerNr.getPci());
                                }

                                if (cellInfoTowerNr.getTac() == 0 && cellTowerNr.getTac() > 0) {
                                    cellInfoTower.setTAC(cellTowerNr.getTac());
                                }
                            }
                        }
                    }
                    // From API 30 the patched service-state identity becomes the tower. If that
                    // identity is null, getMatchingSignalStrength and buildSignalInfoFromBase both
                    // return null and no record is produced.
                    if (Build.VERSION.SDK_INT >= 30) {
                        cellTower = cellInfoTower;
                    }

                    // The strength is matched to the tower's technology from the full
                    // SignalStrength, while firstAvailableSignal comes from the selected cell
                    // itself.
                    CellSignalStrength signal = getMatchingSignalStrength(cellTower, mnsiDataForSubscriber.newestSignalStrength);
                    CellSignalStrength firstAvailableSignal = getCellSignalStrength3(cellInfo);
                    // Timing advance is copied from the selected cell's own LTE strength onto the
                    // tower; buildSignalInfoFromBase uses it only if the new record has none and
                    // the value lies in 0..1282.
                    if (signal instanceof CellSignalStrengthLte
                            && firstAvailableSignal instanceof CellSignalStrengthLte) {
                        int timingAdvanceFirstAvailableSignal = ((CellSignalStrengthLte) firstAvailableSignal).getTimingAdvance();
                        cellTower.setLteTimingAdvance(timingAdvanceFirstAvailableSignal);
                    }

                    cellInfoMnsi = buildSignalInfoFromBase(cellTower, signal);
                } else {
                    // Taken when all cell info is requested or below API 29: the record pairs the
                    // selected cell's identity with that cell's own signal strength.
                    cellTower = getCellIdentityBase(cellInfo);
                    cellInfoMnsi = buildSignalInfo(cellInfo, getCellSignalStrength3(cellInfo));
                }

                // Only an LTE tower can receive a secondary NR tower, taken from the full cell
                // list.
                setSecondaryCellTower(cellInfoMnsi, cellTower, mnsiDataForSubscriber.newestCellInfo);

                // Below API 29 the cell-info record lacks these values, so they are copied from
                // the record decoded from SignalStrength.
                if (Build.VERSION.SDK_INT < 29 && info != null && cellInfoMnsi != null) {
                    cellInfoMnsi.lteRssnr = info.lteRssnr;
                    cellInfoMnsi.lteSignalStrength = info.lteSignalStrength;
                    cellInfoMnsi.gsmBitError = info.gsmBitError;
                }

                // The cell-based result replaces the SignalStrength record even when it is null,
                // for example when no cell is registered, and a null here ends with a null return.
                info = cellInfoMnsi;
            } else if( mnsiDataForSubscriber.newestCellTowerInfo != null ) {
                info.cellTowerInfo = mnsiDataForSubscriber.newestCellTowerInfo;
            }

            // A missing dbm or a positive one yields no record; for example -95 and 0 pass while 5
            // is dropped.
            if( info != null && info.dbm != null && info.dbm <= 0 ) {
                // The roaming flag comes from the TYPE_MOBILE network info and is left untouched
                // when that info is null.
                NetworkInfo activeNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (activeNetworkInfo != null)
                    info.roaming = activeNetworkInfo.isRoaming();
                info.simSlot = mnsiDataForSubscriber.simSlot;
                info.timeStamp = System.currentTimeMillis();
                info.timeZone = TimeZoneUtil.getTimeZoneName();
                // Fills phone type, network types and operator codes; the MCC and MNC set here are
                // later required by runNdtTestIfDue.
                populateFromTelephony(info, mnsiDataForSubscriber.getTelephonyManagerForSubscriber(contextRef.get()));

                info.isUsingCarrierAggregation = mnsiDataForSubscriber.isUsingCarrierAggregation;
                info.is5GConnected = mnsiDataForSubscriber.is5GConnected;
                if (Build.VERSION.SDK_INT >= 30 && mnsiDataForSubscriber.newestTelephonyDisplayInfo != null) {
                    info.overrideNetworkType = mnsiDataForSubscriber.newestTelephonyDisplayInfo.getOverrideNetworkType();
                }

                // Location is applied last, after the timestamp is set, and saveSignalInfo
                // compares the two times; without a fix locationTimeStamp stays unset and the save
                // is refused.
                applyLocation(info);
                List<MobileNetworkSignalInfo> infoList = new ArrayList<>();
                infoList.add(info);
                return infoList;
            }
        } catch (Exception e) {
            String stackTrace = StackTraceFormatter.formatStackTrace(e);
            logger.e("Throughput", "Error: " + e.getLocalizedMessage(), stackTrace);
            e.printStackTrace();
            AnalyticsCrashReporter.getInstance().recordException(e, null);
        }

        return null;
    }

    // Check if any queued signal info has now a better location
    // Also save signal info that the queue time expire
    private void checkQueueForBetterLocation() {
        // Nothing happens without a current fix, so queued records simply wait for the first
        // location.
        if( queuedSignalInfos.size() > 0 && location != null ) {
            List<MobileNetworkSignalInfo> updateList = new ArrayList<>();
            for( MobileNetworkSignalInfo info : queuedSignalInfos ) {

                logForSimSlot(info.simSlot,"checkMSNIQueueForBetterLocation");
                // A record is refreshed when it has no fix time or the current fix is newer. For
                // example, a record with locationTimeStamp 50,000 and a fix time of 52,000 takes
                // the new coordinates and tries to save again.
                if( info.locationTimeStamp == null || location.getTime() > info.locationTimeStamp ) {
                    info.locationTimeStamp = location.getTime();
                    info.latitude = location.getLatitude();
                    info.longitude = location.getLongitude();
                    info.accuracy = location.getAccuracy();
                    info.locationProvider = location.getProvider();
                    info.indoorOutdoorWeight = location.indoorOutdoorWeight;

                    // With no subscriber the antenna-change rule cannot apply, so saving needs a
                    // network type above 0 and |timeStamp − locationTimeStamp| < 6000. For
                    // example, timeStamp 100,000 with a fix at 103,000 saves, while a fix at
                    // 120,000 leaves the record queued.
                    if( saveSignalInfoWithoutSubscriber(info.simSlot, info, false) ) {
                        updateList.add(info);
                    }
                } else if(location.getTime() <= info.locationTimeStamp) {
                    // Expires in 30 seconds
                    if( System.currentTimeMillis() - info.timeStamp > 30 * 1000 ) {
                        // An expired record leaves the queue without being saved; records that are
                        // still young or failed to save stay for the next call.
                        updateList.add(info);
                    }
                }
            }

            if( updateList.size() > 0 ) {
                // Removal happens after the loop, in one call, using the list of saved or expired
                // records gathered above.
                queuedSignalInfos.removeAll(updateList);
            }
        }

    }

    /**
     * Writes the message both to the per-slot completeness log, which releaseSimSlot clears, and
     * to the debug logger.
     */
    private void logForSimSlot(int i, String message) {
        SubscriberCompletenessChecker.logSubscriberEvent( i, "NetworkMonitoringController " + message );
        logger.d("NetworkMonitoringController", message);
    }

    // Try to build a signal info record for a specific subscription (sim)
    // Call every time we get new data from a specific subscriber (sim)
    // e.g. new signal strength, new Cell info or new towerInfo
    private void checkToCreateSignalInfo(int subscriberId, boolean checkForNdtTest) {
        // Make sure subscriber data exists and store
        // Check if we have everything for the given subscriber (i.e. network stuff, signal strength, location)
        SparseArray<MNSIDataForSubscriber> subscriberData = getSubscriberData( SdkController.getAppContext() );
        // The local map hides the field of the same name. getSubscriberData can rebuild the cache
        // with new entries, which drops every stored signal strength, cell info and service state.
        if( subscriberData != null && subscriberData.get(subscriberId) != null ) {
            logForSimSlot( subscriberData.get(subscriberId).simSlot, "checkToCreateMNSI subscriber " + subscriberId + " checkForNdtTest " +  checkForNdtTest);
            // isDataComplete may also replace the entry's cell info on API 29 and below before
            // createSignalInfo reads it.
            if( isDataComplete(subscriberData.get(subscriberId)) ) {
                // Create and save the signal info
                List<MobileNetworkSignalInfo> infoList = createSignalInfo( this.subscriberData.get(subscriberId), false );
                if( infoList != null ) {
                    for (MobileNetworkSignalInfo signalInfo : infoList) {
                        // A record that fails the completeness check is skipped by continue, which
                        // also skips the reset of the signal strength and the listener call, so
                        // the same strength can produce a record on the next store call.
                        SubscriberCompletenessChecker checker = new SubscriberCompletenessChecker( this.contextRef.get() );
                        if(checker.checkCompleteness( subscriberData.get(subscriberId).simSlot, signalInfo ) == false ){
                            continue;
                        }
                        // A refused save, for example one whose fix is more than 6 seconds from
                        // the record time, queues the record until storeLocation brings a newer
                        // fix.
                        if( saveSignalInfo( subscriberId, signalInfo, subscriberData.get(subscriberId), false ) == false ) {
                            // Could not save, queue for later save
                            queueForBetterLocation(signalInfo);
                        } else {
                            // Every caller in this class passes true, so a successful save always
                            // reaches the 5-minute test check.
                            if( checkForNdtTest ) {
                                logger.d("NetworkMonitoringController", "subscriber " + subscriberId + " checkToCreateMNSI MNSI Saved" );
                                runNdtTestIfDue(signalInfo);
                            }
                        }

                        // Set this when we create, so that we don't create again until we get a new value for signal strength
                        subscriberData.get(subscriberId).newestSignalStrength = null;

                        // Listeners are told about the record whether it was saved or only queued.
                        logger.d("NetworkMonitoringController", "subscriber " + subscriberId + " checkToCreateMNSI Notify Listeners" );
                        notifyListeners(signalInfo);
                    }
                }
            }
        }
    }

    /**
     * Locks on this instance, like keepLatestRecord; it refreshes the fix first, and the GPS flag
     * and coordinates are set only when a fix exists.
     */
    private void applyLocation( MobileNetworkSignalInfo info ) {
        synchronized ( this ) {
            updateLocation();

            if (info != null && location != null ) {
                info.gpsAvailable = this.locationHelper.isGpsEnabled(contextRef.get());

                if( location != null ) {
                    info.locationTimeStamp = location.getTime();
                    info.latitude = location.getLatitude();
                    info.longitude = location.getLongitude();
                    info.accuracy = location.getAccuracy();
                    info.locationProvider = location.getProvider();
                    info.indoorOutdoorWeight = location.indoorOutdoorWeight;
                }
            }
        }
    }


    /**
     * Requires a record with a fix time; a save happens when forced, or when the network type is
     * above 0 and the fix is within 6000 ms of the record or the antenna differs from the previous
     * record. For example, 200,000 against 195,000 saves, while 200,000 against 190,000 saves only
     * after an antenna change. Returns the result of insertSignalInfo.
     */
    private boolean saveSignalInfo( int subscriberId, MobileNetworkSignalInfo info, MNSIDataForSubscriber subscriber, boolean forceSave ) {

        boolean bSaved = false;
        if (info != null && info.locationTimeStamp != null) {
        
            // Integer.MAX_VALUE stands in as the slot when there is no subscriber, so those
            // messages go to a log slot of their own.
            logForSimSlot( subscriber != null ? subscriber.simSlot : Integer.MAX_VALUE, "saveMNSI info " + info.toString() + " MNSIDataForSubscriber " + ( subscriber != null ? subscriber.toString() : "null" ) );

            logger.d("NetworkMonitoringController","updateAndSaveRecord - " + info);

            // Save when forced, or when the location fix is close in time or the antenna changed
            if ( forceSave || (info.getNetworkType() > 0 && (Math.abs(info.timeStamp - info.locationTimeStamp) < 6000 || (subscriber != null && !info.isSameAntenna(subscriber.prevMnsiRecord))) ) ) {
                
                bSaved = dataStore.insertSignalInfo( info );
                MonitoringStats.getInstance(contextRef.get()).recordCount(MonitoringStats.StatKey.MNSI_COLLECTED);
                // The previous record of this subscriber takes the rx and tx deltas from
                // getTrafficSnapshot and is updated in storage before the new record takes its
                // place.
                if (subscriber != null && subscriber.prevMnsiRecord != null) {
                    TrafficDelta delta = trafficStatsHelper.getTrafficSnapshot();
                    subscriber.prevMnsiRecord.dataRx = delta.rxDelta;
                    subscriber.prevMnsiRecord.dataTx = delta.txDelta;
                    dataStore.updateSignalInfo( subscriber.prevMnsiRecord );
                }

                if( subscriber != null ) {
                    subscriber.prevMnsiRecord = info;
                }

                signalInfoByNetworkType.put( info.getNetworkType(), info );
                logger.d("NetworkMonitoringController", "saved record - " + info);
            } else {
                logger.d("NetworkMonitoringController","skipped record - " + info.getNetworkType() + "," + info.timeStamp + "," + info.locationTimeStamp + "," + Math.abs(info.timeStamp - info.locationTimeStamp) + "," + (Math.abs(info.timeStamp - info.locationTimeStamp) < 6000) + "," + (subscriber != null && info.isSameAntenna(subscriber.prevMnsiRecord) == false));
            }

            // The slot log is cleared after every attempt with a fix time, whether the record was
            // saved or skipped.
            releaseSimSlot(info.simSlot);
        }

        return bSaved;
    }

    /**
     * Extracts the strength carried by the CellInfo itself; null input and any type not listed,
     * TDSCDMA included, give null.
     */
    public CellSignalStrength getCellSignalStrength3(CellInfo cellInfo) {
        if( cellInfo == null ) {
            return null;
        }
        
        if( cellInfo instanceof CellInfoGsm ) {
            return ((CellInfoGsm)cellInfo).getCellSignalStrength();
        } else if (cellInfo instanceof CellInfoCdma) {
            return ((CellInfoCdma)cellInfo).getCellSignalStrength();
        } else if (cellInfo instanceof CellInfoLte) {
            return ((CellInfoLte)cellInfo).getCellSignalStrength();
        } else if( cellInfo instanceof CellInfoWcdma ) {
            return ((CellInfoWcdma)cellInfo).getCellSignalStrength();
        } else if (Build.VERSION.SDK_INT >= 29 && cellInfo instanceof CellInfoNr) {
            return ((CellInfoNr)cellInfo).getCellSignalStrength();
        }

        return null;
    }

    /**
     * Keeps only the newest entry in recentSignalInfos and inserts the older ones that have no id.
     * For example, [a(id 0), b(id 5), c] inserts a, skips b and leaves [c].
     */
    public void keepLatestRecord() {
        synchronized (this) {
            if( dataStore != null ) {
                if( recentSignalInfos.size() > 0 ) {
                    MobileNetworkSignalInfo latestSignal = recentSignalInfos.get(recentSignalInfos.size()-1);
                    recentSignalInfos.remove(recentSignalInfos.size()-1 );

                    for( MobileNetworkSignalInfo info : recentSignalInfos ) {
                        if( info != null && info.id <= 0 ) {
                            dataStore.insertSignalInfo(info);
                        }
                    }

                    recentSignalInfos.clear();
                    recentSignalInfos.add( latestSignal );
                }
            }
        }
    }

    /**
     * Below API 30, with a telephony manager, derives the carrier-aggregation and 5G flags from
     * the service state; these flags are read by the next createSignalInfo, not by the one
     * storeServiceState has just run.
     */
    public void saveServiceState5GSupport( int subscriberId, ServiceState state ) {
        SparseArray<MNSIDataForSubscriber> data = getSubscriberData( SdkController.getAppContext() );
        if( data == null || data.get(subscriberId) == null ) {
            return;
        }
        
        TelephonyManager telephonyManager = data.get(subscriberId).getTelephonyManagerForSubscriber(contextRef.get());

        if (Build.VERSION.SDK_INT < 30 && telephonyManager != null) {
            if( Build.VERSION.SDK_INT >= 25 && Build.VERSION.SDK_INT < 28 ) {
                try {
                    // On API 25 to 27 the flag is first read by reflection; if the lookup or the
                    // call fails, the flag is set to null and the error is reported.
                    Method method = state.getClass().getDeclaredMethod("isUsingCarrierAggregation");
                    Object invokeResult = method.invoke(state);

                    logger.d("ServiceStateTest", "Reflection Object: " + invokeResult);
                    if (invokeResult != null) {
                        data.get(subscriberId).isUsingCarrierAggregation = (boolean) invokeResult;
                    }
                } catch (InvocationTargetException | NoSuchMethodException | NoSuchMethodError | IllegalAccessException e) {
                    logger.e("ServiceStateTest", "Error getting carrier aggregation: " + e.toString());
                    data.get(subscriberId).isUsingCarrierAggregation = null;
                    if( e instanceof Exception ) {
                        AnalyticsCrashReporter.getInstance().recordException((Exception) e, null);
                    }
                }
            }

            // On API 24 and above this condition always holds, so the value parsed from the
            // state's toString replaces whatever reflection returned.
            if (data.get(subscriberId).isUsingCarrierAggregation == null || Build.VERSION.SDK_INT>= 24) {
                logger.d("ServiceStateTest", "Service state: " + state.toString());
                data.get(subscriberId).isUsingCarrierAggregation = state.toString().contains("UsingCarrierAggregation=true");
                logger.d("ServiceStateTest", "Using carrier aggregation: " +data.get(subscriberId).isUsingCarrierAggregation);
            }

            // 5G is detected by a substring of the state's toString: "nrStatus=CONNECTED" below
            // API 29 and "nrState=CONNECTED" from API 29.
            if( Build.VERSION.SDK_INT < 29 ){
                data.get(subscriberId).is5GConnected = state.toString().contains("nrStatus=CONNECTED");
            } else {
                data.get(subscriberId).is5GConnected = state.toString().contains("nrState=CONNECTED");
                logger.d("ServiceStateTest", "Is 5G Connected: " + data.get(subscriberId).is5GConnected);
            }

        }

        // Logged on every API level, even when the flags above were left unchanged.
        logForSimSlot(data.get(subscriberId).simSlot,"saveServiceState5GSupport subscriber " + subscriberId + " ServiceState " + state.toString() );
    }

    public void removeListener(NetworkInfoListener listener) {
        if( listeners != null ) {
            listeners.remove(listener);
        }
    }

    public SparseArray<MNSIDataForSubscriber> getSubscriberData( Context context ) {
        // A rebuild creates new, empty per-subscriber entries, so everything stored in the old
        // entries (signal strength, cell info, service state, previous record) is lost.
        if( this.subscriberData == null || isSubscriberCacheStale() ) {
            this.subscriberData = new SparseArray<>();
            if (Build.VERSION.SDK_INT >= 22 && PermissionChecker.isPhoneStateGranted(SdkController.getAppContext())) {
                SubscriptionManager manager = getSubscriptionManager(context);
                SubscriptionInfo[] infos = SdkController.getActiveSubscriptions(context, manager);
                // The default data subscription is added first, unless only the placeholder id is
                // known while active subscriptions are listed, and the active subscriptions after
                // it; a matching id is overwritten under the same key.
                if( infos == null || getDefaultSubscriptionId() != Integer.MAX_VALUE ) {
                    this.subscriberData.put(getDefaultSubscriptionId(), new MNSIDataForSubscriber(getDefaultSubscriptionId(),getDefaultSimSlot() ));
                }

                if( infos != null ) {
                    for (SubscriptionInfo info : infos) {
                        this.subscriberData.put(info.getSubscriptionId(), new MNSIDataForSubscriber(info.getSubscriptionId(), info.getSimSlotIndex()));
                    }
                }
            } else {
                // Without phone-state permission or below API 22 there is a single entry under the
                // default id, which can be Integer.MAX_VALUE.
                this.subscriberData.put(getDefaultSubscriptionId(), new MNSIDataForSubscriber(getDefaultSubscriptionId(),getDefaultSimSlot() ));
            }
        }
        return subscriberData;
    }
    /**
     * Order matters: the state is stored before the completeness check, which needs it on API 30+,
     * and the 5G flags are derived only after the check.
     */
    public void storeServiceState( int subscriberId, ServiceState state ) {
        if( state == null ) {
            return;
        }
        
        // Check if we have everything for the given subscriber (i.e. network stuff, signal strength, location)
        SparseArray<MNSIDataForSubscriber> subscriberData = getSubscriberData( SdkController.getAppContext() );
        if( subscriberData != null && subscriberData.get(subscriberId) != null ) {
            subscriberData.get(subscriberId).newestServiceState = state;

            checkToCreateSignalInfo(subscriberId, true);

            saveServiceState5GSupport( subscriberId, state );
        }
    }

    /**
     * Listeners are called synchronously, in registration order, on the caller's thread.
     */
    public void notifyListeners(MobileNetworkSignalInfo signalInfo) {
        if( listeners != null && listeners.size() > 0 ) {
            logger.d("NetworkMonitoringController","simslot " + signalInfo.simSlot + " notifyNetworkInfoListeners size " + listeners.size() );
            for( NetworkInfoListener listener : listeners ) {
                listener.signalStrengthChanged(signalInfo);
            }
        }
    }

    /**
     * The manager is fetched once and cached, with SubscriptionManager.from as a fallback; below
     * API 22 this returns null and callers fall back to defaults.
     */
    public SubscriptionManager getSubscriptionManager(Context context) {
        if( subscriptionManager == null && android.os.Build.VERSION.SDK_INT >= 22 ) {
            this.subscriptionManager = (SubscriptionManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if( subscriptionManager == null ) {
                this.subscriptionManager = SubscriptionManager.from(context.getApplicationContext());
            }
        }

        return this.subscriptionManager;
    }

    /**
     * Returns Integer.MAX_VALUE when the slot cannot be found. From API 29 it uses the default
     * data subscription; on 22 to 28 with phone-state permission it looks up that subscription
     * among the active ones on 24+, and on 22 and 23 it answers only when exactly one subscription
     * is active.
     */
    public int getDefaultSimSlot() {
        if( Build.VERSION.SDK_INT >= 29 ) {
            if( SubscriptionManager.getDefaultDataSubscriptionId() != -1 ) {
                return SubscriptionManager.getSlotIndex(SubscriptionManager.getDefaultDataSubscriptionId());
            }
        } else if( android.os.Build.VERSION.SDK_INT >= 22 ) {
            if(  PermissionChecker.isPhoneStateGranted(SdkController.getAppContext())) {
                SubscriptionManager manager = getSubscriptionManager(SdkController.getAppContext());
                if( manager != null ) {

                    SubscriptionInfo[] infos = SdkController.getActiveSubscriptions(contextRef.get(), manager);
                    if( infos != null ) {
                        if(  android.os.Build.VERSION.SDK_INT >= 24) {
                            int defaultSubscription = SubscriptionManager.getDefaultDataSubscriptionId();
                            for( SubscriptionInfo info : infos ) {
                                if( info.getSubscriptionId() == defaultSubscription ) {
                                    return info.getSimSlotIndex();
                                }
                            }
                        } else if( infos.length == 1 ) {
                            return infos[0].getSimSlotIndex();
                        }
                    }
                }
            }
        }

        return Integer.MAX_VALUE;
    }

    /**
     * Integer.MAX_VALUE is the fallback id used across this class; on API 22 and 23 the first
     * active subscription whose id is not -1 is used.
     */
    public int getDefaultSubscriptionId() {
        if( Build.VERSION.SDK_INT >= 24 ) {
            int subscription = SubscriptionManager.getDefaultDataSubscriptionId();
            if( subscription != -1 ) {
                return subscription;
            }
        } else if( android.os.Build.VERSION.SDK_INT >= 22 ) {
            SubscriptionManager manager = getSubscriptionManager(contextRef.get());
            if( manager != null && PermissionChecker.isPhoneStateGranted(SdkController.getAppContext())) {
                SubscriptionInfo[] infos = SdkController.getActiveSubscriptions(contextRef.get(), manager);
                if( infos != null ) {
                    for( SubscriptionInfo info : infos ) {
                        if( info.getSubscriptionId() != -1 ) {
                            return info.getSubscriptionId();
                        }
                    }
                }
            }

        }

        return Integer.MAX_VALUE;
    }

    /**
     * Active subscription ids in the order given by getActiveSubscriptions. Without a manager or
     * permission, API 24+ falls back to the default data id; a null active list, or no default id,
     * gives {Integer.MAX_VALUE}.
     */
    public int[] getSubscriptionIds() {
        int[] subscriptionIds;
        SubscriptionManager manager = getSubscriptionManager( contextRef.get() );
        if( manager != null && PermissionChecker.isPhoneStateGranted(SdkController.getAppContext())) {
            SubscriptionInfo[] subscriptions = SdkController.getActiveSubscriptions(contextRef.get(), manager);
            if( subscriptions != null ) {
                int i = 0;
                subscriptionIds = new int[subscriptions.length];
                for( SubscriptionInfo info : subscriptions ) {
                    subscriptionIds[i] = info.getSubscriptionId();
                    i++;
                }
                return subscriptionIds;
            }
        } else if( Build.VERSION.SDK_INT >= 24 ) {
            int subscription = SubscriptionManager.getDefaultDataSubscriptionId();
            if( subscription != -1 ) {
                return new int[]{subscription};
            }
        }

        return new int[]{Integer.MAX_VALUE};
    }

    /**
     * The queue is retried with the new fix before new records are tried, so records queued during
     * this call wait for a later fix.
     */
    public void storeLocation() {
        // Logs against slot 1 since no subscriber is known yet.
        logForSimSlot( 1, "storeLocation");
        updateLocation();

        SparseArray<MNSIDataForSubscriber> subscriberData = getSubscriberData( SdkController.getAppContext() );
        if( location == null ) {
            return;
        }

        if( subscriberData == null ) {
            return;
        }

        for( int i = 0; i < subscriberData.size(); i++ ) {
            if( subscriberData.valueAt(i) == null ) {
                continue;
            }

            logForSimSlot( subscriberData.valueAt(i).simSlot, subscriberData.valueAt(i).subscriber + " storeLocation location " + ( location != null ? location.toString() : "null" ) );
        }

        // We have a new location see if we can save any signal info records that were previously queued
        checkQueueForBetterLocation();

        for( int i = 0; i < subscriberData.size(); i++ ) {
            if( subscriberData.valueAt(i) != null ) {
                checkToCreateSignalInfo( subscriberData.keyAt(i), true);
            }
        }

    }

    /**
     * Prefers a registered LTE cell when more than one cell is registered, otherwise takes the
     * first registered cell. For example, [GSM reg, LTE reg] gives the LTE cell, [LTE unreg, GSM
     * reg] gives GSM, and a list with none registered gives null.
     */
    public CellInfo selectCellInfo(List<CellInfo> cellInfos) {
        if( cellInfos == null || cellInfos.isEmpty() ) {
            return null;
        }

        List<CellInfo> activeCellInfos = new ArrayList<>();

        for( int i = 0; i < cellInfos.size(); i++ ) {
            if( cellInfos.get(i).isRegistered() ) {
                activeCellInfos.add(cellInfos.get(i));
            }
        }

        CellInfo selectedCellInfo = null;
        if( activeCellInfos.size() > 1 ) {
            // look for LTE here instead of just selecting the first one
            for( CellInfo cellInfoCandidate: activeCellInfos ) {
                if( cellInfoCandidate instanceof CellInfoLte ) {
                    selectedCellInfo = cellInfoCandidate;
                    break;
                }
            }
        }

        if( selectedCellInfo == null && activeCellInfos.size() > 0 ) {
            selectedCellInfo = activeCellInfos.get(0);
        }

        return selectedCellInfo;
    }

    /**
     * Returns the first strength in SignalStrength whose class pairs with the identity's
     * isCellIdentity code; below API 29 it always returns null.
     */
    public CellSignalStrength getMatchingSignalStrength( CellIdentityBase info, SignalStrength strengthInfo ) {
        if( info == null || strengthInfo == null ) {
            return null;
        }

        if (Build.VERSION.SDK_INT>=29){
            for (CellSignalStrength cs : strengthInfo.getCellSignalStrengths()) {
                if( (info.isCellIdentity(2) && cs instanceof CellSignalStrengthGsm )
                    || (info.isCellIdentity(3) && cs instanceof CellSignalStrengthCdma )
                    || (info.isCellIdentity(4) && cs instanceof CellSignalStrengthLte )
                    || (Build.VERSION.SDK_INT >= 29 && info.isCellIdentity(5) && cs instanceof CellSignalStrengthTdscdma )
                    || (info.isCellIdentity(6) && cs instanceof CellSignalStrengthWcdma )
                    || (Build.VERSION.SDK_INT >= 29 && info.isCellIdentity(7) && cs instanceof CellSignalStrengthNr )) {
                    return cs;
                }
            }

        }
        return null;
    }

    // Based on CellInfo
    public CellIdentityBase getCellIdentityBase( CellInfo info ) {
        // Wraps the CellInfo's identity; null input and unhandled types give null, and TDSCDMA and
        // NR are handled only from API 29.
        if( info instanceof CellInfoGsm ) {
            return new CellIdentityBase( ((CellInfoGsm) info).getCellIdentity());
        } else if ( Build.VERSION.SDK_INT >= 29 && info instanceof CellInfoTdscdma) {
            return new CellIdentityBase( ((CellInfoTdscdma)info).getCellIdentity());
        } else if (info instanceof CellInfoCdma ) {
            return new CellIdentityBase( ((CellInfoCdma) info).getCellIdentity());
        } else if (info instanceof CellInfoLte ) {
            return new CellIdentityBase( ((CellInfoLte) info).getCellIdentity());
        } else if ( info instanceof CellInfoWcdma ) {
            return new CellIdentityBase( ((CellInfoWcdma) info).getCellIdentity());
        } else if( Build.VERSION.SDK_INT >= 29 && info instanceof CellInfoNr ) {
            return new CellIdentityBase( ((CellInfoNr) info).getCellIdentity());
        }

        return null;
    }

    // Based on service state (android api >= 30)
    @RequiresApi(api = Build.VERSION_CODES.R)
    public CellIdentityBase getCellIdentityFromServiceState( ServiceState state ) {
        // Takes the first registered entry with an identity, of any service domain, unlike
        // isDataComplete, which counts only entries offering data.
        if( state != null && Build.VERSION.SDK_INT >= 30 ) {
            List<NetworkRegistrationInfo> regInfos = state.getNetworkRegistrationInfoList();
            for( NetworkRegistrationInfo info : regInfos ) {
                if( info.isRegistered() && info.getCellIdentity() != null ) {
                    return new CellIdentityBase(info.getCellIdentity());
                }
            }
        }

        return null;
    }

    /**
     * Builds a single record on demand, using the cached entry or a temporary one.
     * shouldUseAllCellInfo is decided before the cell-info refresh below, so an entry lacking any
     * of the three values is built from the cell list alone.
     */
    public MobileNetworkSignalInfo createSignalInfoForSubscriber( int subscriberId, int simSlot ) {
        List<MobileNetworkSignalInfo> infoList;
        logForSimSlot( simSlot, "AUTO Create No MNSIDataForSubscriber subscriber " + subscriberId );
        SparseArray<MNSIDataForSubscriber> subscriberData = getSubscriberData( SdkController.getAppContext() );
        MNSIDataForSubscriber mnsiDataForSubscriber;
        if( subscriberData == null || subscriberData.get(subscriberId) == null ) {
            mnsiDataForSubscriber = new MNSIDataForSubscriber(subscriberId, simSlot);
        } else {
            mnsiDataForSubscriber = subscriberData.get(subscriberId);
        }

        // Compose a MNSIDataForSubscriber object and create the signal info with all cell info.
        boolean shouldUseAllCellInfo =  mnsiDataForSubscriber.newestSignalStrength == null ||
                mnsiDataForSubscriber.newestServiceState == null ||
                mnsiDataForSubscriber.newestCellInfo == null;

        // The refresh overwrites newestCellInfo even on the cached entry, so later completeness
        // checks see this list.
        if( hasLocationPermission(contextRef.get()) ) {
            mnsiDataForSubscriber.newestCellInfo = mnsiDataForSubscriber.getTelephonyManagerForSubscriber(contextRef.get()).getAllCellInfo();
        }
        infoList = createSignalInfo( mnsiDataForSubscriber, shouldUseAllCellInfo );

        // Returns the single record from createSignalInfo, or null when it produced none.
        if( infoList != null && infoList.size() != 0) {
            return infoList.get(0);
        }

        return null;
    }

    /**
     * Builds a record only when the cell type and the strength type match; a null input or an
     * unmatched pair returns null.
     */
    public MobileNetworkSignalInfo buildSignalInfo( CellInfo cellInfo, CellSignalStrength signalStrength ) {
        MobileNetworkSignalInfo signalInfo = null;

        if( cellInfo == null || signalStrength == null ) {
            return signalInfo;
        }

        if( cellInfo instanceof CellInfoGsm && signalStrength instanceof CellSignalStrengthGsm ) {
            signalInfo = new MobileNetworkSignalInfo(((CellInfoGsm)cellInfo).getCellIdentity(), (CellSignalStrengthGsm) signalStrength);
        } else if (cellInfo instanceof CellInfoCdma && signalStrength instanceof CellSignalStrengthCdma) {
            signalInfo = new MobileNetworkSignalInfo(((CellInfoCdma)cellInfo).getCellIdentity(),(CellSignalStrengthCdma) signalStrength);
        } else if (cellInfo instanceof CellInfoLte && signalStrength instanceof CellSignalStrengthLte) {
            signalInfo = new MobileNetworkSignalInfo(((CellInfoLte)cellInfo).getCellIdentity(), (CellSignalStrengthLte) signalStrength);
        } else if( cellInfo instanceof CellInfoWcdma ) {
            CellIdentityWcdma wcdmaIdentity = ((CellInfoWcdma)cellInfo).getCellIdentity();
            signalInfo = new MobileNetworkSignalInfo( wcdmaIdentity, (CellSignalStrengthWcdma) signalStrength );

            signalInfo.wcdmaDbm = ((CellSignalStrengthWcdma)signalStrength).getDbm();
            signalInfo.wcdmaAsu = ((CellSignalStrengthWcdma)signalStrength).getAsuLevel();

            String wcdmaSignalStrength = ((CellSignalStrengthWcdma) signalStrength).toString();
            // The bit error rate is parsed from the text after "ber=" up to the end of the
            // strength's toString; any trailing characters make parseInt fail, which is reported
            // and leaves the field unset.
            int BitErrorIndex = wcdmaSignalStrength.indexOf( "ber=" );
            if(BitErrorIndex!=-1){
                try {
                    signalInfo.wcdmaBitErrorRate = Integer.parseInt(wcdmaSignalStrength.substring(BitErrorIndex + 4));
                } catch (NumberFormatException e) {
                    AnalyticsCrashReporter.getInstance().recordException(e, null);
                }
            }

            signalInfo.wcdmaCid = wcdmaIdentity.getCid();
            signalInfo.wcdmaLac = wcdmaIdentity.getLac();
            signalInfo.wcdmaPsc = wcdmaIdentity.getPsc();
        } else if (Build.VERSION.SDK_INT >= 29 && cellInfo instanceof CellInfoNr && signalStrength instanceof CellSignalStrengthNr) {
            CellIdentityNr nrIdentity = (CellIdentityNr)((CellInfoNr)cellInfo).getCellIdentity();
            signalInfo = new MobileNetworkSignalInfo(nrIdentity, (CellSignalStrengthNr) signalStrength);
        }

        return signalInfo;
    }

    /**
     * Builds a record from a wrapped identity and a strength of the matching type, then fills
     * values the identity constructor left at 0 from the wrapper, such as PCI and TAC patched in
     * createSignalInfo.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    public MobileNetworkSignalInfo buildSignalInfoFromBase(CellIdentityBase base, CellSignalStrength signalStrength) {
        MobileNetworkSignalInfo signalInfo = null;
        if (base == null || signalStrength == null) {
            return signalInfo;
        }

        if (base.isCellIdentity(2) && signalStrength instanceof CellSignalStrengthGsm) {
            signalInfo = new MobileNetworkSignalInfo(((CellIdentityGsm) base.get()), (CellSignalStrengthGsm) signalStrength);
        } else if (base.isCellIdentity(3) && signalStrength instanceof CellSignalStrengthCdma) {
            signalInfo = new MobileNetworkSignalInfo(((CellIdentityCdma) base.get()), (CellSignalStrengthCdma) signalStrength);
        } else if (base.isCellIdentity(4) && signalStrength instanceof CellSignalStrengthLte) {
            signalInfo = new MobileNetworkSignalInfo(((CellIdentityLte) base.get()), (CellSignalStrengthLte) signalStrength);
            // For LTE both the record field and its cellTowerInfo copy are filled, while for NR
            // below only cellTowerInfo is.
            if (signalInfo.ltePci == 0) {
                signalInfo.cellTowerInfo.ltePci = base.getPCI();
                signalInfo.ltePci = base.getPCI();
            }

            if (signalInfo.lteTac == 0) {
                signalInfo.cellTowerInfo.lteTac = base.getTAC();
                signalInfo.lteTac = base.getTAC();
            }

            if (signalInfo.getLteTimingAdvance() == null) {
                int timingAdvance = base.getLteTimingAdvance();
                // Timing advance from the wrapper is accepted only in 0..1282; for example 3 is
                // stored and -1 or 1500 is left out.
                if (timingAdvance >= 0 && timingAdvance <= 1282) {
                    signalInfo.setLteTimingAdvance(timingAdvance);
                }
            }
        } else if (base.isCellIdentity(6) && signalStrength instanceof CellSignalStrengthWcdma) {
            signalInfo = new MobileNetworkSignalInfo(((CellIdentityWcdma) base.get()), (CellSignalStrengthWcdma) signalStrength);
            signalInfo.wcdmaDbm = ((CellSignalStrengthWcdma) signalStrength).getDbm();
            signalInfo.wcdmaAsu = ((CellSignalStrengthWcdma) signalStrength).getAsuLevel();

            String wcdmaSignalStrength = ((CellSignalStrengthWcdma) signalStrength).toString();
            int BitErrorIndex = wcdmaSignalStrength.indexOf("ber=");
            if (BitErrorIndex != -1) {
                try {
                    signalInfo.wcdmaBitErrorRate = Integer.parseInt(wcdmaSignalStrength.substring(BitErrorIndex + 4));
                } catch (NumberFormatException e) {
                    AnalyticsCrashReporter.getInstance().recordException(e, null);
                }
            }

            CellIdentityWcdma wcdmaIdentity = ((CellIdentityWcdma) base.get());
            signalInfo.wcdmaCid = wcdmaIdentity.getCid();
            signalInfo.wcdmaLac = wcdmaIdentity.getLac();
            signalInfo.wcdmaPsc = wcdmaIdentity.getPsc();
        } else if (Build.VERSION.SDK_INT >= 29 && base.isCellIdentity(7) && signalStrength instanceof CellSignalStrengthNr) {
            signalInfo = new MobileNetworkSignalInfo(((CellIdentityNr) base.get()), (CellSignalStrengthNr) signalStrength);
            if (signalInfo.cellTowerInfo.nrPci == 0) {
                signalInfo.cellTowerInfo.nrPci = base.getPCI();
            }

            if (signalInfo.cellTowerInfo.nrTac == 0) {
                signalInfo.cellTowerInfo.nrTac = base.getTAC();
            }
        }

        return signalInfo;
    }

    /**
     * Inserts a no-network row with the given fix, but only when the subscriber has a telephony
     * manager; afterwards notifyNoSignalCollected is called, and a failure there is reported
     * without undoing the insert.
     */
    public void saveNoNetworkSignalInfo( int subscriberId, Location location ) {
        SparseArray<MNSIDataForSubscriber> subscriberData = getSubscriberData( SdkController.getAppContext() );
        if( subscriberData == null || subscriberData.get(subscriberId) == null ) {
            return;
        }

        logForSimSlot(
                subscriberData.get(subscriberId).simSlot,
                "saveNoNetworkSignalInfo subscriber " + subscriberId + " location " + ( location != null ? location.toString() : "null" )
        );

        NoNetworkSignalInfo info = new NoNetworkSignalInfo();
        info.latitude = location.getLatitude();
        info.longitude = location.getLongitude();
        info.timeStamp = System.currentTimeMillis();
        info.timeZone = TimeZoneUtil.getTimeZoneName();
        info.timeZoneOffset = (long) TimeZone.getDefault().getOffset(info.timeStamp);
        TelephonyManager telephonyManager = subscriberData.get(subscriberId).getTelephonyManagerForSubscriber(contextRef.get());
        if( telephonyManager != null ) {
            info.phoneType = MobileNetworkSignalInfo.getPhoneTypeString(telephonyManager.getPhoneType());

            if (location.getProvider() != null) {
                info.locationProvider = location.getProvider();
            }
            info.locationTimeStamp = location.getTime();
            info.accuracy = location.getAccuracy();

            String simMncMccStr = telephonyManager.getSimOperator();
            info.simOperatorName = telephonyManager.getSimOperatorName();
            try {
                // The operator string is split into a three-digit MCC and the rest as MNC; for
                // example "123456" gives 123 and 456, while a shorter string throws, is reported
                // and leaves both fields unset.
                info.simMcc = Integer.parseInt(simMncMccStr.substring(0, 3));
                info.simMnc = Integer.parseInt(simMncMccStr.substring(3, simMncMccStr.length()));
            } catch (Exception e) {
                logger.w("NetworkMonitoringController", "Error getting Sim MNC/MCC", simMncMccStr + " - " + e.getMessage());
                AnalyticsCrashReporter.getInstance().recordException(e, null);
            }

            dataStore.insertNoNetworkInfo(info);
            try {
                SdkController.requireInstance().notifyNoSignalCollected(info);
            } catch (Exception e) {
                AnalyticsCrashReporter.getInstance().recordException(e, null);
            }
        }
    }

    // Handle on service state changes (based on android api)
    // When not connected to voice or data service add a new record
    public void saveNoNetworkState( int subscriberId, ServiceState state ) {
        SparseArray<MNSIDataForSubscriber> subscriberData = getSubscriberData( SdkController.getAppContext() );
        if( subscriberData == null || subscriberData.get(subscriberId) == null ) {
            return;
        }

        MNSIDataForSubscriber mnsiDataForSubscriber = subscriberData.get(subscriberId);

        // outOfService = 1  / powerOff = 3
        logForSimSlot(mnsiDataForSubscriber.simSlot, "saveNoNetwork subscriber " + subscriberId + " ServiceState " + ( state != null ? state.toString() : "null" ) );
        // If state.getState() is 1, then we are completely out of service

        if( state != null && state.getState() == 1 && this.lastServiceState != 3 ) {
            // Filled like a signal record: telephony fields first, then the current fix through
            // applyLocation, which may leave location fields empty.
            NoNetworkSignalInfo info = new NoNetworkSignalInfo();

            info.timeStamp = System.currentTimeMillis();
            info.timeZone = TimeZoneUtil.getTimeZoneName();
            info.simSlot = mnsiDataForSubscriber.simSlot;
            info.timeZoneOffset = (long) TimeZone.getDefault().getOffset(info.timeStamp);
            populateFromTelephony(info,subscriberData.get(subscriberId).getTelephonyManagerForSubscriber(contextRef.get()));
            applyLocation( info );

            TelephonyManager telephonyManager = subscriberData.get(subscriberId).getTelephonyManagerForSubscriber(contextRef.get());
            if (telephonyManager != null) {
                info.phoneType = MobileNetworkSignalInfo.getPhoneTypeString(telephonyManager.getPhoneType());
            }

            dataStore.insertNoNetworkInfo(info);
        }

    }

    /**
     * Stores the new strength and tries to create a record; checkToCreateSignalInfo clears it
     * after use, so later calls wait for the next strength.
     */
    public void storeSignalStrength( int subscriberId, SignalStrength signalStrength ) {
        if( signalStrength == null ) {
            return;
        }
        // Check if we have everything for the given subscriber (i.e. network stuff, signal strength, location)
        SparseArray<MNSIDataForSubscriber> subscriberData = getSubscriberData( SdkController.getAppContext() );
        if( subscriberData != null && subscriberData.get(subscriberId) != null ) {
            logForSimSlot(
                    subscriberData.get(subscriberId).simSlot,
                    "storeSignalStrength subscriber " + subscriberId + " signalStrength " + signalStrength.toString()
            );
            subscriberData.get(subscriberId).newestSignalStrength = signalStrength;
            checkToCreateSignalInfo(subscriberId, true);
        }
    }

    // Android api >= 30
    public void storeDisplayInfo( int subscriberId, TelephonyDisplayInfo telephonyDisplayInfo ) {
        // Stores the display info without trying to create a record; on API 30+ isDataComplete
        // needs it, and the record uses its override network type.
        if( telephonyDisplayInfo == null ) {
            return;
        }

        SparseArray<MNSIDataForSubscriber> subscriberData = getSubscriberData( SdkController.getAppContext() );
        if( subscriberData != null && subscriberData.get(subscriberId) != null ) {
            logForSimSlot( subscriberData.get(subscriberId).simSlot, subscriberData.get(subscriberId).subscriber + " storeDisplayInfo " + telephonyDisplayInfo.toString() );
            subscriberData.get(subscriberId).newestTelephonyDisplayInfo = telephonyDisplayInfo;

            if (Build.VERSION.SDK_INT >= 30) {
                subscriberData.get(subscriberId).getTelephonyDisplayInfo(telephonyDisplayInfo);
            }

        }
    }

    public void storeCellTowerInfo( int subscriberId, CellTowerInfo towerInfo ) {
        if( towerInfo == null ) {
            return;
        }

        // Check if we have everything for the given subscriber (i.e. network stuff, signal strength, location)
        SparseArray<MNSIDataForSubscriber> subscriberData = getSubscriberData( SdkController.getAppContext() );
        if( subscriberData != null && subscriberData.get(subscriberId) != null ) {

            logForSimSlot( subscriberData.get(subscriberId).simSlot, "storeCellTowerInfo subscriber " + subscriberId + " towerInfo " + towerInfo.toString() );
            subscriberData.get(subscriberId).newestCellTowerInfo = towerInfo;

            // Passes the entry's own subscriber field as the id instead of the subscriberId
            // argument.
            checkToCreateSignalInfo(subscriberData.get(subscriberId).subscriber, true);
        }
    }

    public void storeCellInfo( int subscriberId, List<CellInfo> cellInfos ) {
        if( cellInfos == null ) {
            return;
        }
        // Check if we have everything for the given subscriber (i.e. network stuff, signal strength, location)
        SparseArray<MNSIDataForSubscriber> subscriberData = getSubscriberData( SdkController.getAppContext() );
        if( subscriberData != null && subscriberData.get(subscriberId) != null ) {
            logForSimSlot( subscriberData.get(subscriberId).simSlot, "storeCellInfo subscriber " + subscriberId + " cellInfo size " + cellInfos.size() );
            // selectedCellInfo ends as the last registered cell and is used only for the log; the
            // whole list is stored, and selectCellInfo picks the cell when the record is built.
            CellInfo selectedCellInfo = null;
            for( int i = 0; i < cellInfos.size(); i++ ) {
                CellInfo cellInfo = cellInfos.get(i);
                if( cellInfo.isRegistered() ) {
                    selectedCellInfo = cellInfo;
                }
                logForSimSlot( subscriberData.get(subscriberId).simSlot, "storeCellInfo cellInfo " + cellInfo.toString() );
            }

            subscriberData.get(subscriberId).newestCellInfo = cellInfos;
            logger.d("NetworkMonitoringController","onCellInfoChanged, " + cellInfos.size() + ", " + ( selectedCellInfo == null ? "null" : selectedCellInfo.toString() ) );

            checkToCreateSignalInfo(subscriberId, true);
        }

    }

    /**
     * The listener list is created lazily, and a listener already present by equals is not added
     * twice.
     */
    public void addListener(NetworkInfoListener listener) {
        if( this.listeners == null ) {
            this.listeners = new CopyOnWriteArrayList<NetworkInfoListener>();
        }

        if( !this.listeners.contains(listener) ) {
            this.listeners.add(listener);
        }
    }

    /**
     * Fills phone type, network types, operator names, ISO codes and MCC/MNC for the network and
     * SIM, plus the MCC/MNC from the resource configuration; a null manager leaves the record
     * untouched.
     */
    public void populateFromTelephony(MobileNetworkSignalInfo info, TelephonyManager telephonyManager) {

        if( telephonyManager == null ) {
            return;
        }

        info.phoneType = MobileNetworkSignalInfo.getPhoneTypeString(telephonyManager.getPhoneType());

        // Network types are read below API 30 or with phone-state permission, and left unset
        // otherwise.
        if (Build.VERSION.SDK_INT <= 29 || PermissionChecker.isPhoneStateGranted(contextRef.get())) {
            info.setNetworkType(telephonyManager.getNetworkType());
        }

        try {
            if (Build.VERSION.SDK_INT >= 25) {
                if (Build.VERSION.SDK_INT <= 29 || PermissionChecker.isPhoneStateGranted(contextRef.get())) {
                    info.setDataNetworkType(telephonyManager.getDataNetworkType());
                    info.setVoiceNetworkType(telephonyManager.getVoiceNetworkType());
                }
            } else {
                // Older APIs: look the network type getters up by reflection
                try {
                    Method method;
                    method = telephonyManager.getClass().getMethod("getDataNetworkType");
                    if (method != null) {
                        info.setDataNetworkType((Integer) method.invoke(telephonyManager));
                    }

                    method = telephonyManager.getClass().getMethod("getVoiceNetworkType");
                    if (method != null) {
                        info.setVoiceNetworkType((Integer) method.invoke(telephonyManager));
                    }
                } catch (IllegalAccessException e) {
                    AnalyticsCrashReporter.getInstance().recordException(e, null);
                } catch (InvocationTargetException e) {
                    AnalyticsCrashReporter.getInstance().recordException(e, null);
                } catch (NoSuchMethodException e) {
                    AnalyticsCrashReporter.getInstance().recordException(e, null);
                }
            }
        } catch (SecurityException e) {
            AnalyticsCrashReporter.getInstance().recordException(e, null);
        }

        info.networkOperatorName = telephonyManager.getNetworkOperatorName();
        info.networkCountryIso = telephonyManager.getNetworkCountryIso();
        String mncMccStr = telephonyManager.getNetworkOperator();
        try {
            // Same three-digit split as the SIM code; a failure leaves networkMcc and networkMnc
            // null, which keeps runNdtTestIfDue from starting a test.
            info.networkMcc = Integer.parseInt(mncMccStr.substring(0, 3));
            info.networkMnc = Integer.parseInt(mncMccStr.substring(3, mncMccStr.length()));
        } catch (Exception e) {
            logger.w("NetworkMonitoringController", "Error getting Network MNC/MCC", mncMccStr + " - " + e.getMessage());
            AnalyticsCrashReporter.getInstance().recordException(e, null);
        }

        info.simOperatorName = telephonyManager.getSimOperatorName();
        info.simCountryIso = telephonyManager.getSimCountryIso();
        String simMncMccStr = telephonyManager.getSimOperator();
        try {
            info.simMcc = Integer.parseInt(simMncMccStr.substring(0, 3));
            info.simMnc = Integer.parseInt(simMncMccStr.substring(3, simMncMccStr.length()));
        } catch (Exception e) {
            logger.w("NetworkMonitoringController", "Error getting Sim MNC/MCC", simMncMccStr + " - " + e.getMessage());
            AnalyticsCrashReporter.getInstance().recordException(e, null);
        }

        Configuration config = SdkController.getAppContext().getResources().getConfiguration();
        info.resourcesMnc = config.mnc;
        info.resourcesMcc = config.mcc;
    }

    /**
     * Only from API 29 and with more than one cell; when several NR cells are secondary serving,
     * the last one in the list wins.
     */
    public void setSecondaryCellTower(MobileNetworkSignalInfo info, CellIdentityBase base, List<CellInfo> cellInfos) {
        if (base != null && base.isCellIdentity(4)) {
            if (cellInfos != null) {
                if (Build.VERSION.SDK_INT >= 29 && cellInfos.size() > 1) {
                    for (CellInfo cellInfo : cellInfos) {
                        if (cellInfo instanceof CellInfoNr && cellInfo.getCellConnectionStatus() == CellInfo.CONNECTION_SECONDARY_SERVING) {
                            info.secondaryCellTowerInfo = new CellTowerInfo(((CellIdentityNr) ((CellInfoNr) cellInfo).getCellIdentity()));
                        }
                    }
                }
            }
        }
    }

    /**
     * The context argument is not used; permissions are checked on contextRef. Fine location
     * always counts, and coarse location counts only from API 31.
     */
    public boolean hasLocationPermission( Context context ) {
        boolean fineLocationGranted = ( ContextCompat.checkSelfPermission( contextRef.get(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED );
        boolean coarseLocationGranted = ( ContextCompat.checkSelfPermission( contextRef.get(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED );

        return fineLocationGranted || ( Build.VERSION.SDK_INT >= 31 && coarseLocationGranted );
    }

    /**
     * Clears the per-slot log that logForSimSlot writes.
     */
    private void releaseSimSlot( int simSlot ) {
        SubscriberCompletenessChecker.clearSubscriberLog( simSlot );
    }

    /**
     * Hands the data store to flushWifiSamples, which writes the buffered samples.
     */
    public void saveTrafficStats() {
        trafficStatsHelper.flushWifiSamples(dataStore);
    }

    /**
     * A null subscriber means no previous record is updated and no antenna comparison is made, so
     * only forceSave or the 6000 ms window can lead to a save.
     */
    public boolean saveSignalInfoWithoutSubscriber( int subscriberId, MobileNetworkSignalInfo info, boolean forceSave ) {
        return saveSignalInfo( subscriberId, info, null, forceSave );
    }

}
