/*
 * Keeps the process-wide state of a cell and Wi-Fi signal monitor in one singleton: settings, poll
 * counters, cell lists, chart series and notification values are public fields that other classes
 * read and write directly. Lazy getters cache the telephony, subscription, Wi-Fi, connectivity and
 * notification services from the application context, plus the default preferences. Subscription
 * helpers turn active subscriptions into ids, SIM slot indexes and per-subscription
 * TelephonyManagers, using Integer.MAX_VALUE as the unknown marker when permission, API level or
 * data is missing. Ids, slot indexes and SIM count stay cached until resetSubscriptionCache, and
 * isSubscriptionChanged compares that cache with a fresh read. Level counts feed
 * computePercentages, while the primary and secondary cell lists stored through their setters
 * drive the per-SIM state checks.
 */
package app.location.model;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.SparseIntArray;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.PeriodicWorkRequest;

import com.androidplot.xy.SimpleXYSeries;
import com.pelmelix.sdk.vo.MNSIDataForSubscriber;
import com.melrotia.cellinfolite.R;
import com.melrotia.cellinfolite.app.Global1;
import com.melrotia.cellinfolite.utility.CellInfoCollector;
import com.melrotia.cellinfolite.utility.WifiInfoUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import app.cellinfo.CellData;
import app.cellinfo.CellIdentityValues;
import app.cellinfo.CellLog;
import app.cellinfo.CellMeasurement;
import app.cellinfo.CellRecord;
import app.cellinfo.CellSignalInfo;
import app.cellinfo.CellSnapshot;
import app.cellinfo.DeviceInfo2;
import app.cellinfo.SignalLevels;
import app.cellinfo.StateDiff;
import app.cellinfo.TelephonyInfo;
import app.cellinfo.WifiNetworkInfo;
import app.cellinfo.ui.CellInfoAdapter;
import app.monitor2.CellInfoManager;
import com.melrotia.cellinfolite.licensing.LicenseChecker;

public class SignalMonitor {

    /**
     * Assigned by the constructor itself, so whichever construction runs first becomes the shared
     * object; a later construction throws instead of replacing it.
     */
    public static SignalMonitor instance;

    public static String settingsGFileName = "settingsg.wi";
    public static String settingsMFileName = "settingsm.wi";
    public static final byte[] settingsKey = new byte[20]; // placeholder key
    public static String settingsFileName = "settings.ci";
    public static String settingsSecretA = "PLACEHOLDER_SECRET_A";
    public static String settingsSecretB = "PLACEHOLDER_SECRET_B";

    public int currentTab;
    public CellLog currentCell;
    public float chartScaleX;
    public int dataNetworkType;
    public float chartScaleY;
    public CellInfoAdapter cellInfoAdapter;
    public DeviceInfo2 deviceInfo;
    public boolean locationEnabled;
    public boolean gpsEnabled;
    public int themeMode;
    public int selectedSim;
    public int typefaceStyle;
    public LicenseChecker sampler;
    public boolean chartPaused;
    public SimpleXYSeries seriesPrimary;
    public int alertThreshold;
    public int[] customLevels;
    public SimpleXYSeries seriesSecondary;
    public boolean showNeighbors;
    public String networkOperator;
    public int[] rangeValuesA;
    public String simOperator;
    public int[] rangeValuesB;
    public long lastUpdateTime;
    public String unitLabel;
    public boolean showGsm;
    public int graphSize;
    public boolean showUmts;
    public boolean showLte;
    public boolean showNr;
    public boolean showCdma;
    public boolean keepScreenOn;
    public boolean showWifi;
    public boolean showMap;
    public boolean showChart;
    /**
     * Default preferences cached by getPreferences, taken from whatever context the first call
     * passes.
     */
    SharedPreferences prefs;
    public int mapZoom;
    public int[] levelThresholds;
    public int chartMin;
    public int chartMax;
    public boolean simReady;
    public boolean darkTheme;
    public boolean vibrate;
    public long startTime;
    public int wifiRssi;
    public int wifiLinkSpeed;
    public boolean soundEnabled;
    public int notificationLevel;
    public NotificationCompat.Builder notificationBuilder;
    public int wifiFrequency;
    public boolean notificationsEnabled;
    public Notification.Builder legacyNotificationBuilder;
    public int wifiChannel;
    public boolean workScheduled;
    public boolean loggingEnabled;
    NotificationManager notificationManager;
    public int wifiLevel;
    public boolean autoStart;
    public int wifiSignalColor;
    public boolean backgroundEnabled;
    public String deviceModel;
    public int wifiBandwidth;
    private boolean running;
    public String deviceManufacturer;
    public int notificationId;
    public int wifiStandard;
    private boolean paused;
    public String androidVersion;
    public boolean wifiConnected;
    public int refreshInterval;
    public String appVersion;
    public int notificationColor;
    public boolean wifiEnabled;
    public boolean adsRemoved;
    public int unitsMode;
    public int displayMode;
    public LocationManager locationManager;
    public boolean consentGiven;
    WifiManager wifiManager;
    public ArrayList<Boolean> simVisibleFlags;
    public int chartType;
    /**
     * Default TelephonyManager cached by getTelephonyManager; per-subscription managers are
     * derived from it on each call and are not cached.
     */
    TelephonyManager telephonyManager;
    public ArrayList<Boolean> simActiveFlags;
    public int rangeIndex;
    ConnectivityManager connectivityManager;
    public Number[] seriesValuesA;
    public int cellCount;
    public int notificationIcon;
    public Number[] seriesValuesB;
    public int sortMode;
    public int neighborCount;
    public boolean notificationShown;
    public String wifiSsid;
    public boolean roaming;
    public CellLog peakCell;
    public boolean airplaneMode;
    public CellLog neighborCell;
    public int wifiIpAddress;
    public int networkType;
    public CellLog lastCell;
    public int levelSteps = 3;
    /**
     * Held by reference from setCellsA and setCellsB and returned unchanged by the getters; null
     * until a setter runs.
     */
    private List<CellSnapshot> cellsA = null;
    private List<CellSnapshot> cellsB = null;
    public SubscriptionManager subscriptionManager = null;
    public String operatorName = null;
    public int graphPeriod = 1;
    public boolean permissionsGranted = false;
    /**
     * Start as empty lists so size() and clear() work before any setter call; setPrimaryCells and
     * setSecondaryCells store the caller's list itself, after which clearPrimaryCells and
     * clearSecondaryCells empty that caller-owned list.
     */
    private List<CellSignalInfo> primaryCells = new ArrayList<>();
    private List<CellSignalInfo> secondaryCells = new ArrayList<>();
    /**
     * Filled once by getStore and reused afterwards.
     */
    private CellInfoCollector database = null;
    public int scanInterval = 1;

    // Calculation levels
    public int[] signalLevels = SignalLevels.rsrpLevelsA;
    /**
     * Sums of countsA and countsB, rebuilt by computePercentages and zeroed by resetCounters.
     */
    public double totalCountA = 0.0D;
    public double totalCountB = 0.0D;
    public int window = 2000;
    public int windowB = 6000;
    /**
     * -1 means the count has not been read yet; getSimCount fills it and resetSubscriptionCache
     * sets it back, so a real answer of 0 is still cached.
     */
    private int cachedSimCount = -1;
    public int slotIndexA = 1;
    public int slotIndexB = 1;
    public boolean alertFlag = false;
    public boolean testFlag = false;
    public boolean historyFlag = true;
    public int lastLevel = -1;
    /**
     * Initial bounds; resetLimits writes these same two values back, so both places have to change
     * together.
     */
    public int maxLimit = 1000;
    public int minLimit = -1000;
    public ApplicationInfo appInfo = null;
    public PackageInfo packageInfo = null;
    public String installerName = null;
    /**
     * Built lazily by getLabelColors, getLabelColorsDark and getSimLabelColors and then kept for
     * the life of the singleton.
     */
    private int[] labelColors = null;
    private int[] labelColorsDark = null;
    private int[] simLabelColors = null;
    public ArrayList<CellMeasurement> cellValues = new ArrayList<>();
    public ArrayList<CellRecord> mCellHistory = new ArrayList<>();
    public long maxPeak = 0L;
    public long minPeak = -1L;
    public boolean spike = false;

    /**
     * Four level buckets per SIM; computePercentages fills only the first four percentages, so
     * percentA and percentB need four entries to match.
     */
    public int[] countsB = { 0, 0, 0, 0 };
    public int[] countsA = { 0, 0, 0, 0 };

    // Percentages of the level counts
    public double[] percentB = { 0., 0., 0., 0. };
    public double[] percentA = { 0., 0., 0., 0. };

    public ArrayList<WifiNetworkInfo> wifiNetworks = new ArrayList<>();

    /**
     * Starts empty rather than null because getCellInfoById and getCellInfoCount call size()
     * without a null check; setCellInfos replaces the reference.
     */
    private ArrayList<TelephonyInfo> cellInfos = new ArrayList<>();

    public UUID sessionId = null;
    public UUID deviceId = null;
    public UUID requestId = null;

    public boolean sessionStarted = false;

    /**
     * Five chart series named L0 to L4, created once with the singleton.
     */
    public SimpleXYSeries graphSeriesA = new SimpleXYSeries("L0");
    public SimpleXYSeries graphSeriesB = new SimpleXYSeries("L1");
    public SimpleXYSeries graphSeriesC = new SimpleXYSeries("L2");
    public SimpleXYSeries graphSeriesD = new SimpleXYSeries("L3");
    public SimpleXYSeries graphSeriesE = new SimpleXYSeries("L4");

    /**
     * Evaluated once when the singleton is built, from the SDK level of the running platform.
     */
    public boolean isNougatOrLater = Build.VERSION.SDK_INT >= 24;
    public boolean isOreoOrLater = Build.VERSION.SDK_INT >= 26;
    public boolean isSdkAtMost40 = Build.VERSION.SDK_INT <= 40;
    public int notificationIdPrimary = 321;
    public int notificationIdSecondary = 416;
    public final String notificationChannelId = "NetworkCellChannel1";
    public final String firebaseChannelId = "firebase_channel";
    public final String clevertapChannelId = "clevertap_channel_id";
    public int notificationCount = 0;
    public long lastNotificationTime = 0L;
    public boolean notificationChannelCreated = false;
    public boolean foregroundStarted = false;
    public StateDiff primaryStateDiff = new StateDiff();
    public StateDiff secondaryStateDiff = new StateDiff();
    public ArrayList<CellLog> primaryCellLogs = new ArrayList<>();
    public ArrayList<CellLog> secondaryCellLogs = new ArrayList<>();
    public int logInterval = 1;
    public int logCount = 0;
    public int logMode = 1;
    public int maxLogEntries = 200;
    public boolean logging = false;
    public ArrayList<CellMeasurement> primaryMeasurements = new ArrayList<>();
    public ArrayList<CellMeasurement> secondaryMeasurements = new ArrayList<>();
    public ArrayList<String> logLines = new ArrayList<>();
    public SparseIntArray bandCounts = new SparseIntArray();
    public boolean primaryUpdated = false;
    public boolean secondaryUpdated = false;
    public boolean wifiUpdated = false;
    public boolean locationUpdated = false;

    /**
     * Per-slot cell locations: setCellLocation stores slot 0 here and slot 1 in wifiCell, and
     * drops any other slot.
     */
    private CellLocation gpsCell = null;
    private CellLocation wifiCell = null;

    public List<NeighboringCellInfo> wifiNeighborsA = null;
    public List<NeighboringCellInfo> wifiNeighborsB = null;

    /**
     * Allocated with two entries, both null until assigned elsewhere.
     */
    public CellIdentityValues[] cells = new CellIdentityValues[2];
    public ArrayList<CellData> cellData = new ArrayList<>();
    public ArrayList<String> simNames = new ArrayList<>();

    public int dataState = 0;
    public int dataStateB = 0;

    public String wifiStatePermission = "android.permission.ACCESS_WIFI_STATE";

    public String importString = "";
    public String exportString = "";

    /**
     * Caches filled by getSubscriptionIds and getSimSlotIndexes; null means not read, and
     * resetSubscriptionCache sets both back to null.
     */
    private int[] simSlotIds = null;
    private int[] simSlotIndexes = null;

    public String lastExportName = null;
    public String emptyValueText = "-";
    public boolean exportRunning = false;
    public boolean importRunning = false;

    /**
     * The warning size sits below the limit, so the warning threshold is reached first.
     */
    public int fileSizeWarning = 1500000;
    public int fileSizeLimit = 2000000;

    public int requestCodeSettings = 3;
    public int requestCodePermissions = 21;
    public int requestCodeLocation = 22;
    public int requestCodeStorage = 40;
    public int requestCodeImport = 50;
    public int requestCodeExport = 51;
    public int requestCodeMap = 250;
    public int requestCodeBackground = 151;
    public int requestCodePhoneState = 260;
    public int requestCodeNotifications = 280;
    public int requestCodeBattery = 500;
    public int requestCodeOverlay = 150;
    public WifiInfoUtility wifiInfoUtility = new WifiInfoUtility();

    public boolean premium = false;

    public String lastErrorMessage = "";
    public int lastErrorCode = -1;

    public boolean mnsInitialized = false;
    public boolean mnsStarted = false;
    public boolean mnsConsent = false;
    public boolean mnsOptOut = false;

    public SparseIntArray pciCounts = new SparseIntArray();
    public SparseIntArray earfcnCounts = new SparseIntArray();
    public SparseIntArray tacCounts = new SparseIntArray();
    public int cellChangeCount = 0;

    public int minSamples = 2;
    public int maxSamples = 2 * 10;
    /**
     * Evaluates to 2000 and -2000.
     */
    public int rangeMax = 1000 * 2;
    public int rangeMin = 1000 * -2;

    public int gridColumns = 8;
    public int gridRows = 8;
    public boolean workerStarted = false;
    public boolean workerRunning = false;
    public PeriodicWorkRequest workRequest = null;

    // Live state of the cell poll (CellsInformationWorker, CellInfoHelper, CellInfoManager)
    public int firstSim = 1;
    public int preferredSim = 0;
    public int lastSim = 0;
    public int pending = 0;
    public int pollCount = 1;
    public int errorCount = 1;
    public int primaryIndex = 0;
    public int secondaryIndex = 0;
    public int tertiaryIndex = 6;
    public int signalRank = 0;
    public int bandCount = 0;
    public int cellIndex = 0;
    public int levelIndex = 0;
    public int slotCounter = 0;
    public int channelCount = 0;
    public int sampleTotal = 0;
    public int sampleCounter = 0;
    public int selectedIndex = 0;
    public int sampleCount = 3; // gauges on the gauge tab: pager_vu_12 holds 3 (updateSlotMapping also maps 6)
    public int numServingCells = 0;
    public int byteCount = 8;
    public int mode = 1;
    public int maxValue = 0;
    public int minValue = 0;
    public int eventCount = 0;
    public long eventMillis = 0L;
    public int workerCount = 5;
    public int retryLimit = 10;
    public int currentPattern = 0;
    public boolean alarmFlag = false;
    public boolean scanning = false;
    public boolean monitoring = false;
    public boolean lowSignalFlag = false;
    public boolean stopFlag = false;
    public boolean sessionActive = false;
    public boolean emptyFlag = false;
    public java.util.UUID groupId = null;
    public String neighbourText = null;
    public String cellText = null;
    public String cellTag = "";
    public String tagText = "";
    public int[] cellCountsA = null;
    public int[] cellCountsB = null;
    public int[] sampleIds = null;
    public int[] levels = null;
    public int[] gsmLevelDbm = {-200, -107, -103, -97, -89, -51};
    public SparseIntArray levelMap = new SparseIntArray();
    public SparseIntArray rangeMap = new SparseIntArray();
    public SparseIntArray rateMap = new SparseIntArray();
    public SparseIntArray signalMap = new SparseIntArray();
    public ArrayList<String> sessionNames = new ArrayList<>();
    public ArrayList<String> nameList = new ArrayList<>();
    public ArrayList<Boolean> mobileStates = new ArrayList<>();
    public ArrayList<Boolean> wifiStates = new ArrayList<>();
    public List<NeighboringCellInfo> neighborsA = null;
    public int totalSignal = 0;
    public int totalRate = 0;
    // Settings (SettingsLoader, CellInfoManager.initialize)
    public int minInterval = 2000; // update_rate_key default, as Arxikh.loadPreferences and pref_general
    public int maxInterval = 10000;
    public int sampleIndex = 0;
    public boolean dualSimEnabled = false;
    public int defaultSim = 1;
    public int maxLevel = 1;
    public int secondSim = 1;
    public boolean signalFlag = false;
    public int maxCells = 6;
    public boolean updatePending = false;
    public boolean graphVisible = true;
    public boolean hasRecords = false;
    public int simCountSeed = 1;
    public boolean hasData = false;
    public boolean reportedFlag = false;
    public boolean exportFlag = false;
    public boolean enabledG = true;
    public boolean startedFlag = true;
    public int dataIndex = 1;
    public int sampleLimit = 0;
    public boolean connected = false;
    public boolean resumed = true;
    public boolean foreground = false;
    public int offset = 0;
    public int sampleLimitB = 100000;
    public int cellTotal = 1;
    public int hour = 0;
    public int zeroCount = 4;
    public int lastSlot = 10;
    public boolean updateFlag = false;
    public String bssid = null;
    public boolean fixedFlag = false;
    public int sdkLimitB = 3;
    public int colorLimit = 500;
    public int pixelLimit = 250;
    public String labelA = null;
    public String labelB = null;
    public boolean enabledF = false;
    public long longInterval = 0L;
    public long batchSize = 0L;
    public long lastUpdateMillis = 0L;
    public int rssiMax = 0;
    public long lastScanMillis = 0L;
    public String appLabel = null;
    public boolean exitFlag = false;
    public int retryCount = 0;
    // Diagnostics report (SystemInfoReport)
    public boolean autoScale = false;
    public String separator = "";
    public boolean mapStateAgreed = false;
    public boolean logFlag = false;
    public boolean debugFlag = false;
    public String lacCode = "";
    public boolean resetFlag = false;
    // Plots (PlotFragment) and cell list (CellInfoFragment)
    public boolean plotEnabled = true;
    public boolean gpsFlag = false;
    // Drive-test map (MapTabFragment)
    public int logFormat = 1;
    public int gaugeStyle = 1;
    public int mapType = 0;
    public int backgroundIndex = 0;
    public int overlaySizeIndex = 4; // bsrkey default, as pref_map (2.5 km)
    public int overlayCountIndex = 9; // bslocationscountkey default, as pref_map (10 sites)
    public int unitsOption = 0;
    public int motionLevel = 0;
    public int minDistance = 0;
    public int maxAccuracy = 100000;
    public int unitSystem = 0;
    public int updateIntervalSeconds = 5;
    public boolean unitsChanged = false;
    public boolean agreeToRequestMls = true;
    public boolean saveLocalLogs = true;
    public boolean saveStateInBundle = false;
    public boolean fastMarkerDrawing = false;
    public long storedTime = 0L;
    public long storedCellId = -1L;
    public ArrayList<CellMeasurement> storedMeasurements = new ArrayList<>();
    public ArrayList<CellRecord> storedCells = new ArrayList<>();

    /**
     * Creates the singleton on first use; because the constructor registers itself, the assignment
     * here and the one inside the constructor point to the same object. If construction throws,
     * the stack trace is printed and null is returned.
     */
    public static SignalMonitor getInstance()
    {
        if(instance == null)
        {

            try {
                instance = new SignalMonitor();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        return instance;

    }

    // Singleton
    public SignalMonitor() throws Exception {


        if(instance != null)
        {
            throw new Exception("This is a singleton.  Only one instance should be created.");
        }


        instance = this;


    }

    /**
     * Maps a subscription id to its SIM slot through the active subscription info. No
     * SubscriptionManager (below API 22), no READ_PHONE_STATE, or an id that is not active all
     * give Integer.MAX_VALUE, the value hasUnknownCellIds treats as unknown.
     */
    public int getSlotIndex(Context context, int subscriptionId) {
        SubscriptionManager sm = getSubscriptionManager(context);

        if(sm != null && androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            SubscriptionInfo info = sm.getActiveSubscriptionInfo(subscriptionId);

            if(info != null) {
                return info.getSimSlotIndex();
            }
        }

        return Integer.MAX_VALUE;
    }

    /**
     * Each subscription id from getSubscriptionIds goes through getSlotIndex, so the result lines
     * up index by index with that id array. When getSubscriptionIds returns its one-element
     * fallback, the result has one entry from that fallback id, and unlike the id fallback this
     * array is cached until resetSubscriptionCache.
     */
    public int[] getSimSlotIndexes(Context context) {

        if(simSlotIndexes == null) {
            int[] subscriptionIds = getSubscriptionIds(context);

            simSlotIndexes = new int[subscriptionIds.length];

            for(int i = 0; i < subscriptionIds.length; ++i) {
                simSlotIndexes[i] = getSlotIndex(context, subscriptionIds[i]);
            }
        }

        return simSlotIndexes;
    }

    /**
     * Below API 22 nothing is created and null is returned, which is why each caller in this class
     * checks for null before use.
     */
    public SubscriptionManager getSubscriptionManager(Context context) {

        // Only available from API 22
        if (subscriptionManager == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            subscriptionManager = (SubscriptionManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

           // The system service lookup can return null, so SubscriptionManager.from is tried next.
           if(subscriptionManager == null) {
               subscriptionManager = SubscriptionManager.from(context.getApplicationContext());
           }
        }

        return subscriptionManager;
    }



    /**
     * Counts active subscriptions fresh on each call. It falls back to 1 without a manager,
     * without READ_PHONE_STATE or when the list is null, but an empty list gives 0; getSimCount
     * caches this result.
     */
    public int getActiveSimCount(Context context) {
        SubscriptionManager sm = getSubscriptionManager(context);

        if(sm != null && androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            List<SubscriptionInfo> subInfos = sm.getActiveSubscriptionInfoList();

            return subInfos == null ? 1 : subInfos.size();
        }

        return 1;
    }

    /**
     * Returns the first active subscription in the given slot. No match, no manager or no
     * permission all give Integer.MAX_VALUE, which callers such as getTelephonyManagerForSlot pass
     * on as a subscription id.
     */
    public int getSubscriptionIdForSlot(Context context, int slotIndex) {
        SubscriptionManager sm = getSubscriptionManager(context);

        if(sm != null && androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            List<SubscriptionInfo> subInfos = sm.getActiveSubscriptionInfoList();

            if(subInfos != null) {
                for(SubscriptionInfo info : subInfos) {
                    if(info != null && info.getSimSlotIndex() == slotIndex) {
                        return info.getSubscriptionId();
                    }
                }
            }

        }

        return Integer.MAX_VALUE;
    }

    // Returns the cached ids of the active subscriptions
    public int[] getSubscriptionIds(Context context) {

        // With READ_PHONE_STATE the active list is used, and a null or empty list leaves the cache
        // null. Without the permission, API 24 and later use the default data subscription as the
        // only id. The one-element Integer.MAX_VALUE fallback is returned but never stored, so a
        // later call reads from the system again.
        if(simSlotIds == null) {
            SubscriptionManager sm = getSubscriptionManager(context);

            if(sm != null && androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                List<SubscriptionInfo> subInfos = sm.getActiveSubscriptionInfoList();

                if(subInfos != null && (subInfos.size() > 0)) {
                    simSlotIds = new int[subInfos.size()];

                    for(int i = 0; i < subInfos.size(); ++i) {
                        simSlotIds[i] = subInfos.get(i).getSubscriptionId();
                    }
                }

            } else if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                int defaultId = SubscriptionManager.getDefaultDataSubscriptionId();

                if(defaultId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                    simSlotIds = new int[] { defaultId };
                }
            }
        }

        return simSlotIds == null ? new int[] { Integer.MAX_VALUE } : simSlotIds;
    }

    /**
     * Created once from the application context, so callers can pass any context.
     */
    public TelephonyManager getTelephonyManager(Context context) {

        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        }

        return telephonyManager;
    }

    /**
     * Resolves the slot to a subscription id and then to a manager; an unknown slot hands
     * Integer.MAX_VALUE on as the id.
     */
    public TelephonyManager getTelephonyManagerForSlot(Context context, int slotIndex) {
        int subscriptionId = getSubscriptionIdForSlot(context, slotIndex);
        return getTelephonyManagerForSubscription(context, subscriptionId);
    }

    /**
     * From API 24 a manager bound to the subscription is created on every call; below that the
     * default manager is returned whatever id is passed.
     */
    public TelephonyManager getTelephonyManagerForSubscription(Context context, int subscriptionId) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getTelephonyManager(context).createForSubscriptionId(subscriptionId);
        }

        return getTelephonyManager(context);
    }

    /**
     * typefaceStyle picks the face: 0 the digital-7 mono asset, 1 the seven-segment asset, 2 sans
     * serif, 3 serif, and any other value falls back to the digital-7 asset. Asset fonts are
     * loaded again on each call; nothing is cached here.
     */
    public Typeface getDigitalTypeface(Context context) {
        switch (typefaceStyle) {
            case 0:
                return Typeface.createFromAsset(context.getAssets(), "fonts/digital-7-mono.ttf");
            case 1:
                return Typeface.createFromAsset(context.getAssets(), "fonts/Segment7Standard.otf");
            case 2:
                return Typeface.SANS_SERIF;
            case 3:
                return Typeface.SERIF;
        }

        return Typeface.createFromAsset(context.getAssets(), "fonts/digital-7-mono.ttf");
    }

    /**
     * Same choice as getDigitalTypeface, except that styles 0 and 1 and any unknown value all give
     * the seven-segment asset.
     */
    public Typeface getSegmentTypeface(Context context) {
        switch (typefaceStyle) {
            case 0:
            case 1:
                return Typeface.createFromAsset(context.getAssets(), "fonts/Segment7Standard.otf");
            case 2:
                return Typeface.SANS_SERIF;
            case 3:
                return Typeface.SERIF;
        }

        return Typeface.createFromAsset(context.getAssets(), "fonts/Segment7Standard.otf");
    }


    /**
     * Created once from the application context and reused afterwards.
     */
    public WifiManager getWifiManager(Context context) {

        if (wifiManager == null) {
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }

        return wifiManager;
    }

    /**
     * True only when slotIndex is below the cached SIM count, a non-IWLAN TelephonyInfo exists for
     * that slot, and the first cell of the slot's list satisfies CellInfoManager.isNrOverride but
     * not isNrNetwork. Slot 0 reads primaryCells and every other slot reads secondaryCells; a null
     * or empty list returns false.
     */
    public boolean isSimDataOnly(Context context, int slotIndex) {
        if (getSimCount(context) <= slotIndex) {
            return false;
        }

        // Reads go through getInstance, which is this same object once the singleton exists.
        TelephonyInfo info = SignalMonitor.getInstance().getCellInfoById(slotIndex);

        if (info != null && !info.isIwlan) {

            CellSignalInfo signal = null;

            if (slotIndex == 0) {
                List<CellSignalInfo> primary = SignalMonitor.getInstance().primaryCells;

                if (primary != null && primary.size() != 0) {
                    signal = primary.get(0);
                } else {
                    return false;
                }
            } else {
                List<CellSignalInfo> secondary = SignalMonitor.getInstance().secondaryCells;

                if (secondary != null && secondary.size() != 0) {
                    signal = secondary.get(0);
                } else {
                    return false;
                }
            }

            if (CellInfoManager.isNrOverride(signal.displayInfo) && !CellInfoManager.isNrNetwork(signal.displayInfo)) {
                return true;
            }

        }

        return false;
    }

    /**
     * Needs both the dualSimEnabled setting and a cached SIM count above one, so a single SIM with
     * the setting on gives false.
     */
    public boolean isMultiSim(Context context) {
        return dualSimEnabled && (getSimCount(context) > 1);
    }

    // Check for unknown slot indexes
    public boolean hasUnknownCellIds() {

        // Having no stored infos also counts as unknown, so callers get true until setCellInfos
        // supplies a non-empty list.
        if (cellInfos == null) {
            return true;
        }

        if (cellInfos.size() == 0) {
            return true;
        }

        for (TelephonyInfo info : cellInfos) {
            if (info.slotIndex == Integer.MAX_VALUE) {
                return true;
            }
        }

        return false;
    }


    /**
     * Same slot bound, IWLAN test and list choice as isSimDataOnly; only the last test differs,
     * since here isNrNetwork must hold as well. An empty list is caught by the null check on
     * signal rather than by early returns.
     */
    public boolean isSimConnected(Context context, int slotIndex) {

        if (getSimCount(context) <= slotIndex) {
            return false;
        }

        TelephonyInfo info = SignalMonitor.getInstance().getCellInfoById(slotIndex);

        if (info != null && !info.isIwlan) {

            CellSignalInfo signal = null;

            if (slotIndex == 0) {
                List<CellSignalInfo> primary = SignalMonitor.getInstance().primaryCells;

                if (primary != null && primary.size() != 0) {
                    signal = primary.get(0);
                }
            } else {
                List<CellSignalInfo> secondary = SignalMonitor.getInstance().secondaryCells;

                if (secondary != null && secondary.size() != 0) {
                    signal = secondary.get(0);
                }
            }

            if (signal == null) {
                return false;
            }

            if (CellInfoManager.isNrOverride(signal.displayInfo) && CellInfoManager.isNrNetwork(signal.displayInfo)) {
                return true;
            }

        }

        return false;
    }

    // Checks whether the active subscriptions differ from the cached ones
    public boolean isSubscriptionChanged(Context context) {

        // Builds a fresh id array by the same rules as getSubscriptionIds, except that every
        // missing case becomes the one-element Integer.MAX_VALUE array, so it matches the fallback
        // that getSubscriptionIds returns.
        int[] simIdsB = null;

        SubscriptionManager sm = getSubscriptionManager(context);

        if (sm != null && androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

            List<SubscriptionInfo> subInfos = sm.getActiveSubscriptionInfoList();

            if(subInfos != null && (subInfos.size() > 0)) {
                simIdsB = new int[subInfos.size()];

                for(int i = 0; i < subInfos.size(); ++i) {
                    simIdsB[i] = subInfos.get(i).getSubscriptionId();
                }
            } else {
                simIdsB = new int[]{Integer.MAX_VALUE};
            }

        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            int defaultId = SubscriptionManager.getDefaultDataSubscriptionId();

           if(defaultId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                simIdsB = new int[]{defaultId};
           } else {
                simIdsB = new int[]{Integer.MAX_VALUE};
           }

        } else {
            simIdsB = new int[]{Integer.MAX_VALUE};
        }

        // The cached array is cloned because sorting it in place would reorder the cache that
        // getSimSlotIndexes was built to line up with.
        int[] simIds = getSubscriptionIds(context).clone();

        // Order is ignored: cached {3, 1} and fresh {1, 3} sort to the same array and give false,
        // while a different length returns true before any sorting.
        if(simIds.length != simIdsB.length) {
            return true;
        }

        Arrays.sort(simIds);
        Arrays.sort(simIdsB);

        return !Arrays.equals(simIds, simIdsB);
    }

    /**
     * Restores the same bounds the fields start with.
     */
    public void resetLimits() {
        maxLimit = 1000;
        minLimit = -1000;
    }

    // Call when counters need to be reset
    public void resetCounters() {
        totalCountA = 0.0D;
        totalCountB = 0.0D;
        Arrays.fill(countsA, 0);
        Arrays.fill(countsB, 0);
        Arrays.fill(percentA, 0.0d);
        Arrays.fill(percentB, 0.0d);
    }

    // Call to clear caches and force retrieval of current values
    public void resetSubscriptionCache() {
        cachedSimCount = -1;
        simSlotIds = null;
        simSlotIndexes = null;
    }

    public void setCellsA(List<CellSnapshot> cells) {
        cellsA = cells;
    }

    public void setCellsB(List<CellSnapshot> cells) {
        cellsB = cells;
    }

    /**
     * Only slots 0 and 1 are stored; any other index is ignored without error.
     */
    public void setCellLocation(int slotIndex, CellLocation cell) {
        if(slotIndex == 0) {
            gpsCell = cell;
        }
        else if(slotIndex == 1) {
            wifiCell = cell;
        }

    }

    public void setRunning(boolean value) {
        running = value;
    }

    public void setPaused(boolean value) {
        paused = value;
    }

    /**
     * Stores the caller's list itself, so later changes by the caller show up here and
     * clearPrimaryCells empties that same list.
     */
    public void setPrimaryCells(List<CellSignalInfo> primary) {
        primaryCells = primary;
    }

    public void clearPrimaryCells() {
        primaryCells.clear();
    }

    /**
     * Same reference rule as setPrimaryCells, for the second SIM's list.
     */
    public void setSecondaryCells(List<CellSignalInfo> secondary) {
        secondaryCells = secondary;
    }

    public void clearSecondaryCells() {
        secondaryCells.clear();
    }

    /**
     * Replaces the list that getCellInfoById and hasUnknownCellIds search; passing null makes
     * hasUnknownCellIds return true.
     */
    public void setCellInfos(ArrayList<TelephonyInfo> infos) {
        cellInfos = infos;
    }

    /**
     * Totals are summed afresh from the buckets, then each bucket becomes its share of the total:
     * countsA {1, 1, 2, 0} gives totalCountA 4 and percentA {25, 25, 50, 0}. A zero total skips
     * the division and leaves the previous percentages in place.
     */
    public void computePercentages() {

        totalCountA = 0.0D;

        for (int count : countsA) {
            totalCountA += count;
        }

        totalCountB = 0.0D;

        for (int count : countsB) {
            totalCountB += count;
        }

        if (0.0 != totalCountA) {
            for (int i = 0; i < countsA.length; i++) {
                // The bound keeps writes inside the four-entry percent array even if a counts
                // array is replaced by a longer one.
                if(i < 4) {
                    percentA[i] = countsA[i] * 100.0F / totalCountA;
                }
            }
        }

        if (0.0 != totalCountB) {
            for (int i = 0; i < countsB.length; i++) {
                if(i < 4) {
                    percentB[i] = countsB[i] * 100.0F / totalCountB;
                }
            }
        }
    }

    /**
     * One manager per cached slot index, each found by mapping the slot back to a subscription id;
     * a slot that no active subscription uses gives Integer.MAX_VALUE as the id.
     */
    public TelephonyManager[] getTelephonyManagers(Context context) {

        int[] slotIndexes = getSimSlotIndexes(context);

        TelephonyManager[] telephonyManagers = new TelephonyManager[slotIndexes.length];

        for(int i = 0; i < slotIndexes.length; ++i) {
            telephonyManagers[i] = getTelephonyManagerForSlot(context, slotIndexes[i]);
        }

        return telephonyManagers;
    }

    /**
     * Five colors resolved once from the _t color resources through Global1.instance, which must
     * already be set on the first call; index order matches getLabelColors.
     */
    public int[] getLabelColorsDark() {

        if(labelColorsDark == null) {

            labelColorsDark = new int[5];

            labelColorsDark[0] = androidx.core.content.ContextCompat.getColor(Global1.instance, R.color.color_gray_t);
            labelColorsDark[1] = androidx.core.content.ContextCompat.getColor(Global1.instance, R.color.color_red_t);
            labelColorsDark[2] = androidx.core.content.ContextCompat.getColor(Global1.instance, R.color.color_orange_t);
            labelColorsDark[3] = androidx.core.content.ContextCompat.getColor(Global1.instance, R.color.color_yellow_t);
            labelColorsDark[4] = androidx.core.content.ContextCompat.getColor(Global1.instance, R.color.color_green_t);
        }

        return labelColorsDark;
    }

    // Returns the signal level colors
    public int[] getLabelColors() {

        // Five colors indexed by level: 0 gray, then red, orange, yellow and green at 1 to 4,
        // resolved once through Global1.instance.
        if(labelColors == null) {

            labelColors = new int[5];

            labelColors[0] = androidx.core.content.ContextCompat.getColor(Global1.instance, R.color.color_gray);
            labelColors[1] = androidx.core.content.ContextCompat.getColor(Global1.instance, R.color.color_red);
            labelColors[2] = androidx.core.content.ContextCompat.getColor(Global1.instance, R.color.color_orange);
            labelColors[3] = androidx.core.content.ContextCompat.getColor(Global1.instance, R.color.color_yellow);
            labelColors[4] = androidx.core.content.ContextCompat.getColor(Global1.instance, R.color.color_green);
        }

        return labelColors;
    }

    public List<CellSnapshot> getCellsA() {
        return cellsA;
    }

    public List<CellSnapshot> getCellsB() {
        return cellsB;
    }

    /**
     * Returns what setCellLocation stored for slot 0 or slot 1 and null for any other slot; the
     * first test only returns early when neither has been set.
     */
    public CellLocation getCellLocation(int slotIndex) {
        if(gpsCell == null && wifiCell == null) {
            return null;
        }

        if(slotIndex == 0) {
            return gpsCell;
        }
        else if(slotIndex == 1) {
            return wifiCell;
        }

        return null;
    }

    /**
     * Created once from the application context and reused afterwards.
     */
    public ConnectivityManager getConnectivityManager(Context context) {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        return connectivityManager;
    }

    /**
     * From API 29 the default data subscription is mapped straight to its slot with no permission
     * check, and SubscriptionManager.getSlotIndex uses its own invalid value rather than
     * Integer.MAX_VALUE. On API 22 to 28 READ_PHONE_STATE is needed: API 24 and later look for the
     * default data subscription in the active list, while API 22 and 23 answer only when exactly
     * one subscription is active. Every other case returns Integer.MAX_VALUE.
     */
    public int getDefaultSlotIndex(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {


            int defaultSubscriptionId = SubscriptionManager.getDefaultDataSubscriptionId();

           if(defaultSubscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
               return SubscriptionManager.getSlotIndex(SubscriptionManager.getDefaultDataSubscriptionId());
           }
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

            SubscriptionManager sm = getSubscriptionManager(context);

            if (sm != null) {

                List<SubscriptionInfo> subInfos = sm.getActiveSubscriptionInfoList();

                if (subInfos != null) {

                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        int defaultSubscriptionId = SubscriptionManager.getDefaultDataSubscriptionId();

                        for (SubscriptionInfo info : subInfos) {
                            if (info.getSubscriptionId() == defaultSubscriptionId) {
                                return info.getSimSlotIndex();
                            }
                        }

                    } else if (subInfos.size() == 1) {
                        return subInfos.get(0).getSimSlotIndex();
                    }

                }

            }

        }

        return Integer.MAX_VALUE;
    }

    /**
     * On API 24 and later only the default data subscription counts, and when it is invalid the
     * method returns Integer.MAX_VALUE without checking the active list. On API 22 and 23 with
     * READ_PHONE_STATE, the first non-null active subscription is taken.
     */
    public int getDefaultSubscriptionId(Context context) {

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            int defaultSubscriptionId = SubscriptionManager.getDefaultDataSubscriptionId();

            if(defaultSubscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                return defaultSubscriptionId;
            }
        }
        else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

            SubscriptionManager sm = getSubscriptionManager(context);

            if (sm != null) {

                List<SubscriptionInfo> subInfos = sm.getActiveSubscriptionInfoList();

                if (subInfos != null) {
                    for (SubscriptionInfo info : subInfos) {
                        if (info != null) {
                            return info.getSubscriptionId();
                        }
                    }
                }
            }
        }

        return Integer.MAX_VALUE;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * The slot is resolved to a subscription id first, so an unknown slot passes Integer.MAX_VALUE
     * to getSubscriberData; the collector comes from CellInfoCollector.getInstance directly, not
     * from the getStore cache.
     */
    public MNSIDataForSubscriber getDataForSubscriber(Context context, int slotIndex) {
        return CellInfoCollector.getInstance(context).getSubscriberData(getSubscriptionIdForSlot(context,slotIndex));
    }

    /**
     * Returns the most subscriptions the device can hold active at once, not the number currently
     * active; 1 when it cannot be read.
     */
    public int getMaxSubscriptionCount(Context context) {
        SubscriptionManager sm = getSubscriptionManager(context);

        if(sm != null && androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            return sm.getActiveSubscriptionInfoCountMax();
        }

        return 1;
    }

    /**
     * When one subscription is active and primaryCells is empty, the two lists swap roles. For
     * example, one active SIM with primaryCells empty and two cells in secondaryCells gives those
     * two cells here and the empty list from getSecondaryList. The active count is read fresh, not
     * from getSimCount.
     */
    public List<CellSignalInfo> getPrimaryList(Context context) {
        return (getActiveSimCount(context) == 1) && (primaryCells.size() == 0) ? secondaryCells : primaryCells;
    }

    /**
     * Mirror of getPrimaryList, using the same swap condition so the two methods always return
     * different lists.
     */
    public List<CellSignalInfo> getSecondaryList(Context context) {
        return (getActiveSimCount(context) == 1) && (primaryCells.size() == 0) ? primaryCells : secondaryCells;
    }

    /**
     * Cached after the first call, using the application context whatever context is passed.
     */
    public CellInfoCollector getStore(Context context) {
        if(database == null) {
            database = CellInfoCollector.getInstance(context.getApplicationContext());
        }

        return database;
    }

    /**
     * Created once from the application context and reused afterwards.
     */
    public NotificationManager getNotificationManager(Context context) {
        if(notificationManager == null) {
            notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return notificationManager;
    }

    /**
     * Cached form of getActiveSimCount; the first answer stays until resetSubscriptionCache, so a
     * SIM change is seen only after a reset, which isSubscriptionChanged can signal.
     */
    public int getSimCount(Context context) {
        if(cachedSimCount == -1) {
            cachedSimCount = getActiveSimCount(context);
        }

        return cachedSimCount;
    }

    /**
     * Linear search for the first stored info with this slot index; null when the list is empty or
     * no entry matches.
     */
    public TelephonyInfo getCellInfoById(int slotIndex) {

        if (cellInfos.size() == 0) {
            return null;
        }

        for (TelephonyInfo info : cellInfos) {
            if (info.slotIndex == slotIndex) {
                return info;
            }
        }

        return null;
    }

    public int getCellInfoCount() {
        return cellInfos.size();
    }

    public SharedPreferences getPreferences(Context context) {

        if(prefs == null) {
            this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        return prefs;
    }

    /**
     * One flag per cached SIM, but only the first two are computed, each needing simReady and a
     * non-empty cell list for its slot. With three SIMs the result is {primary, secondary, false};
     * a count of 0, which an empty active list produces, gives a single false.
     */
    public boolean[] getSimEnabledFlags(Context c) {

        int simCount = SignalMonitor.getInstance().getSimCount(c);

        if(simCount == 0) {
            return new boolean[]{false};
        } else {
            boolean[] simConfig = new boolean[simCount];

            simConfig[0] = (primaryCells.size() > 0) && simReady;

            if(simCount > 1) {
                simConfig[1] = (secondaryCells.size() > 0) && simReady;
            }

            return simConfig;
        }

    }

    // The user's sharing choices go to the config the analytics and crash reporters read
    public void setAnalyticsSharing(boolean value) {
        // apply() writes to disk asynchronously, but readers of the same preferences in this
        // process see the new value at once.
        Global1.instance.getSharedPreferences("AnalyticConfig", Context.MODE_PRIVATE).edit().putBoolean("SDKAnalyticSharingKey", value).apply();
    }

    /**
     * Same preferences file as setAnalyticsSharing, with its own key, so the two choices are
     * stored independently.
     */
    public void setCrashSharing(boolean value) {
        Global1.instance.getSharedPreferences("AnalyticConfig", Context.MODE_PRIVATE).edit().putBoolean("SDKCrashSharingKey", value).apply();
    }

    /**
     * Four colors, one per SIM position 0 to 3, resolved once through Global1.instance and then
     * reused.
     */
    public int[] getSimLabelColors() {

        if(simLabelColors == null) {

            simLabelColors = new int[4];

            simLabelColors[0] = androidx.core.content.ContextCompat.getColor(Global1.instance, R.color.color_sim1_label);
            simLabelColors[1] = androidx.core.content.ContextCompat.getColor(Global1.instance, R.color.color_sim2_label);
            simLabelColors[2] = androidx.core.content.ContextCompat.getColor(Global1.instance, R.color.color_sim3_label);
            simLabelColors[3] = androidx.core.content.ContextCompat.getColor(Global1.instance, R.color.color_sim4_label);

        }

        return simLabelColors;
    }
}
