package com.melrotia.cellinfolite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.androidplot.xy.SimpleXYSeries;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.melrotia.cellinfolite.activity.SecurityWarningActivity;
import com.melrotia.cellinfolite.cells.CellUpdater;
import com.melrotia.cellinfolite.security.QuitCallback;

import compat.telephony.listener.PhoneListenerCompat;
import support.content.compat.PermissionCompat;

import java.io.File;
import java.io.FileInputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Main activity that loads settings from three private files, tracks cell and Wi-Fi state, and
 * reacts to permission results, preference changes and cell updates.
 */
public class Arxikh extends FragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback,
        SharedPreferences.OnSharedPreferenceChangeListener,
        CellUpdater.CellUpdateListener {
    static String mainSettingsFile = "settingsm.wi";
    static String gsmSettingsFile = "settingsg.wi";
    static String apkExtension = "apk";
    static String kodeSuffix = "kode";
    public static int dataVersion = 29;
    private static String[] securityNames = {"No Security",
            "WPA2-PSK-AES",
            "WPA/WPA2-PSK-TKIP/AES",
            "WPA-EAP-TKIP",
            "WPA-EAP-AES",
            "WPA/WPA2-EAP-TKIP/AES"
    };
    public boolean hasTelephony;
    long assetVersion;
    CellGroup lastSnapshot;
    CellGroup lastHistorySnapshot;
    CellSummary cellSummary;
    public TelephonyManager telephonyManager;
    public Number[] primarySignal;
    public Number[] neighborSignalValues;
    SubscriptionManager subscriptionManager;
    public SimpleXYSeries chartSeries1;
    public SimpleXYSeries chartSeries2;
    AdView adView;
    PackageInfo packageInfo;
    ApplicationInfo appInfo;
    int appVersionCode;
    int baseSize;
    int cachedSize;
    public int mode2;
    public int mode6;
    public int fontSizeIndex;
    public int gl6Value;
    public boolean keepScreenOn;
    boolean coarsePermission;
    String coarsePermissionName;
    boolean locationPermission;
    String locationPermissionName;
    boolean hasLocationPermission;
    public int maxLocationCount;
    public int mapRefreshRate;
    public int mapSystemMode;
    public int bsRefreshRate;
    public int bsLocationsCount;
    boolean hideNeighbors;
    int sdkVersion;
    public boolean hasPhoneStatePermission;
    String permReadPhoneState;
    boolean cellApiEnabled;
    public boolean mapStateAgreed;
    public boolean locationConsent;
    public boolean agreeMlsRequest;
    public boolean notifyConsent;
    public boolean privacyPrevious;
    boolean adShown;
    boolean adBannerHidden;
    String removeAdsSku;
    boolean dualSimAvailable;
    public boolean bandsEnabled;
    public boolean isForeground;
    public int lteThresholdType;
    public ArrayList<SimSlot> simInfos;
    int simSubscriptionId;
    boolean[] changedFlags;
    String errorLog;
    String apkPath;
    int initStep;
    public CellInfoReader primaryCell;
    public CellInfoReader secondaryCell;
    ArrayList<CellRecord> primaryCells;
    ArrayList<CellRecord> secondaryCells;
    public List<CellInfoReader> cellList;
    ArrayList<CellGroup> cellHistoryA;
    ArrayList<CellGroup> cellHistoryB;
    int cellCount;
    int cellIndex;
    int measureCount;
    int simCount;
    boolean firstRun;
    long apkSizeDelta;
    int fileSizeRounded;
    boolean hasVpn;
    List<ScanResult> scanResults;
    private WifiManager wifiManager;
    ArrayList<ConnectivityUtils> extraCells;
    int wifiMaxResults;
    boolean wifiEnabled2;
    boolean scanStarted;
    boolean scanAlwaysAvailable;
    WifiInfo connectionInfo;
    int wifiState;
    boolean scanEnabled;
    int scanPeriod;

    private class ExitListener implements QuitCallback {
        public void onFinish(int reason) {
            // Returns early so an exit already under way is not repeated.
            if (isFinishing())
                return;

            finish();
            showSecurityWarning(reason);
        }

        public void onDismissed(int reason) {
            if (isFinishing()) {
            }
        }

        public void onExit(int reason) {
            if (isFinishing()) {
                return;
            }
            finish();
            System.exit(0);
            gridWidths[17] = 39;
        }
    }

    private class ConnectivityCheckTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... voids) {
            if (connectivityManager != null) {
                try {
                    hasVpn = ConnectivityUtils.isConnected(connectivityManager);
                } catch (Exception e) {
                    hasVpn = false;
                }
            }
            return null;
        }
    }

    public static class MessageDialog extends DialogFragment {
        static String message;
        static String title;

        /**
         * message and title are static, so the latest newInstance call sets the text for every
         * MessageDialog shown afterwards.
         */
        static MessageDialog newInstance(String m, String t) {
            MessageDialog f = new MessageDialog();
            message = m;
            title = t;
            return f;
        }

        public Dialog onCreateDialog(Bundle savedInstance) {
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setTitle(title)
                    .setMessage(message)
                    .setNegativeButton(getString(com.melrotia.cellinfolite.R.string.ok_button), new OkListener(this))
                    .setPositiveButton(getString(com.melrotia.cellinfolite.R.string.feedback), new FeedbackListener(this));
            return b.create();
        }

        @Override
        public void show(FragmentManager manager, String tag) {
            try {
                FragmentTransaction ft = manager.beginTransaction();
                ft.add(this, tag);
                // The commit is allowed after the state is saved. Any failure is swallowed, so the
                // dialog is simply not shown.
                ft.commitAllowingStateLoss();
            } catch (Exception e) {
            }
        }
    }

    void allocateSignalArrays(int s) {
        primarySignal = new Number[s];
        neighborSignalValues = new Number[s];
    }

    public void setSdkTier(int x) {
        // API 23 and above maps to type 4, and everything below to type 1.
        if (x >= 23) lteThresholdType = 4;
        else lteThresholdType = 1;
    }

    // swaps the apk extension for "odex"
    private boolean hasOdexFile(String s) {
        // String.replace swaps every "apk" in the path, not only the extension; "kode" minus its
        // first letter plus "x" gives the "odex" suffix.
        return new File(s.replace(apkExtension, kodeSuffix.substring(1) + "x")).exists();
    }

    private boolean hasDexFile(String s) {
        // The path must contain "apk"; it is cut at the first occurrence, so "/data/app/base.apk"
        // is checked as "/data/app/base.odex" and "/data/app/base.dex".
        File d = new File(s.substring(0, s.indexOf("apk")) + "odex");
        File e = new File(s.substring(0, s.indexOf("apk")) + "dex");
        return d.exists() || e.exists();
    }

    private void onPermissionResult(String s) {
        if (removeAdsSku.equals(s)) {
            setAdVisible(adShown = true);
            refreshBottomCopyright();
        }
    }

    static void warmUpConnectivityService(Context context) {
        try {
            // The service is looked up on the application context and the result is discarded; any
            // exception is ignored.
            context.getApplicationContext().getSystemService("connectivity");
        } catch (Exception e) {
        }
    }

    private void initState(Bundle b) {
        appInfo = getAppInfo();
        if (appInfo == null) {
            appInfo = getApplicationInfo();
        }
        try {
            Context mContext = getApplicationContext();
            PackageManager packageManager = mContext.getPackageManager();
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (Exception ignored) {
        }

        if (appInfo != null) {
            apkPath = appInfo.publicSourceDir;
        }

        SharedPreferences prefs = getSharedPreferences("prefs1", 0);
        // The first-run flag is kept per version code, for example "prefs157" for version 57, so
        // each new version shows the primary dialog once. Without package info the key is
        // "prefs11000".
        String prefKey = "prefs1" + (packageInfo != null ? packageInfo.versionCode : 1000);
        if (prefs.getBoolean(prefKey, true)) {
            firstRun = true;
            restartScanIfNeeded(true);
            prefs.edit().putBoolean(prefKey, false).apply();
        }

        if (apkPath == null) {
            if (appInfo == null) appInfo = getApplicationInfo();
            if (appInfo != null) {
                apkPath = appInfo.publicSourceDir;
            }
        }

        // File.length is 0 for a missing file. The long difference is passed to Math.round as a
        // float, so the result is an int rounded to float precision.
        if (apkPath == null) apkSizeDelta = 872;
        else {
            File afd = new File(apkPath);
            apkSizeDelta = afd.length() - baseSize;
            fileSizeRounded = Math.round(afd.length() - cachedSize);
        }

        // On a cold start each settings file is read on its own, and a missing or unreadable file
        // falls back to its defaults. The histories always start empty, even when restored from a
        // saved instance.
        if (b == null) {
            Bundle b1 = loadBundleFile(gsmSettingsFile);
            if (b1 == null) resetDefaults();
            else restoreGlobalState(b1);
            Bundle b2 = loadBundleFile(getString(com.melrotia.cellinfolite.R.string.settings_privacy));
            if (b2 == null) syncFlags();
            else restorePrivacyState(b2);
            Bundle b3 = loadBundleFile(mainSettingsFile);
            if (b3 == null) resetCounters();
            else restoreMeasurementState(b3);
            allocateSignalArrays(cellCount);
            cellHistoryA = new ArrayList<>();
            cellHistoryB = new ArrayList<>();
        } else {
            if (primarySignal == null)
                allocateSignalArrays(cellCount);
            assetVersion = b.getLong("l1");
            appVersionCode = b.getInt("i5");
            cellApiEnabled = b.getBoolean("b17");
            restoreGlobalState(b);
            restorePrivacyState(b);
            restoreMeasurementState(b);
            cellHistoryA = new ArrayList<>();
            cellHistoryB = new ArrayList<>();
        }
        // This file is deleted on every start, whichever branch ran above.
        deleteSavedFile(getString(com.melrotia.cellinfolite.R.string.arxikh_bundle_savestate_private_meas));
        int currentOrientation = getScreenOrientation();
        if (currentOrientation != 1 && currentOrientation != 9) {
            isForeground = true;
        } else {
            isForeground = true;
        }
        lockPortrait(initStep);
    }

    /**
     * Returns null when the file is missing or cannot be parsed; callers take null to mean "use
     * defaults".
     */
    public Bundle loadBundleFile(String filename) {
        Parcel p = Parcel.obtain();
        Bundle b = null;
        try {
            FileInputStream fis = openFileInput(filename);
            FileChannel fc = fis.getChannel();
            byte[] data = new byte[(int) fc.size()];
            fis.read(data, 0, data.length);
            fis.close();
            p.unmarshall(data, 0, data.length);
            p.setDataPosition(0);
            b = p.readBundle();
            b.putAll(b);

        } catch (Exception e) {
            p.recycle();
        }

        return b;
    }

    private void restorePrivacyState(Bundle b) {
        try {
            // A stored agreement counts only while bandsEnabled is set. A missing na1 copies
            // bandsEnabled, and the other consents default to true when absent.
            if (b.keySet().contains("na1"))
                mapStateAgreed = b.getBoolean("na1") && bandsEnabled;
            else mapStateAgreed = bandsEnabled;

            if (b.keySet().contains("na2"))
                locationConsent = b.getBoolean("na2");
            else locationConsent = true;

            if (b.keySet().contains("na3"))
                agreeMlsRequest = b.getBoolean("na3");
            else agreeMlsRequest = true;

            if (b.keySet().contains("n1"))
                notifyConsent = b.getBoolean("n1");
            else notifyConsent = true;
        } catch (Exception e) {
            syncFlags();
        }

        // Records mapStateAgreed as it was loaded, including the fallback from syncFlags.
        privacyPrevious = mapStateAgreed;
    }

    private void restoreGlobalState(Bundle b) {
        try {
            // initStep is set before any read, so it stays 1 even when a read fails and defaults
            // are applied.
            initStep = 1;
            keepScreenOn = b.getBoolean("gl3");
            fontSizeIndex = b.getInt("gl5");
            gl6Value = b.getInt("gl6");
            // Bundle.getBoolean would give false for a missing key, so the key check is needed for
            // hideNeighbors to default to true.
            if (b.keySet().contains("gl8")) hideNeighbors = b.getBoolean("gl8");
            else hideNeighbors = true;
        } catch (Exception e) {
            resetDefaults();
        }
    }

    private void restoreMeasurementState(Bundle b) {
        // There is no try here. Missing keys read as 0 through getInt, and m7 falls back to that
        // same value explicitly.
        mode2 = b.getInt("m2");
        mode6 = b.getInt("m6");
        maxLocationCount = b.getInt("m4");
        mapRefreshRate = b.getInt("m5");
        if (b.keySet().contains("m7")) mapSystemMode = b.getInt("m7");
        else mapSystemMode = 0;
        bsRefreshRate = b.getInt("m8");
        bsLocationsCount = b.getInt("m9");
    }

    private void resetSignalFlags(boolean flag) {
        if (flag) setSimPattern(measureCount);

        // changedFlags must hold at least six entries; only indices 0, 1, 3 and 5 are marked.
        changedFlags[0] = true;
        changedFlags[1] = true;
        changedFlags[3] = true;
        changedFlags[5] = true;
        refreshTabContent(primaryCells, secondaryCells);

    }

    private void restartScanIfNeeded(boolean b) {
        if (!b) return;
        showPrimaryDialog();
    }

    private void showSecurityWarning(int reason) {
        finish();
        Intent intent = new Intent(Arxikh.this, SecurityWarningActivity.class);
        intent.putExtra("extras_reason", reason);
        // CLEAR_TASK with NEW_TASK leaves the warning as the only activity in the task, and
        // NO_HISTORY drops it once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    void initSeries(int s) {
        // The arrays are allocated only when missing, so existing samples are kept; implicit x
        // values make each array index the x position.
        if (primarySignal == null) {
            allocateSignalArrays(s);
        }

        chartSeries1 = new SimpleXYSeries(Arrays.asList(primarySignal),
                SimpleXYSeries.ArrayFormat.Y_VALS_ONLY,
                getString(com.melrotia.cellinfolite.R.string.serving_s)
        );

        chartSeries1.useImplicitXVals();
        chartSeries2 = new SimpleXYSeries(Arrays.asList(neighborSignalValues),
                SimpleXYSeries.ArrayFormat.Y_VALS_ONLY,
                getString(com.melrotia.cellinfolite.R.string.neighbor_n) + "1"
        );

        chartSeries2.useImplicitXVals();
    }

    private void loadAdSafely(AdRequest.Builder ab) {
        AdRequest adRequest = ab.build();
        try {
            adView.loadAd(adRequest);
            adView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // The load is tried a second time; if that also fails, the banner keeps its earlier
            // state.
            try {
                adView.loadAd(adRequest);
                adView.setVisibility(View.VISIBLE);
            } catch (Exception e2) {
            }
        }
    }

    void startPhoneListener(TelephonyManager telephonyManager2, CellInfoReader phoneStateListener, int simIndex) {
        // Subscribes with an event mask of 0.
        ReflectionSubIds.listenForSubscription(telephonyManager2, getString(com.melrotia.cellinfolite.R.string.listenDs), simIndex, phoneStateListener, 0);
    }

    private boolean listenPhone(TelephonyManager telephonyManager2, CellInfoReader phoneStateListener, int simIndex) {
        // 1297 is 273 plus bit 1024, and that bit is requested only on API 17 and later.
        return android.os.Build.VERSION.SDK_INT >= 17 ?
                ReflectionSubIds.listenForSubscription(telephonyManager2, getString(com.melrotia.cellinfolite.R.string.listenDs), simIndex, phoneStateListener, 1297)
                : ReflectionSubIds.listenForSubscription(telephonyManager2, getString(com.melrotia.cellinfolite.R.string.listenDs), simIndex, phoneStateListener, 273);
    }

    void stopPhoneListener(TelephonyManager telephonyManager2, CellInfoReader phoneStateListener, int ix) {
        if (phoneStateListener == null) {
            // A null listener is logged as code 101 only for a slot that exists and is not
            // disabled.
            if (simInfos.size() > ix && !simInfos.get(ix).disabled)
                errorLog += String.format(Locale.US, "-- %s", Integer.valueOf(101));

            return;
        }

        try {
            if (telephonyManager2 != null) {
                telephonyManager2.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        } catch (SecurityException e) {
            errorLog += String.format(Locale.US, "-- %s", Integer.valueOf(102));
        }
    }

    void releasePhoneListener(PhoneListenerCompat telephonyManager2, CellInfoReader phoneStateListener, int ix) {
        if (telephonyManager2 == null) return;
        telephonyManager2.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE, ix);
        throw null;
    }

    public void refreshWifiScan() {
        // The extra rows are cleared even when there is no WifiManager, so no stale Wi-Fi rows
        // remain.
        if (wifiManager == null) {
            extraCells.clear();
            return;
        }

        if (hasLocationPermission) {
            // Scans are triggered only on every scanPeriod-th cellIndex, and scanPeriod must not
            // be zero. wifiEnabled2 here is still the value from the previous refresh, because it
            // is updated further down.
            if (cellIndex % scanPeriod == 0) {
                if (wifiEnabled2) {
                    try {
                        scanStarted = wifiManager.startScan();
                    } catch (Exception e) {
                        scanStarted = false;
                    }
                } else if (android.os.Build.VERSION.SDK_INT >= 18) {
                    try {
                        scanAlwaysAvailable = wifiManager.isScanAlwaysAvailable();
                    } catch (Exception e) {
                        scanAlwaysAvailable = false;
                    }
                    if (scanAlwaysAvailable) {
                        try {
                            scanStarted = wifiManager.startScan();
                        } catch (Exception e) {
                            scanStarted = false;
                        }
                    }
                }
            }
        }

        if (!scanEnabled) {
            return;
        }

        int z = 0;
        int connectedIndex = -1;
        ScanResult connectedScan = null;
        int scanCount = 0;
        ConnectivityCheckTask cct = new ConnectivityCheckTask();
        // The task runs asynchronously, so hasVpn below may still hold the value from an earlier
        // refresh.
        cct.execute();
        try {
            wifiState = wifiManager.getWifiState();
        } catch (Exception e) {
            wifiState = -1;
        }
        wifiEnabled2 = wifiState == WifiManager.WIFI_STATE_ENABLED;

        connectionInfo = wifiManager.getConnectionInfo();
        extraCells.clear();
        // Without location permission scanResults is left untouched, so the list from an earlier
        // refresh is reused below.
        if (hasLocationPermission) {
            if (wifiEnabled2) {
                try {
                    scanResults = wifiManager.getScanResults();
                } catch (SecurityException se) {
                    if (scanResults != null) scanResults.clear();
                }
            } else if (android.os.Build.VERSION.SDK_INT >= 18) {
                if (scanAlwaysAvailable) {
                    try {
                        scanResults = wifiManager.getScanResults();
                    } catch (SecurityException se) {
                        if (scanResults != null) scanResults.clear();
                    }
                } else {
                    if (scanResults != null) scanResults.clear();
                }
            } else {
                if (scanResults != null) scanResults.clear();
            }
        }

        if (scanResults != null) {
            scanCount = scanResults.size();
            if (scanCount > 0) {
                if (hasVpn) {
                    // The SSID from the connection info is reported in quotes and scan SSIDs are
                    // not, so the quotes are stripped before comparing. A null SSID takes the
                    // first scan result as the connected one.
                    String wifiSSID = connectionInfo.getSSID();
                    if (wifiSSID != null) {
                        wifiSSID = wifiSSID.replace("\"", "");
                        for (int a = 0; a < scanCount; a++) {
                            if (wifiSSID.equals(scanResults.get(a).SSID)) {
                                connectedIndex = a;
                                break;
                            }
                        }
                    } else connectedIndex = 0;
                    if (connectedIndex >= 0) connectedScan = scanResults.get(connectedIndex);
                } else {
                    int mv = 2000;
                    for (int a = 0; a < scanCount; a++) {
                        // mv starts at 2000, so any real level beats it on the first pass; levels
                        // -70, -50, -80 leave z at 1 and mv at 50.
                        if (scanResults.get(a).level > -mv) {
                            mv = -scanResults.get(a).level;
                            z = a;
                        }
                    }
                    // The strongest network moves to index 0 and the others keep their order;
                    // nothing moves when it is already first.
                    if (z > 0) {
                        ScanResult sr0 = scanResults.get(z);
                        scanResults.remove(z);
                        scanResults.add(0, sr0);
                    }
                }
            }

            // The connection row always comes first. Its matching scan entry is then removed so
            // the same network is not listed twice.
            if (hasVpn) {
                ConnectivityUtils row = new ConnectivityUtils(connectionInfo, connectedScan, wifiEnabled2, hasVpn, simSubscriptionId);
                extraCells.add(row);
                if (scanCount > 0 && connectedIndex >= 0) {
                    scanResults.remove(connectedIndex);
                    scanCount = scanResults.size();
                }
            }

            // The number of scan rows is capped at wifiMaxResults, on top of the connection row.
            z = scanCount > wifiMaxResults ? wifiMaxResults : scanCount;
            for (int a = 0; a < z; a++) {
                ConnectivityUtils row2 = new ConnectivityUtils(scanResults.get(a), simSubscriptionId);
                extraCells.add(row2);
            }
        } else {
            // With no scan list at all, only the connection row is shown.
            ConnectivityUtils row = new ConnectivityUtils(connectionInfo, null, wifiEnabled2, hasVpn, simSubscriptionId);
            extraCells.add(row);
        }
    }

    /**
     * Writes the same keys that restorePrivacyState reads back.
     */
    private Bundle saveNetworkState(Bundle b) {
        b.putBoolean("na1", mapStateAgreed);
        b.putBoolean("na2", locationConsent);
        b.putBoolean("na3", agreeMlsRequest);
        b.putBoolean("n1", notifyConsent);
        return b;
    }

    private void setAdVisible(boolean e) {
        // The view is looked up once and cached for later calls.
        if (adView == null)
            adView = (AdView) findViewById(com.melrotia.cellinfolite.R.id.diafhmish_element_view);

        adBannerHidden = e;

        updateAdVisibility(e);
    }

    public void checkCoarseLocationPermission() {
        try {
            coarsePermission = PermissionCompat.checkPermission(this, coarsePermissionName) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            // If the check throws, the permission counts as granted only below API 23, where
            // permissions are granted at install time.
            coarsePermission = !(sdkVersion >= android.os.Build.VERSION_CODES.M);
        }
    }

    public void checkFineLocationPermission() {
        try {
            locationPermission = PermissionCompat.checkPermission(this, locationPermissionName) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            locationPermission = !(sdkVersion >= android.os.Build.VERSION_CODES.M);
        }
    }

    public void checkPhoneStatePermission() {
        try {
            hasPhoneStatePermission = PermissionCompat.checkPermission(this, permReadPhoneState) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            hasPhoneStatePermission = !(sdkVersion >= android.os.Build.VERSION_CODES.M);
        }
    }

    public static String getLanguageCode(int i) {
        String s;
        switch (i) {
            case 0:
                s = Locale.getDefault().getLanguage();
                break;
            // Unknown indices share case 1 and give "en"; index 0 follows the device locale.
            default:
            case 1:
                s = "en";
                break;
            case 2:
                s = "es";
                break;
            case 3:
                s = "pt";
                break;
            case 4:
                s = "ru";
                break;
            case 5:
                s = "de";
                break;
            case 6:
                s = "it";
                break;
            case 7:
                s = "fr";
                break;
            case 8:
                s = "pl";
                break;
        }

        return s;
    }

    public String buildReport() {
        String s = "\n\n";
        String m = "==========================";
        s += m + "\n\n" + getString(com.melrotia.cellinfolite.R.string.note_on_reflection) + "\n";
        s += "\n";

        String classNotFound = getString(com.melrotia.cellinfolite.R.string.telephony_refl_remove);
        String javaLang = getString(com.melrotia.cellinfolite.R.string.javalang);
        String exception0 = getString(com.melrotia.cellinfolite.R.string.exception0);

        s += "(PL)\n";
        s += ReflectionSubIds.describeSignalStrength(primaryCell, getString(com.melrotia.cellinfolite.R.string.ss_class), classNotFound, javaLang, exception0, dualSimAvailable);

        // Second-SIM lines are added only when more than one SIM is counted and a second reader
        // exists.
        if (simCount > 1 && secondaryCell != null) {
            s += "\n";
            s += ReflectionSubIds.describeSignalStrength(secondaryCell, getString(com.melrotia.cellinfolite.R.string.ss_class), classNotFound, javaLang, exception0, dualSimAvailable);
        }

        s += "\n";
        classNotFound = getString(com.melrotia.cellinfolite.R.string.serv_refl_remove);
        javaLang = getString(com.melrotia.cellinfolite.R.string.javalang);
        exception0 = getString(com.melrotia.cellinfolite.R.string.exception0);

        s += "(SS)\n";
        s += ReflectionSubIds.describeServiceState(primaryCell, getString(com.melrotia.cellinfolite.R.string.servstate_class), classNotFound, javaLang, exception0, dualSimAvailable);

        if (simCount > 1 && secondaryCell != null) {
            s += "\n";
            s += ReflectionSubIds.describeServiceState(secondaryCell, getString(com.melrotia.cellinfolite.R.string.servstate_class), classNotFound, javaLang, exception0, dualSimAvailable);
        }

        s += "\n";
        // From here each section resets its error texts; the SM section uses exception1 and does
        // not pass javaLang.
        classNotFound = getString(com.melrotia.cellinfolite.R.string.sm_class) + ".";
        exception0 = getString(com.melrotia.cellinfolite.R.string.exception1);

        s += "(SM)\n";
        s += ReflectionSubIds.describeSubscriptionManager(subscriptionManager, getString(com.melrotia.cellinfolite.R.string.sm_class), classNotFound, exception0, dualSimAvailable);

        s += "\n";
        classNotFound = getString(com.melrotia.cellinfolite.R.string.tm_remove);
        javaLang = getString(com.melrotia.cellinfolite.R.string.javalang);
        exception0 = getString(com.melrotia.cellinfolite.R.string.exception2);

        s += "(TM)\n";
        s += ReflectionSubIds.describeTelephonyManager(telephonyManager, getString(com.melrotia.cellinfolite.R.string.tm_class), hasPhoneStatePermission, classNotFound, javaLang, exception0, dualSimAvailable);

        return s;
    }
}
