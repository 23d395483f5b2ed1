package com.melrotia.cellinfolite;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.telephony.CellLocation;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.melrotia.cellinfolite.activity.RequestPermissionsActivity;
import com.melrotia.cellinfolite.billing.Callbacks;
import com.melrotia.cellinfolite.billing.SimStateMonitor;
import com.melrotia.cellinfolite.licensing.QuitCallback;
import telephony.dualsim.compat.PhoneListenerCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Main Cell Info activity
 */

public class Arxikh extends FragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback, SharedPreferences
        .OnSharedPreferenceChangeListener, Callbacks.CellUpdateListener
{
    private static String[] securityTypes = {"No Security", "WPA2-PSK-AES", "WPA/WPA2-PSK-TKIP/AES", "WPA-EAP-TKIP",
            "WPA-EAP-AES", "WPA/WPA2-EAP-TKIP/AES"};
    static String gsmSettingsFile = "settingsg.wi";
    static String settingsCiFile = "settings.ci";
    /**
     * Only the characters from index 23 on are used. checkInstallState appends the tail of this
     * marker, then the tail of installMarkerB, to the APK path prefix to form a file name.
     */
    static String installMarkerA = "+Y]dssA4462374adsdgwgguod";
    static String installMarkerB = "-dweERff462dffAZ/edf!1Qex";
    /**
     * Callers drop the first character, so "apk" in the source path becomes "odex". For example,
     * "/data/app/p-1/base.apk" becomes "/data/app/p-1/base.odex".
     */
    static String kodexExt = "kodex";
    static String apkExtension = "apk";
    /**
     * Callers drop the first character and append "x". That also gives "odex", so both checks
     * probe the same file name.
     */
    static String kodeSuffix = "kode";
    CellGroup cellPages;
    CellGroup neighborPages;
    int[] tabPositions;
    public int simMode;
    public boolean detailsVisible;
    CellGroup lastSnapshot;
    public boolean statsVisible;
    CellGroup lastHistorySnapshot;
    public boolean[] simStates;
    CellSlotInfo cellPager;
    public int[] signalLevels;
    CellSlotInfo infoStore;
    private LocationManager locationManager;
    public TelephonyManager telephonyManager;
    boolean prefsLoaded;
    public PhoneListenerCompat adHelper;
    SubscriptionManager subscriptionManager;
    private NotificationManager notificationManager;
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    private com.google.android.gms.location.FusedLocationProviderClient locationClient;
    private LocationSettingsRequest locationSettingsRequest;
    boolean reflectionEnabled;
    private LocationRequest locationRequest;
    CellInfo2 cellInfo;
    float minScreenDimension;
    public boolean keepScreenOn;
    boolean compactLayout;
    SimStateMonitor billingHelper;
    public boolean hideTitle;
    int uiFlags;
    int updateRate;
    int cellCount;
    public String carrierName;
    String fragmentTagPrefix;
    CellTimer refreshTimer;
    boolean isCdma;
    int simMode2;
    boolean storeChecked;
    boolean sim2Active;
    public int layoutMode;
    SparseIntArray bandMap;
    public int[] chartValues;
    long appChecksum;
    public int networkMode;
    SparseIntArray bandMapSecondary;
    public int[] bandCounts;
    int neighborCount;
    SparseIntArray bandMapTertiary;
    public int[] signalSortOrder;
    int pageIndex;
    int pageCount;
    int selectedTab;
    int tabCount;
    String cachedValue;
    public float screenWidth;
    public float screenHeight;
    public CellListAdapter cellListAdapter;
    SharedPreferences preferences;
    int simCount;
    int dialogId;
    boolean paused;
    boolean resumed;
    public List<TelephonyManager> telephonyManagers;
    boolean isActive;
    List<SubscriptionInfo> subscriptionInfos;
    public SimCell primaryCell;
    public SimCell secondaryCell;
    CellLocation cellLocation;
    ArrayList<CellRecord> primaryCells;
    ArrayList<CellRecord> secondaryCells;
    ArrayList<CellRecord> cellListThree;
    ArrayList<CellGroup> cellHistoryA;
    ArrayList<CellGroup> cellHistoryB;
    int scanCount;
    boolean firstRun;
    boolean mapVisible;
    boolean statsLoaded;
    ArrayList<String> cellIds;
    public int[] gridWidths;
    public int[] signalColorsTransparent;
    public int[] simColors;
    boolean isDualSim;
    boolean isEmulator;
    int cellIndex;
    int currentIndex;
    int boundsMinA;
    int boundsMaxA;
    ArrayList<HistoryEntry> cellHistory;
    ArrayList<CellEntry> cellEntries;
    long historyTimestamp;
    int historyLimit;
    CollectTask collectTask;
    SystemInfoTask locationTask;
    boolean collectRunning;
    boolean cancelled;
    boolean isBuilding;
    boolean isTaskCancelled;
    public int lteThresholdType;
    public int sampleCount;
    public int neighborSampleCount;
    public int[] sampleCounts;
    public int[] cellSums;
    public double[] percentB;
    public double[] averageTotals;
    public CellDisplay[] cellViews;
    private ArrayList<CellModel> cellModels;
    public int displayMode;
    public ArrayList<SimSlot> simInfos;
    int[] cellListIds;
    ApplicationInfo appInfo;
    PackageInfo packageInfo;
    String buildCode;
    boolean isPermissionRequested;
    public boolean hasPhoneStatePermission;
    boolean hasLocationPermission;
    String androidPermissionWrite;
    String permReadPhoneState;
    String coarsePermissionName;
    String removeAdsSku;
    ArrayList<ConnectivityUtils> extraCells;
    int simSubscriptionId;
    SimStateMonitor.PurchaseFinishedListener billingCallback;

    /**
     * Reacts to the QuitCallback results. Each method returns at once if the activity is already
     * finishing, so finish() is never requested twice.
     */
    private class ExitListener implements QuitCallback
    {
        @Override public void onAllowed(int dialogId)
        {
            if(isFinishing()) return;
        }

        @Override public void onDenied(int dialogId)
        {
            if(isFinishing()) return;
            finish();

            // finish() only schedules the close, so the warning is still shown after it.
            showSecurityWarning(dialogId);

        }

        @Override public void onError(int dialogId)
        {
            if(isFinishing()) return;
            finish();
            // System.exit ends the process here.
            System.exit(0);
            gridWidths[17] = 39;
        }
    }

    /**
     * Opens roaming settings, falling back to wireless settings and then to the general settings.
     */
    void openRoamingSettings()
    {
        // startActivity throws when no activity handles an action. Each fallback opens a broader
        // settings screen, and a toast is the last resort.
        try
        {
            Intent intent = new Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS);
            startActivity(intent);

        }catch(Exception e)
        {
            try
            {
                Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                startActivity(intent);

            }catch(Exception ex)
            {
                try
                {
                    Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                    startActivity(intent);

                }catch(Exception exception)
                {
                    showToast(R.string.device_problem, Toast.LENGTH_SHORT);
                }
            }
        }
    }


    /**
     * Returns ApplicationInfo
     *
     * @return Application Info
     */
    public ApplicationInfo getAppInfo()
    {
        ApplicationInfo appInfo = null;
        try
        {
            // The package name comes from a string resource, not from getPackageName(). An unknown
            // name throws, and the activity's own ApplicationInfo is used instead.
            String ghc = getResources().getString(R.string.package_name);

            appInfo = getApplicationContext().getPackageManager().getApplicationInfo(ghc, 0);

        }catch(Exception e)
        {
            try
            {
                appInfo = getApplicationInfo();
            }catch(Exception ex)
            {
            }
        }
        // This is null only when both lookups failed.
        return appInfo;
    }

    /**
     * Initializes screen metrics, colors, cell data holders and SIM slots, then runs the install checks
     */
    void initializeApp()
    {
        Resources rsrc = getResources();

        initSeries(cellCount);

        if(appInfo == null)
        {
            // Second fallback: getAppInfo can still return null.
            appInfo = getAppInfo();

            if(appInfo == null)
            {
                appInfo = getApplicationInfo();
            }
        }
        appChecksum = DeviceUtils.getChecksum(appInfo);

        // buildCode must be at least 11 characters long, because verifyAppSetup takes substring(3,
        // 11) from it.
        buildCode = DeviceUtils.getBuildCode(appChecksum);


        detectHardwareKeys();

        // Must run after buildCode is set, since verifyAppSetup reads it.
        verifyAppSetup();

        setKeepScreenOn(hideTitle);

        ActivityManager actManager = (ActivityManager) getApplicationContext()
                .getSystemService(ACTIVITY_SERVICE);


        ActivityManager.MemoryInfo memoryInfo = new ActivityManager
                .MemoryInfo();
        // Used when packageInfo was never filled.
        String versionName = packageInfo != null? packageInfo.versionName: "3.03.03";
        int orientation = getResources().getConfiguration().screenLayout;
        cellInfo = new CellInfo2( getWindowManager().getDefaultDisplay(), getResources()
                .getDisplayMetrics(), getString(R.string.app_name), versionName, orientation);


        cellInfo.setTotalMemory(DeviceUtils.getTotalMemory(actManager, memoryInfo));
        cellInfo.setCompactLayout(compactLayout);
        cellInfo.setAboutInfo(rsrc, DeviceUtils.formatChecksum(appChecksum, 3), 1000000L, getApkSizeLabel());

        screenWidth = cellInfo.width;
        screenHeight = cellInfo.height;
        // Smaller of the two sides. For example, 1080 x 2340 gives 1080.
        minScreenDimension = screenWidth < screenHeight ? screenWidth: screenHeight;

        refreshTimer = new CellTimer();

        updateBandTables(lteThresholdType);

        //Initialize cell display objects
        for(int i = 0; i < cellViews.length; i++)
        {
            cellViews[i] = new CellDisplay();
        }

        //Set Signal monitor bar colors:
        gridWidths[0] = ContextCompat.getColor(this, R.color.color_gray);
        gridWidths[1] = ContextCompat.getColor(this, R.color.color_red);
        gridWidths[2] = ContextCompat.getColor(this, R.color.color_orange);
        gridWidths[3] = ContextCompat.getColor(this, R.color.color_yellow);
        gridWidths[4] = ContextCompat.getColor(this, R.color.color_green);

        //initialize transparent colors for cell lists
        signalColorsTransparent[0] = ContextCompat.getColor(this, R.color.color_gray_t);
        signalColorsTransparent[1] = ContextCompat.getColor(this, R.color.color_red_t);
        signalColorsTransparent[2] = ContextCompat.getColor(this, R.color.color_orange_t);
        signalColorsTransparent[3] = ContextCompat.getColor(this, R.color.color_yellow_t);
        signalColorsTransparent[4] = ContextCompat.getColor(this, R.color.color_green_t);

        //Set label colors for each SIM
        simColors[0] = ContextCompat.getColor(this, R.color.color_sim1_label);
        simColors[1] = ContextCompat.getColor(this, R.color.color_sim2_label);
        simColors[2] = ContextCompat.getColor(this, R.color.color_sim3_label);
        simColors[3] = ContextCompat.getColor(this, R.color.color_sim4_label);

        cellListAdapter = new CellListAdapter(this, cellModels, gridWidths, signalColorsTransparent
                , simColors, false, isEmulator, simCount, prefsLoaded);

        //Store name of the package that installed the app
        cachedValue = getApplicationContext().getPackageManager().getInstallerPackageName(
                getPackageName());

        primaryCells = new ArrayList<>();
        secondaryCells = new ArrayList<>();
        cellListThree = new ArrayList<>();

        cellPager = new CellSlotInfo();
        infoStore = new CellSlotInfo();

        int groupCount = cellHistoryA.size();
        int groupCount2 = cellHistoryB.size();

        cellPages = new CellGroup(true);
        neighborPages = new CellGroup(true);

        //Continue from the last stored cell groups, if any
        if(groupCount > 0)
        {
            // An empty history starts from a fresh group. Otherwise the newest stored group is
            // continued.
            lastSnapshot = cellHistoryA.get(groupCount - 1);
        }else
        {
            lastSnapshot = new CellGroup(true);
        }
        if(groupCount2 > 0)
        {
            lastHistorySnapshot = cellHistoryB.get(groupCount2 - 1);
        }else
        {
            lastHistorySnapshot = new CellGroup(true);
        }

        // Built from the fresh cellPages, not from the stored snapshots.
        chartValues = SignalUtils.computeChartValues(cellPages.getSignalData(), cellPages.getTimeData(), bandCounts);

        cellIds = new ArrayList<>();

        bandMap = new SparseIntArray();
        bandMapSecondary = new SparseIntArray();
        bandMapTertiary = new SparseIntArray();

        extraCells = new ArrayList<>();

        signalSortOrder = ConnectivityUtils.getSortOrder(simSubscriptionId);

        checkLicense();
        updateAdVisibility2();

        // SimSlot takes isCdma, so it must be computed before the slots are created.
        isCdma = isCdmaOrLte();
        if(cachedValue == null) isDualSim = true;

        simInfos = new ArrayList<>();

        //Add Primary and secondary SIM slots:
        simInfos.add(new SimSlot(rsrc, telephonyManager, adHelper, subscriptionManager,
                subscriptionInfos, primaryCell, isCdma, hasPhoneStatePermission, carrierName,
                simCount, 0, cellListIds[0], reflectionEnabled));

        // A second slot exists only for more than one SIM, and only then is cellListIds[1] read.
        if(simCount > 1)
        {
            simInfos.add(new SimSlot(rsrc, telephonyManager, adHelper, subscriptionManager,
                    subscriptionInfos, secondaryCell, isCdma, hasPhoneStatePermission, carrierName,
                    simCount, 1, cellListIds[1], reflectionEnabled));
        }

        sim2Active = hasSecondSimCell();

        displayMode = getSimCount();

        updateAdVisibleFlag();

        // No task counts as running or cancelled when the scheduler starts below.
        collectRunning = cancelled = isBuilding = isTaskCancelled = false;

        //Schedule fixed rate cell scans
        startScheduler();

        if(buildCode.substring(3, 11).equals("90709152") || buildCode.substring(0, 2).equals("20"))
        {

        }

        int flags = getApplicationInfo().flags;

        isInstalledFromStore();
        hasSuperuserBinary();
        if(isDeviceRooted()) verifyInstallation();

        verifyInstallation();
        verifyIntegrity();

    }

    /**
     * Checks for marker and odex/dex files of a tampered installation and exits the app when one is found
     */
    public void verifyInstallation()
    {
        String sResourceName = getResources().getString(R.string.package_name);
        ApplicationInfo appInfo = null;

        // A marker left by an earlier detection ends the app before any other check runs.
        File wiSettings = new File(getFilesDir().getAbsolutePath(), getString(R.string.settings1pa));
        boolean settingsFileExists = wiSettings.exists();

        if (settingsFileExists)
        {
            finish();
            Process.killProcess(Process.myPid());
            //Out-of-bounds write, crashes on purpose
            int[] block = new int[1];
            block[10] = 4;
        }

        try
        {
            appInfo = getApplicationContext().getPackageManager().getApplicationInfo(sResourceName,
                    0);

        }catch(Exception ex)
        {
        }

        String basePath = appInfo.sourceDir;

        File f = new File(basePath.replace(apkExtension, kodexExt.substring(1)));
        File f2 = new File(basePath.replace(apkExtension, kodeSuffix.substring(1) + "x"));
        // sourceDir must contain "apk", otherwise indexOf returns -1 and substring throws. The
        // prefix keeps the path up to the first "apk".
        File f3 = new File(basePath.substring(0, basePath.indexOf("apk")) + "odex");
        File f4 = new File(basePath.substring(0, basePath.indexOf("apk")) + "dex");

        // String.replace changes every "apk" in the path, not just the extension.
        boolean kodexFound = f.exists();
        boolean kodeFound = f2.exists();
        boolean found = f3.exists() || f4.exists();

        boolean llbuild = odexFileExists(basePath);
        boolean lulldex = hasOdexFile(basePath);
        boolean fatBuild = hasDexFile(basePath);

        // Each detection writes one zero byte to the settings1pa marker, so the next launch stops
        // at the marker check. Write errors are ignored so the exit still happens.
        if (kodexFound)
        {
            try
            {
                FileOutputStream fos = openFileOutput(getString(R.string.settings1pa), Context
                        .MODE_PRIVATE);
                fos.write(0);
                fos.close();

            }catch(java.io.FileNotFoundException fnfe)
            {
            }catch(Exception e)
            {
            }


            Process.killProcess(Process.myPid());
            exitApp();
        }

        if (kodeFound)
        {
            try
            {
                FileOutputStream fos = openFileOutput(getString(R.string.settings1pa), Context
                        .MODE_PRIVATE);
                fos.write(0);
                fos.close();

            }
            catch(java.io.FileNotFoundException fnfe){}
            catch(Exception e){}

            exitApp();

            Process.killProcess(Process.myPid());
        }

        if(found)
        {
            try
            {
                FileOutputStream fos = openFileOutput(getString(R.string.settings1pa), Context
                        .MODE_PRIVATE);
                fos.write(0);
                fos.close();

            }catch(Exception e){}

            finish();
            System.exit(0);
            exitApp();
        }

        // This case writes its marker through writeEmptyMarkerFile instead of openFileOutput.
        if (llbuild || lulldex || fatBuild)
        {
            writeEmptyMarkerFile();
            finish();
            System.exit(0);
        }
    }

    /**
     * Checks for marker files of a tampered installation, writing a marker file and exiting when one is found
     */
    public void checkInstallState()
    {
        String sResourceName = getResources().getString(R.string.package_name);
        ApplicationInfo appinfo = null;


        try
        {
            appinfo = getApplicationContext().getPackageManager().getApplicationInfo(sResourceName, 0);

        }catch(Exception e)
        {
        }

        //look for settings marker:
        File mFile = new File(getFilesDir().getAbsolutePath(), getString(R.string.settings1pa));
        // A marker from an earlier detection ends the app at once.
        if(mFile.exists())
        {
            System.exit(0);
            (new int[1])[102] = 6;
        }

        String basePath = appinfo.sourceDir;

        File f = new File(basePath.replace(apkExtension, kodexExt.substring(1)));
        final File f2 = new File(basePath.replace(apkExtension, kodeSuffix.substring(1) + "x"));
        File f3 = new File(basePath.substring(0, basePath.indexOf("apk")) + installMarkerA.substring(23) + installMarkerB.substring(23));

        boolean kodexFound = f.exists();
        boolean kodeFound = f2.exists();
        boolean found = f3.exists();

        if (kodexFound)
        {
            try
            {
                FileOutputStream fos = openFileOutput(getString(R.string.settings1pa), Context
                        .MODE_PRIVATE);

                fos.write(0);
                fos.close();

            }catch(Exception e)
            {
            }

            exitApp();
        }
        if (kodeFound)
        {
            try
            {
                FileOutputStream fos = openFileOutput(getString(R.string.settings1pa), Context.MODE_PRIVATE);
                fos.write(0);
                fos.close();

            }catch(Exception e){}

            exitApp();
        }
        // This case writes settings.ci, not the settings1pa marker tested above.
        if(found)
        {
            try
            {
                FileOutputStream fos = openFileOutput(settingsCiFile, Context
                        .MODE_PRIVATE);
                fos.write(0);

                fos.close();

            }catch(Exception e)
            {
            }

            exitApp();

        }
    }

    /**
     * Launches an In-App Purchase flow to remove ads
     */
    public void launchPurchaseFlow()
    {
        // billingHelper is null until initRemoveAds has run.
        if(billingHelper == null) return;

        final String minValue = encodeBase64(removeAdsSku);
        try
        {
            billingHelper.launchPurchase(this, removeAdsSku, 30601, billingCallback, minValue);
        }
        catch(SimStateMonitor.SimStateException | NullPointerException | IllegalStateException e)
        {
            showToast(R.string.error_tryagain, Toast.LENGTH_SHORT);
        }
    }

    public void resetCellData()
    {
        historyTimestamp = 0;
        historyLimit = -1;

        cellHistory.clear();
        cellEntries.clear();
    }

    /**
     * Reads SIM mode, update rate and UMTS neighbor dBm type from Preferences; a new update rate
     * resets the collected data and restarts the scan schedule
     * @return Whether SIM mode or UMTS neighbor dBm type changed
     */
    public boolean applyPreferenceChanges()
    {
        boolean changed = false;
        // The current value is the default, so a missing key changes nothing. A stored string that
        // is not an integer makes Integer.valueOf throw NumberFormatException.
        int newSimMode = (Integer.valueOf(preferences
                .getString(getString(R.string.sim_mode_key), String.valueOf(simMode))));

        if(newSimMode != simMode)
        {
            simMode = newSimMode;
            changed = true;
        }

        int newScanInterval = Integer.valueOf(preferences.getString(getString(R
                .string.update_rate_key), String.valueOf(updateRate)));

        // The old tasks and timer are stopped before startScheduler, so two scan schedules never
        // run together.
        if(newScanInterval != updateRate)
        {
            updateRate = newScanInterval;

            cancelCellInfoTask(collectTask);
            cancelSystemInfoTask(locationTask);

            if(refreshTimer != null)
            {
                refreshTimer.cancel();
            }

            // cellCount must be recomputed before refreshCellFragment, which sizes the series from
            // it.
            cellCount = getRefreshInterval(updateRate);
            cellIndex = currentIndex = 0;

            resetStatsRanges();

            cellPages = new CellGroup(true);
            neighborPages = new CellGroup(true);
            // Stored groups were collected at the old rate, so they are dropped.
            cellHistoryA.clear();
            cellHistoryB.clear();

            refreshCellFragment();
            refreshMapFragment();

            //Schedule fixed rate cell scans
            startScheduler();
        }

        int newSimMode2 = (Integer.valueOf(preferences.getString(getString(R.string
                .umts_neighbors_dBm_type_key), String.valueOf(simMode2))));

        if(newSimMode2 != simMode2)
        {
            simMode2 = newSimMode2;
            changed = true;
        }
        // A new update rate on its own does not set the result.
        return changed;
    }

    /**
     * Requests Location permission
     */
    public void requestLocationPermission()
    {
        String[] permissions = new String[]{coarsePermissionName};
        try
        {
            ActivityCompat.requestPermissions(this, permissions, 100);

        }catch(Exception e)
        {
            showToast(R.string.permission_problem, Toast.LENGTH_LONG);
        }
    }

    /**
     * Opens the permission request activity for the permissions not yet granted
     */
    void startPermissionRequest()
    {
        isPermissionRequested = true;
        Bundle b = new Bundle();

        // The phone state permission is only requested on API 24 and above.
        if(Build.VERSION.SDK_INT >= 24 && !hasPhoneStatePermission)
        {
            b.putBoolean("PERMISSION_READ_PHONE_STATE", true);
        }

        if(!hasLocationPermission)
        {
            b.putBoolean("PERMISSION_ACCESS_LOCATION", true);
        }

        b.putBoolean("BACKGROUND_TRANSPARENT", false);
        Intent i = new Intent(this, RequestPermissionsActivity.class);
        i.putExtras(b);
        // Request code 204 identifies this result.
        startActivityForResult(i, 204);
    }
    /**
     * Requests Read Phone State permission after showing the rationale
     */
    public void requestPhoneStatePermission()
    {
        String[] permissions = new String[]{ permReadPhoneState};

        showConfirmDialog(getString(R.string.permission_readphonestate_rationale_ext), new
                PermissionGrantListener(this, permissions), new PermissionDenyListener(this),
                false);
    }


    /**
     * Requests write storage permission, showing the rationale dialog first when needed
     */
    public void requestWriteStoragePermission()
    {
        String[] permissions = new String[]{ androidPermissionWrite};

        // This is true once the user has denied the permission before. The dialog id 2 matches the
        // request code used below.
        if(ActivityCompat.shouldShowRequestPermissionRationale(this, androidPermissionWrite))
        {
            ChoiceDialog dialog = ChoiceDialog.newInstance(getString(R.string
                            .important_info),
                    getString(R.string.permission_writesd_rationale_ext), permissions, 2);
            dialog.setCancelable(true);
            dialog.show(getFragmentManager(), "dWR");

        }else
        {
            try
            {
                ActivityCompat.requestPermissions(this, permissions, 2);

            }catch(Exception e)
            {
                showToast(R.string.permission_problem, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Resets the cell fragment after the scan rate changed
     */
    void refreshCellFragment()
    {
        // -1 marks a tab that is not present.
        if(tabPositions[2] != -1)
        {
            String tag = fragmentTagPrefix + tabPositions[2];
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            // The series are rebuilt even when the fragment is not attached, so a later fragment
            // gets the new cellCount.
            prepareSeries(cellCount);
            initSeries(cellCount);
            if(fragment != null)
            {
                CellFragment cellFragment = (CellFragment) fragment;
                cellFragment.clearSeries();
                cellFragment.clearLabels();
                cellFragment.clearStats();
                cellFragment.redraw();
            }
        }
    }

    /**
     * Resets the map fragment after the scan rate changed
     */
    void refreshMapFragment()
    {
        if(tabPositions[3] != -1)
        {
            String tag = fragmentTagPrefix + tabPositions[3];
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            if(fragment != null)
            {
                CellMapFragment mapFragment = (CellMapFragment) fragment;
                mapFragment.clearMarkers();
                mapFragment.clearOverlays();
                mapFragment.redraw();
            }
        }
    }

    /**
     * Erases stats the next time samples are received
     */
    public void resetStatsRanges()
    {
        // The minimum starts above and the maximum below any real sample, so the first sample sets
        // both. For example, -85 gives min -85 and max -85.
        boundsMinA = 1000;
        boundsMaxA = -1000;
    }

    /**
     * Clears sample counts and sums
     */
    public void resetSamples()
    {
        // Indices 0 to 2 hold the three tracked series. Counts, sums, averages and percentages are
        // cleared together so they stay consistent.
        sampleCount = 0;
        cellSums[0] = 0;
        cellSums[1] = 0;
        cellSums[2] = 0;
        averageTotals[0] = 0;
        averageTotals[1] = 0;
        averageTotals[2] = 0;
        neighborSampleCount = 0;
        sampleCounts[0] = 0;
        sampleCounts[1] = 0;
        sampleCounts[2] = 0;
        percentB[0] = 0;
        percentB[1] = 0;
        percentB[2] = 0;
    }

    public void saveGeneralSettings()
    {
        Bundle settings = new Bundle();
        saveGlState(settings);
        saveBundle(settings, gsmSettingsFile);
    }

    public void savePrivacySettings()
    {
        Bundle settings = new Bundle();
        saveNetworkState(settings);
        saveBundle(settings, getString(R.string.settings_privacy));
    }

    public void initRemoveAds()
    {
        removeAdsSku += getString(R.string.remove_ads_only_deutero_miso);
        billingHelper = new SimStateMonitor(this, buildToken());
        requestSignalUpdate();
    }

    /**
     * Chooses the system UI flags: sticky immersive mode with hidden navigation unless keepScreenOn is set
     */
    public void updateWindowFlags()
    {
        // A compact layout leaves uiFlags as they are.
        if(compactLayout == true) return;

        // Sticky immersive mode exists from API 19. Below that, uiFlags are not changed.
        if(Build.VERSION.SDK_INT >= 19)
        {
            if(keepScreenOn == false)
            {
                uiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            else
            {
                uiFlags = 0;
            }
        }
    }

    /**
     * Updates the window flags and exits when the integrity code does not match the resources
     */
    public void verifyAppSetup()
    {
        updateWindowFlags();

        if(buildCode.substring(3, 11).equals("90709152") == true || buildCode.substring(0, 2)
                .equals("20") == true)
        {
        }

        int flags = getApplicationInfo().flags;

        isInstalledFromStore();

        // integrityCode needs at least three characters. Its tail must equal the string resource
        // x, or the app exits.
        if(integrityCode.substring(3).equals(getString(R.string.x)) != true)
        {
            finish();
            System.exit(0);
        }
    }

    public void showPrimaryDialog()
    {
        AlertDialog.Builder addView = new AlertDialog.Builder(this);

        loadAdSafely(addView);
    }

    public void showSecondaryDialog()
    {
        AlertDialog.Builder addView = new AlertDialog.Builder(this);

        showRateDialog(addView);
    }

    /**
     * Starts listening for cell info on each SIM slot, using the API the device supports
     */
    public void scanCellInfo()
    {
        // Without location permission no listener is registered.
        if(hasLocationPermission == false) return;

        if(gpsCheckEnabled == true)
            checkGpsDialog();

        isActive = true;

        // Below API 17, signal listeners are used in place of cell info listeners.
        if(sdkVersion < 17)
        {
            if(simCount == 1)
            {
                registerSignalListener(telephonyManager, primaryCell, 0);

            }else if(simCount > 1)
            {
                if(adHelper != null)
                {
                    registerPhoneListener(adHelper, primaryCell, 0);
                    registerPhoneListener(adHelper, secondaryCell, 1);

                }else
                {
                    registerSignalListener(telephonyManager, primaryCell, 0);
                }
            }
            return;
        }

        if(simCount == 1)
        {
            listenCell(telephonyManager, primaryCell, 0);

        }else if(simCount > 1)
        {
            // On API 24 and above, each slot gets its own TelephonyManager. The branches below
            // still run afterwards.
            if((sdkVersion >= 24) && (telephonyManagers.size() > 1) && (cellList.size() > 1))
            {
                //One telephony manager per slot
                listenCell(telephonyManagers.get(0), cellList.get(0), 0);

                listenCell(telephonyManagers.get(1), cellList.get(1), 1);
            }

            if(secondaryCell == null)
            {
                listenCell(telephonyManager, primaryCell, 0);

            }else if(Build.VERSION.SDK_INT >= 21)
            {
                listenCell(telephonyManager, primaryCell, 0);
                listenCell(telephonyManager, secondaryCell, 1);

            }else if(adHelper != null)
            {
                listenCellViaHelper(adHelper, primaryCell, 0);
                listenCellViaHelper(adHelper, secondaryCell, 1);

            }else if(listenDsEnabled)
            {
                listenCell(telephonyManager, primaryCell, 0);
                listenPhone(telephonyManager, secondaryCell, 1);

            }else
            {
                listenCell(telephonyManager, primaryCell, 0);
            }
        }
    }

    public boolean saveDialogPreferences()
    {
        SharedPreferences.Editor mDialogChecksEditor = preferences.edit();
        mDialogChecksEditor.putBoolean(getString(R.string.exitapp_noshow_powerbtn), chart1Visible);
        mDialogChecksEditor.putBoolean(getString(R.string.exitapp_noshow_backbtn), chart2Visible);
        mDialogChecksEditor.putBoolean(getString(R.string.android9locONshowdiagkey), chart3Hidden);
        // commit writes synchronously and returns whether the write succeeded.
        return mDialogChecksEditor.commit();
    }

    public static class ChoiceDialog extends DialogFragment
    {
        /**
         * These fields are static, so each newInstance call replaces the values that every
         * ChoiceDialog reads in onCreateDialog.
         */
        static String title;
        static SpannableString message;
        static String[] items;
        static int choiceIndex;

        static ChoiceDialog newInstance(String appName, String msg, String[] choices, int id)
        {
            ChoiceDialog dialog = new ChoiceDialog();
            int style = DialogFragment.STYLE_NORMAL;
            int theme = 0;
            dialog.setStyle(style, theme);

            title = appName;
            message = (SpannableString) new SpannableString(msg);
            items = choices;
            choiceIndex = id;

            return dialog;
        }

        @Override public void dismissAllowingStateLoss()
        {
            // Dismisses only while attached to an activity.
            if(getActivity() != null)
            {
                super.dismissAllowingStateLoss();
            }
        }

        @Override public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setTitle(title).setMessage(message)
                    .setPositiveButton(getString(R.string.ok_button), new ChoicePositiveListener(this))
                    .setNegativeButton(getString(R.string.cancel_button), new ChoiceNegativeListener(this));

            return b.create();
        }
    }
}
