package com.melrotia.cellinfolite;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.KeyCharacterMap;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import app.cellinfo.AppConstants;
import com.melrotia.cellinfolite.utility.AdBannerHelper;
import app.cellinfo.UsageTracker;
import com.melrotia.cellinfolite.utility.AppDialogs;
import app.dialog.FeedbackDialog;
import app.dialog.TextDialog;
import app.dialog.QuitDialog;
import com.google.android.gms.location.LocationServices;
import chart.ChartController;
import app.dialog.SimInfoFragment;
import app.dialog.MapTabFragment;
import app.dialog.StatsFragment;
import app.dialog.SignalPlotFragment;
import app.dialog.PlotFragment;
import app.dialog.CellInfoFragment;
import app.dialog.DualSimVuFragment;
import events.ViewConfigEvent;
import events.UpdateDataEvent;
import events.NotificationPermissionEvent;
import events.LocationPermissionEvent;
import events.UpdateFragmentsEvent;
import events.InventoryFinishedEvent;
import com.melrotia.cellinfolite.activity.Rythmiseis;
import app.monitor2.CellInfoManager;
import app.location.model.SignalMonitor;
import com.melrotia.cellinfolite.utility.NotificationHelper;
import app.cellinfo.CellIdentityValues;
import app.cellinfo.CellData;
import app.cellinfo.CellLog.CellEntry;
import app.cellinfo.CellInfoUtils;
import app.cellinfo.CellSnapshot;
import app.cellinfo.CellSnapshot2;
import app.cellinfo.CellSequencer;
import app.cellinfo.DeviceInfo2;
import app.cellinfo.MenuUtils;
import app.cellinfo.NeighborCell;
import app.cellinfo.ReflectiveTelephony;
import app.cellinfo.SignalLevels;
import app.cellinfo.StateDiff;
import app.cellinfo.TelephonyInfo;
import app.cellinfo.WifiNetworkInfo;
import app.cellinfo.ui.CellInfoAdapter;
import app.cellinfo.ui.CellPagerAdapter;
import com.androidplot.xy.SimpleXYSeries;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.melrotia.cellinfolite.activity.IntroActivity;
import com.pelmelix.activity.PermissionRequestActivity;
import com.melrotia.cellinfolite.activity.SecurityWarningActivity;
import com.melrotia.cellinfolite.dialogs.OptionsDialog;
import com.melrotia.cellinfolite.utility.SdkHelper;
import com.melrotia.cellinfolite.utility.CellInfoHelper;
import model.SignalSample;
import com.melrotia.cellinfolite.licensing.LicenseCallback;
import com.melrotia.cellinfolite.licensing.LicenseChecker;
import com.melrotia.cellinfolite.licensing.LicenseRequest;
import com.melrotia.cellinfolite.licensing.QuitCallback;
import com.melrotia.cellinfolite.monitor.Callbacks;
import com.melrotia.cellinfolite.utility.BillingManager;
import com.android.billingclient.api.Purchase;
import app.location.model.LocationSnapshot;
import com.melrotia.cellinfolite.view.MyGauge;
import events.PreferenceChangeEvent;
import ext.telephony.compat.PhoneListenerCompat;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Main activity. It also receives permission results, shared-preference changes, the purchase
 * helper's updates (onCellUpdate) and the options dialog's choices through the interfaces it
 * implements.
 */
public class Arxikh extends FragmentActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback,
        SharedPreferences.OnSharedPreferenceChangeListener, Callbacks.CellUpdateListener, OptionsDialog.Listener {



    private static String securityNames[] = {"No Security", "WPA2-PSK-AES", "WPA/WPA2-PSK-TKIP/AES", "WPA-EAP-TKIP", "WPA-EAP-AES",
            "WPA/WPA2-EAP-TKIP/AES"};
    public static int dataVersion = 29;
    static String gsmSettingsFile = "settingsg.wi";
    /**
     * Salt passed to the license request
     */
    private static final byte[] cipherKey = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    static String installMarker = "+Y]dssA4462374adsdgwgguod";
    static String integrityCode = "odex";
    RefreshTimer pollLoop;
    public boolean dualSimEnabled;
    public int simMode;
    ArrayList<String> tabTitles;
    public int mapExpDbLimit;
    public int[] signalLevels;
    public int mode2;
    public int mode6;
    boolean chart1Visible;
    public int minMeasureTime;
    boolean chart2Visible;
    boolean chart3Hidden;
    private LocationManager locationManager;
    boolean showSignalA;
    public TelephonyManager telephonyManager;
    public int minMdisThreshold;
    boolean prefsLoaded;
    public PhoneListenerCompat adHelper;
    boolean hideNeighbors;
    int sdkVersion;
    public int maxLocationCount;
    private WifiManager wifiManager;
    public int mapRefreshRate;
    public int defaultSetting;
    private com.google.android.gms.location.FusedLocationProviderClient locationClient;
    public int mapBackgroundColor;
    boolean reflectionEnabled;
    public boolean mapAutoRetry;
    public boolean adsHidden;
    public int bsRefreshRate;
    public int bsLocationsCount;
    boolean reflectionSysinfoEnabled;
    public int mapSystemMode;
    public boolean notificationSound;
    public boolean notificationBar;
    public boolean keepScreenOn;
    public boolean hideTitle;
    int updateRate;
    public int fontSizeIndex;
    public int gl6Value;
    RefreshTimer refreshTimer;
    private LicenseChecker licenseChecker;
    boolean wifiEnabled2;
    boolean scanAlwaysAvailable;
    boolean showTimeline;
    public int primarySlot;
    int wifiState;
    public int secondarySlot;
    boolean wifi5GhzSupport;
    int matchTotal;
    int appUid;
    int secondaryCount;
    int cellCountB;
    int maxSignal;
    int scanPeriod;
    int lastCellCount;
    boolean scanStarted;
    int baseTime;
    SharedPreferences preferences;
    int simCount;
    int elapsedTime;
    public CellInfoReader secondaryCell;
    CellLocation cellLocation, cellLocation2;
    List<NeighboringCellInfo> neighboringCells, neighboringCells2;
    ArrayList<CellRecord> primaryCells;
    ArrayList<CellRecord> secondaryCells;
    ArrayList<CellRecord> cellListThree;
    boolean showCellType;
    boolean gpsCheckEnabled = true;
    boolean cdmaActive;
    boolean sim2Active;
    boolean adHidden;
    boolean adHiddenSecond;
    boolean adMissing;
    boolean adVisibleFlag;
    int currentTabIndex;
    boolean[] tabEnabled = new boolean[10];
    int rawViews;
    boolean isEmulator;
    int displayMode2;
    boolean mapEnabled;
    public int lteThresholdType;
    public int activeSlots;
    public ArrayList<SimSlot> simInfos = new ArrayList<>();
    boolean hasLocationPermission;
    boolean coarsePermission;
    boolean adBannerHidden;
    boolean wifiEnabled;


    /**
     * Receives the outcome of the license check.
     */
    private class ExitListener implements QuitCallback {

        @Override
        public void onFinish(final int errorId) {
            if (isFinishing()) {
                return;
            }
            // finish only queues the close, so the warning below is still shown from this
            // activity.
            finish();
            showSecurityWarning(errorId);
        }

        @Override
        public void onDismissed(final int policyOutcome) {
            if (isFinishing()) {
                return;
            }
        }

        /** Closes the activity and exits. */
        @Override
        public void onExit(final int errorId) {
            if (isFinishing()) {
                return;
            }
            finish();
            // System.exit ends the whole process, not just this activity.
            System.exit(0);
            gridWidths[17] = 39;
        }
    }

    /**
     * Assorted preferences.
     */
    private Bundle saveGlState(Bundle outState) {

        // Assorted preferences
        outState.putBoolean("gl3", keepScreenOn);
        outState.putInt("gl5", fontSizeIndex);
        outState.putInt("gl6", gl6Value);
        outState.putBoolean("gl8", hideNeighbors);
        return outState;

    }

    /**
     * State for the measurement tab
     */
    private Bundle saveMeasurementState(Bundle map) {

        map.putInt("m2", mode2);
        map.putInt("m6", mode6);
        map.putInt("m4", maxLocationCount);
        map.putInt("m5", mapRefreshRate);
        map.putInt("m7", mapSystemMode);
        map.putInt("m8", bsRefreshRate);
        map.putInt("m9", bsLocationsCount);
        return map;
    }

    /**
     * Returns 2 when the SIM list and the preferred slot call for the second entry, else 1.
     */
    private int pickDisplayCount() {
        // Query the count
        int listCount = simInfos.size();
        // create result
        int result = 1;

        if (simCount != 1 && listCount > 1) {
            int preferredSlot;
            if (reflectionEnabled) {
                preferredSlot = SimSlot.getDefaultDataSlot(getResources(), telephonyManager, -1);
            } else {
                preferredSlot = SimSlot.getDefaultDataSlot(getResources(), telephonyManager, -1);
            }

            if (preferredSlot == -1) {
                if (!simInfos.get(0).active && simInfos.get(1).active) {
                    result = 2;
                }
            } else if (preferredSlot == 1 && simInfos.get(1).active) {
                result = 2;
            }
        }
        return result;
    }

    /**
     * Exit app
     *
     */
    void exitApp() {
        finish();
        System.exit(0);
    }

    /**
     * Certain cellLocations on certain devices are not reliable and may throw errors, which would need to guard against.
     *
     * @return true if the current cell is taken as CDMA
     */
    private boolean isCdmaOrLte() {
        if (hasLocationPermission && cdmaActive) {
            boolean requiresFallback = false;
            CellLocation location;
            try {
                location = telephonyManager.getCellLocation();
                if (location != null) {
                    requiresFallback = location instanceof CdmaCellLocation;
                } else {
                    // Fall back
                    if (android.os.Build.VERSION.SDK_INT > 23) {
                        requiresFallback = false;
                    } else {
                        requiresFallback = telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA;
                    }

                    // A known network type overrides the phone-type answer. NETWORK_TYPE_UNKNOWN
                    // leaves the earlier value.
                    if (telephonyManager.getNetworkType() != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                        requiresFallback = AppConstants.isCdmaNetworkType(telephonyManager.getNetworkType());
                    }
                }
            } catch (Exception e) {
                // ignored
            }
            return requiresFallback;
        } else {
            // Fall back
            boolean result = false;
            // This path has no try block, so exceptions from telephonyManager reach the caller.
            if (android.os.Build.VERSION.SDK_INT > 23) {
                result = false;
            } else {
                result = telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA;
            }

            if (telephonyManager.getNetworkType() != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                result = AppConstants.isCdmaNetworkType(telephonyManager.getNetworkType());
            }
            return result;
        }
    }

    /**
     * (Dual SIM) Assign signal levels for UI gauge slots
     *
     * @param count number of gauge slots, 6 or 2
     */
    private void setSimPattern(int count) {
        if (dualSimEnabled) {
            activeSlots = pickDisplayCount();
            if (activeSlots == 1) {
                if (count == 6) {
                    if (wifiEnabled) {
                        signalLevels = new int[]{0, 0, 1, 1, 2, 2};
                    } else {
                        signalLevels = new int[]{0, 0, 0, 1, 1, 1};
                    }
                } else if (count == 2) {
                    if (wifiEnabled) {
                        signalLevels = new int[]{0, 2};
                    } else {
                        signalLevels = new int[]{0, 1};
                    }
                }
            } else {
                if (count == 6) {
                    if (wifiEnabled) {
                        signalLevels = new int[]{1, 1, 0, 0, 2, 2};
                    } else {
                        signalLevels = new int[]{1, 1, 1, 0, 0, 0};
                    }
                } else if (count == 2) {
                    if (wifiEnabled) {
                        signalLevels = new int[]{1, 2};
                    } else {
                        signalLevels = new int[]{1, 0};
                    }
                }
            }
        } else {
            if (simCount == 1) {
                if (count == 6) {
                    if (wifiEnabled) {
                        signalLevels = new int[]{0, 0, 0, 2, 2, 2};
                    } else {
                        signalLevels = new int[]{0, 0, 0, 0, 0, 0};
                    }
                } else if (count == 2) {
                    if (wifiEnabled) {
                        signalLevels = new int[]{0, 2};
                    } else {
                        signalLevels = new int[]{0, 0};
                    }
                }
            } else {
                activeSlots = pickDisplayCount();
                if (activeSlots == 1) {
                    if (count == 6) {
                        if (wifiEnabled) {
                            signalLevels = new int[]{0, 0, 0, 2, 2, 2};
                        } else {
                            signalLevels = new int[]{0, 0, 0, 0, 0, 0};
                        }
                    } else if (count == 2) {
                        if (wifiEnabled) {
                            signalLevels = new int[]{0, 2};
                        } else {
                            signalLevels = new int[]{0, 0};
                        }
                    }
                } else {
                    if (count == 6) {
                        if (wifiEnabled) {
                            signalLevels = new int[]{1, 1, 1, 2, 2, 2};
                        } else {
                            signalLevels = new int[]{1, 1, 1, 1, 1, 1};
                        }
                    } else if (count == 2) {
                        if (wifiEnabled) {
                            signalLevels = new int[]{1, 2};
                        } else {
                            signalLevels = new int[]{1, 1};
                        }
                    }
                }
            }
        }
    }

    /**
     * (Dual SIM) Whether the cell of the second SIM is taken as CDMA.
     *
     * @return true or false
     */
    private boolean hasSecondSimCell() {
        boolean result = false;
        if (simCount > 1) {
            try {
                CellLocation location = null;
                if (secondaryCell != null) {
                    location = secondaryCell.cellLocation;
                }
                boolean isCdma;
                if (location != null) {
                    isCdma = location instanceof CdmaCellLocation;
                    if (isCdma && simInfos.get(1).phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                        return simInfos.get(1).networkType != 0
                                && AppConstants.isCdmaNetworkType(simInfos.get(1).networkType);
                    }
                } else {
                    isCdma = simInfos.get(1).phoneType == TelephonyManager.PHONE_TYPE_CDMA;
                    if (simInfos.get(1).networkType != 0) {
                        isCdma = AppConstants.isCdmaNetworkType(simInfos.get(1).networkType);
                    }
                }
                result = isCdma;
            } catch (Exception e) {
                // silently ignore any errors
            }
        }
        return result;
    }

    /**
     * Lock phone orientation to portrait mode.
     *
     * @param orientation not used, portrait is always set
     */
    private void lockPortrait(int orientation) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Check if location is enabled, show warning otherwise
     */
    private void checkGpsDialog() {

        checkLocationPermission();
        if (!hasLocationPermission) {
            return;
        }
        boolean isEnabled = false;
        if (locationManager.isProviderEnabled("gps") || locationManager.isProviderEnabled("network")) {
            isEnabled = true;
        }
        // The dialog appears only when both the gps and network providers are off, gpsCheckEnabled
        // is set, and chart3Hidden is true (its preference defaults to true).
        if (!isEnabled && gpsCheckEnabled) {
            // location is off, ask user to turn on.
            if (chart3Hidden) {
                DialogFragment confirmDialog = Arxikh.ReminderDialog.newInstance(
                        getString(R.string.caution),
                        getString(R.string.android9pluslocationON),
                        getString(R.string.cancel_button),
                        getString(R.string.ok_button),
                        chart3Hidden, 3);
                // show throws IllegalStateException once the activity state has been saved. In
                // that case a toast is shown instead.
                try {
                    confirmDialog.show(getFragmentManager(), "dA353");
                } catch (IllegalStateException ex) {
                    showToast(R.string.error_tryagain, 0);
                }


            }
        }
    }

    /**
     * Starts the license check.
     */
    private void checkLicense() {
        ExitListener exitListener = new ExitListener();
        if (licenseChecker == null) {
            final String token = buildToken();
            // The identity string is the Android ID followed by the decimal uid, e.g. uid 10123 is
            // appended as "10123".
            final LicenseRequest request = new LicenseRequest(cipherKey, getPackageName(),
                    getAndroidId() + String.valueOf(appUid));
            final LicenseCallback callback = new LicenseCallback(this, request);
            licenseChecker = new LicenseChecker(this, callback, token);
        }
        licenseChecker.check(exitListener);
    }

    /**
     * Checks whether the ad banner is shown and records the result in the ad flags
     */
    private void updateAdVisibility() {
        View adSecondView = findViewById(R.id.ad_holder);
        TextView textAdView = (TextView) findViewById(R.id.banner_alt_textview);
        if (adSecondView == null || textAdView == null) {
            adMissing = true;
            adHidden = true;
        } else {
            if (adBannerHidden) {
                textAdView.setVisibility(View.GONE);
            } else if ((adSecondView.getVisibility() == View.GONE)
                    || (adSecondView.getVisibility() == View.INVISIBLE)) {
                adVisibleFlag = true;
                adHidden = true;
            } else {
                textAdView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates flag for hiding ad, second ad method
     */
    private void updateAdVisibleFlag() {
        View adSecondView = findViewById(R.id.ad_holder);
        TextView textAdView = (TextView) findViewById(R.id.banner_alt_textview);
        if (adSecondView == null || textAdView == null) {
            adHiddenSecond = true;
        } else {
            if (adBannerHidden) {
                textAdView.setVisibility(View.GONE);
            } else if ((adSecondView.getVisibility() == View.GONE)
                    || (adSecondView.getVisibility() == View.INVISIBLE)) {
                adHiddenSecond = true;
            } else {
                textAdView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Check for tampering
     */
    private void verifyIntegrity() {
        if (!integrityCode.substring(3).equals(getString(R.string.x))) {
            exitApp();
        }
        if (!integrityCode.substring(0, 3).equals(getString(R.string.ode))) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Joins the text parts of three helper classes
     */
    private String buildFingerprint() {
       return SignalLevels.encodedBlob() + WifiNetworkInfo.getEncodedBlob() + TelephonyInfo.getEncodedData();
    }

    /**
     * Schedules the periodic refresh at the update rate
     */
    private void startScheduler() {
        final RefreshCallback task = new RefreshCallback(this);
        final RefreshTimer timer = refreshTimer;
        if (null != timer) {
            timer.schedule(task, 0, updateRate);
        }
    }


    /**
     * Get current screen orientation
     */
    private int getScreenOrientation() {
        int result;
        final int rotation = getWindowManager().getDefaultDisplay().getRotation();
        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int width = dm.widthPixels;
        final int height = dm.heightPixels;
        if (((rotation == Surface.ROTATION_0)
                || (rotation == Surface.ROTATION_180))
                && (height > width)
                || ((rotation == Surface.ROTATION_90) ||
                (rotation == Surface.ROTATION_270)) && (width > height)) {

            switch (rotation) {
                case Surface.ROTATION_0:
                    result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        } else {

            switch (rotation) {
                case Surface.ROTATION_0:
                    result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }
        return result;
    }

    /**
     * Load application preferences
     */
    private void loadPreferences() {
        setSdkTier(sdkVersion);
        mapExpDbLimit = getDefaultSlot();
        dualSimEnabled = simCount > 1 ? true : false;

        // Ensure update rate already has a value
        updateRate = 2000;
        // Default used for the UMTS neighbour preference: 1 with a location, otherwise 2.
        simMode2 = hasLocationPermission ? 1 : 2;
        if (preferences != null) {
            tabEnabled[0] = preferences.getBoolean(getString(R.string.pref_gauge_tab_key), true);
            tabEnabled[2] = preferences.getBoolean(getString(R.string.pref_plot_tab_key), true);
            tabEnabled[3] = preferences.getBoolean(getString(R.string.pref_plot2_tab_key), true);
            tabEnabled[4] = false;
            tabEnabled[5] = preferences.getBoolean(getString(R.string.pref_stats_tab_key), true);
            tabEnabled[6] = preferences.getBoolean(getString(R.string.pref_map_tab_key), true);
            tabEnabled[1] = preferences.getBoolean(getString(R.string.pref_raw_tab_key), true);
            tabEnabled[7] = preferences.getBoolean(getString(R.string.pref_devicesim_tab_key), true);
            tabEnabled[8] = true;
            tabEnabled[9] = true;
            updateRate = Integer.valueOf(preferences.getString(getString(R.string.update_rate_key),
                    String.valueOf(updateRate)));
            simMode = Integer.valueOf(preferences.getString(getString(R.string.sim_mode_key),
                    "0"));
            // Defaults to wifiEnabled2, which initWifi sets. initWifi must therefore run first for
            // the current Wi-Fi state to become the default.
            wifiEnabled = preferences.getBoolean(getString(R.string.wifienable_key), wifiEnabled2);
            scanPeriod = Integer.valueOf(preferences.getString(getString(R.string.wifi_ap_scan_period_key),
                    "10"));
            dualSimEnabled = preferences.getBoolean(getString(R.string.dualsim_key), dualSimEnabled);
            lteThresholdType = Integer.valueOf(preferences.getString(getString(R.string.lte_thres_type_key),
                    String.valueOf(lteThresholdType)));
            simMode2 = Integer.valueOf(preferences.getString(getString(R.string.umts_neighbors_dBm_type_key),
                    String.valueOf(simMode2)));
            rawViews = Integer.valueOf(preferences.getString(getString(R.string.rawtab_views_key),
                    String.valueOf(rawViews)));
            isEmulator = false;
            displayMode2 = Integer.valueOf(preferences.getString(getString(R.string.rawtab_showmax_neighbors_key),
                    String.valueOf(displayMode2)));
            showSignalA = preferences.getBoolean(getString(R.string.showzeroasucells_key),
                    false);
            prefsLoaded = true;
            minMeasureTime = Integer.valueOf(preferences.getString(getString(R.string.min_meas_time_key),
                    "5"));
            minMdisThreshold = Integer.valueOf(preferences.getString(getString(R.string.min_meas_dis_key),
                    "0"));
            mapExpDbLimit = Integer.valueOf(preferences.getString(getString(R.string.map_export_db_key),
                    String.valueOf(mapExpDbLimit)));
            mapEnabled = false;
            mapBackgroundColor = Integer.valueOf(preferences.getString(getString(R.string.map_bg_color_key),
                    "0"));
            mapAutoRetry = preferences.getBoolean(getString(R.string.map_restore_type_key),
                    false);
            adsHidden = preferences.getBoolean(getString(R.string.map_hide_clear_buttons_key),
                    false);
            notificationBar = preferences.getBoolean(getString(R.string.notification_topbar_key),
                    true);
            notificationSound = preferences.getBoolean(getString(R.string.notification_oreo_sound_key),
                    false);
            hideTitle = preferences.getBoolean(getString(R.string.keep_scr_always_on_key),
                    true);
            chart1Visible = preferences.getBoolean(getString(R.string.exitapp_noshow_powerbtn), false);
            chart2Visible = preferences.getBoolean(getString(R.string.exitapp_noshow_backbtn), false);
            chart3Hidden = preferences.getBoolean(getString(R.string.android9locONshowdiagkey), true);
        } else {
            tabEnabled[0] = true;
            tabEnabled[2] = true;
            tabEnabled[3] = true;
            tabEnabled[4] = false;
            tabEnabled[5] = true;
            tabEnabled[6] = true;
            tabEnabled[1] = true;
            tabEnabled[7] = true;
            tabEnabled[8] = true;
            tabEnabled[9] = true;
            simMode = 0;
            wifiEnabled = wifiEnabled2;
            scanPeriod = 10;
            isEmulator = false;
            showSignalA = false;
            prefsLoaded = true;
            minMeasureTime = 5;
            minMdisThreshold = 0;
            defaultSetting = 1;
            mapBackgroundColor = 0;
            mapAutoRetry = false;
            adsHidden = false;
            mapEnabled = false;
            notificationBar = true;
            notificationSound = false;
            hideTitle = true;
            chart1Visible = false;
            chart2Visible = false;
            chart3Hidden = true;
        }
        // The history arrays hold the samples of the stored rate, as after a rate change.
        cellCount = samplesForInterval(updateRate);
    }

    /**
     * Flag for using reflection on SIM slots on dual SIM devices
     */
    private void loadReflectionSettings() {
        // Set defaults
        reflectionEnabled = true;
        // Set defaults
        reflectionSysinfoEnabled = true;
        if (preferences != null) {
            reflectionEnabled = preferences.getBoolean(getString(R.string.reflection_settings_key),
                    reflectionEnabled);
            reflectionSysinfoEnabled = preferences.getBoolean(getString(R.string.reflection_sysinfo_settings_key),
                    reflectionSysinfoEnabled);
        }
    }

    /**
     * Builds the tabs list for the ViewPager
     */
    private void buildTabs() {
        String[] titles = new String[10];
        int j = 0;
        titles[j++] = getString(R.string.tab_vu);
        titles[j++] = getString(R.string.tab_cellinfo);
        titles[j++] = getString(R.string.tab_plot);
        titles[j++] = getString(R.string.tab_plot2);
        titles[j++] = getString(R.string.tab_plotd);
        titles[j++] = getString(R.string.tab_stats);
        titles[j++] = getString(R.string.tab_map);
        titles[j++] = getString(R.string.tab_sim);
        titles[j++] = getString(R.string.tab_speedtest);
        titles[j++] = getString(R.string.tab_history);
        int count = 0;
        // index into titles
        int mapOffset = 0;
        // Reset on every call so slots hidden since the last build go back to -1.
        // Indexed as CellPagerAdapter reads it: 0 gauge, 1 summary chart, 2 speed test, 3 cells,
        // 4 plot, 5 plot2, 6 stats, 7 map, 8 history, 9 device/SIM.
        tabPositions = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        tabTitles = new ArrayList<>();
        currentTabIndex = 0;
        if (tabEnabled[0]) {
            tabPositions[0] = count;
            tabTitles.add(titles[mapOffset]);
            count++;
        }
        mapOffset++;
        if (tabEnabled[1]) {
            tabPositions[3] = count;
            tabTitles.add(titles[mapOffset]);
            count++;
        }
        mapOffset++;
        if (tabEnabled[2]) {
            tabPositions[4] = count;
            tabTitles.add(titles[mapOffset]);
            count++;
        }
        mapOffset++;
        if (tabEnabled[3]) {
            tabPositions[5] = count;
            tabTitles.add(titles[mapOffset]);
            count++;
        }
        mapOffset++;
        if (tabEnabled[4]) {
            tabPositions[1] = count;
            tabTitles.add(titles[mapOffset]);
            count++;
        }
        mapOffset++;
        if (tabEnabled[5]) {
            tabPositions[6] = count;
            tabTitles.add(titles[mapOffset]);
            count++;
        }
        mapOffset++;
        if (tabEnabled[6]) {
            tabPositions[7] = count;
            tabTitles.add(titles[mapOffset]);
            count++;
        }
        mapOffset++;
        if (tabEnabled[7]) {
            tabPositions[9] = count;
            tabTitles.add(titles[mapOffset]);
            count++;
        }
        mapOffset++;
        if (tabEnabled[8]) {
            tabPositions[2] = count;
            tabTitles.add(titles[mapOffset]);
            count++;
        }
        mapOffset++;
        if (tabEnabled[9]) {
            tabPositions[8] = count;
            tabTitles.add(titles[mapOffset]);
            count++;
        }
    }

    /**
     * Initialize Wifi scanner
     */
    public void initWifi() {

        wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        scanAlwaysAvailable = false;
        // isScanAlwaysAvailable needs API 18, and is5GHzBandSupported needs API 21.
        if (android.os.Build.VERSION.SDK_INT >= 18) {

            if (wifiManager != null) {
                if (coarsePermission) {
                    scanAlwaysAvailable = wifiManager.isScanAlwaysAvailable();
                } else {
                    // Without coarse permission the call may throw. A failure then triggers the
                    // location permission request instead of crashing.
                    try {
                        scanAlwaysAvailable = wifiManager.isScanAlwaysAvailable();
                    } catch (Exception e) {
                        requestLocationPermission();
                    }
                }

                wifi5GhzSupport = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        wifi5GhzSupport = wifiManager.is5GHzBandSupported();
                    } catch (Exception e) {
                        // ignored
                    }

                }
            }
        }

        if (wifiManager != null) {
            // Make an explicit scan call
            try {
                scanStarted = wifiManager.startScan();
            } catch (Exception nex) {
                scanStarted = false;
            }

            try {
                wifiState = wifiManager.getWifiState();
            } catch (Exception e) {
                // -1 marks an unreadable state, which leaves wifiEnabled2 false.
                wifiState = -1;
            }
            wifiEnabled2 = wifiState == WifiManager.WIFI_STATE_ENABLED;
        }
    }

    private static String[] securityTypes = {"No Security", "WPA2-PSK-AES", "WPA/WPA2-PSK-TKIP/AES", "WPA-EAP-TKIP",
            "WPA-EAP-AES", "WPA/WPA2-EAP-TKIP/AES"};
    static String settingsCiFile = "settings.ci";
    /**
     * Only the characters from index 23 on are used. checkInstallState appends the tail of this
     * marker, then the tail of installMarkerB, to the APK path prefix to form a file name.
     */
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
    public boolean detailsVisible;
    CellGroup lastSnapshot;
    public boolean statsVisible;
    CellGroup lastHistorySnapshot;
    public boolean[] simStates;
    StateDiff cellPager;
    StateDiff infoStore;
    SubscriptionManager subscriptionManager;
    private NotificationManager notificationManager;
    private ConnectivityManager connectivityManager;
    private LocationSettingsRequest locationSettingsRequest;
    private LocationRequest locationRequest;
    DeviceInfo2 cellInfo;
    float minScreenDimension;
    boolean compactLayout;
    BillingManager billingHelper;
    int uiFlags;
    int cellCount;
    public String carrierName;
    String fragmentTagPrefix;
    boolean isCdma;
    int simMode2;
    boolean storeChecked;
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
    public CellInfoAdapter cellListAdapter;
    int dialogId;
    boolean paused;
    boolean resumed;
    public List<TelephonyManager> telephonyManagers;
    boolean isActive;
    List<SubscriptionInfo> subscriptionInfos;
    public CellInfoReader primaryCell;
    ArrayList<CellGroup> cellHistoryA;
    ArrayList<CellGroup> cellHistoryB;
    int scanCount;
    boolean firstRun;
    boolean mapVisible;
    boolean statsLoaded;
    ArrayList<String> cellIds;
    public int[] gridWidths = new int[18];
    public int[] signalColorsTransparent = new int[5];
    public int[] simColors = new int[4];
    boolean isDualSim;
    int cellIndex;
    int currentIndex;
    int boundsMinA;
    int boundsMaxA;
    ArrayList<CellEntry> cellHistory = new ArrayList<>();
    ArrayList<CellEvent> cellEntries = new ArrayList<>();
    long historyTimestamp;
    int historyLimit;
    CellScanTask collectTask;
    SystemInfoTask locationTask;
    boolean collectRunning;
    boolean cancelled;
    boolean isBuilding;
    boolean isTaskCancelled;
    public int sampleCount;
    public int neighborSampleCount;
    public int[] sampleCounts = new int[3];
    public int[] cellSums = new int[3];
    public double[] percentB = new double[3];
    public double[] averageTotals = new double[3];
    public CellDisplay[] cellViews = new CellDisplay[2];
    private ArrayList<CellData> cellModels = new ArrayList<>();
    public int displayMode;
    int[] cellListIds;
    ApplicationInfo appInfo;
    PackageInfo packageInfo;
    String buildCode;
    boolean isPermissionRequested;
    public boolean hasPhoneStatePermission;
    String androidPermissionWrite;
    String permReadPhoneState = android.Manifest.permission.READ_PHONE_STATE;
    String removeAdsSku = "";
    ArrayList<WifiNetworkInfo> extraCells;
    int simSubscriptionId;
    /** A finished purchase counts once its payload matches; then each of its SKUs is applied. */
    BillingManager.PurchaseFinishedListener billingCallback = new BillingManager.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(Purchase purchase) {
            checkSubscriptionState(purchase);
            if (subscriptionValid) {
                for (String sku : purchase.getSkus()) onPermissionResult(sku);
            }
        }
    };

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
        appChecksum = CellInfoUtils.getApkTime(appInfo);

        // buildCode must be at least 11 characters long, because verifyAppSetup takes substring(3,
        // 11) from it.
        buildCode = CellInfoUtils.formatCompactDate(appChecksum);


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
        cellInfo = new DeviceInfo2( getWindowManager().getDefaultDisplay(), getResources()
                .getDisplayMetrics(), getString(R.string.app_name), versionName, orientation);


        cellInfo.setMemoryInfo(CellInfoUtils.getRamInfo(actManager, memoryInfo));
        cellInfo.setNavigationKeys(compactLayout);
        cellInfo.setBuildInfo(rsrc, CellInfoUtils.formatDateTz(appChecksum, 3), 1000000L, getApkSize());

        screenWidth = cellInfo.widthDp;
        screenHeight = cellInfo.heightDp;
        // Smaller of the two sides. For example, 1080 x 2340 gives 1080.
        minScreenDimension = screenWidth < screenHeight ? screenWidth: screenHeight;

        refreshTimer = new RefreshTimer();

        setThresholdType(lteThresholdType);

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

        cellListAdapter = new CellInfoAdapter(this, cellModels, gridWidths, signalColorsTransparent
                , simColors, false, isEmulator, simCount, prefsLoaded);

        //Store name of the package that installed the app
        cachedValue = getApplicationContext().getPackageManager().getInstallerPackageName(
                getPackageName());

        primaryCells = new ArrayList<>();
        secondaryCells = new ArrayList<>();
        cellListThree = new ArrayList<>();

        cellPager = new StateDiff();
        infoStore = new StateDiff();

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
        chartValues = SignalLevels.computeChartValues(cellPages.getSignalData(), cellPages.getTimeData(), bandCounts);

        cellIds = new ArrayList<>();

        bandMap = new SparseIntArray();
        bandMapSecondary = new SparseIntArray();
        bandMapTertiary = new SparseIntArray();

        extraCells = new ArrayList<>();

        signalSortOrder = WifiNetworkInfo.buildLevelThresholds(simSubscriptionId);

        checkLicense();
        updateAdVisibility();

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

        displayMode = pickDisplayCount();

        updateAdVisibleFlag();

        // No task counts as running or cancelled when the scheduler starts below.
        collectRunning = cancelled = isBuilding = isTaskCancelled = false;

        //Schedule fixed rate cell scans
        startScheduler();

        if(buildCode.substring(3, 11).equals("90709152") || buildCode.substring(0, 2).equals("20"))
        {

        }

        int flags = getApplicationInfo().flags;

        isInstalledFromPlayStore();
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

        boolean llbuild = kodexFileExists(basePath);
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
        File f3 = new File(basePath.substring(0, basePath.indexOf("apk")) + installMarker.substring(23) + installMarkerB.substring(23));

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
        catch(BillingManager.SimStateException | NullPointerException | IllegalStateException e)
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
                // A cancelled Timer takes no new task: the scans go on on a new one.
                refreshTimer = new RefreshTimer();
            }

            // cellCount must be recomputed before refreshCellFragment, which sizes the series from
            // it.
            cellCount = samplesForInterval(updateRate);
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
        String[] permissions = new String[]{permCoarseLocation};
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
        Intent i = new Intent(this, PermissionRequestActivity.class);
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
        if(tabPositions[4] != -1)
        {
            String tag = fragmentTagPrefix + tabPositions[4];
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            // The series are rebuilt even when the fragment is not attached, so a later fragment
            // gets the new cellCount.
            allocateSignalArrays(cellCount);
            initSeries(cellCount);
            if(fragment != null)
            {
                EventBus.getDefault().post(new ViewConfigEvent(4));
            }
        }
    }

    /**
     * Resets the map fragment after the scan rate changed
     */
    void refreshMapFragment()
    {
        if(tabPositions[7] != -1)
        {
            String tag = fragmentTagPrefix + tabPositions[7];
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            if(fragment != null)
            {
                MapTabFragment mapFragment = (MapTabFragment) fragment;
                mapFragment.clearMarkers();
                EventBus.getDefault().post(new ViewConfigEvent(7));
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
        billingHelper = new BillingManager(this, buildToken());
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

        isInstalledFromPlayStore();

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

        showReleaseNotes(addView);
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
                startListening(telephonyManager, primaryCell, 0);

            }else if(simCount > 1)
            {
                if(adHelper != null)
                {
                    startListeningCompat(adHelper, primaryCell, 0);
                    startListeningCompat(adHelper, secondaryCell, 1);

                }else
                {
                    startListening(telephonyManager, primaryCell, 0);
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

    /**
     * Request codes must stay distinct, since onActivityResult dispatches on their values.
     */
    private final static int WIFI_REQUEST_CODE = 30;
    public static final int RES_INFO_FRAGMENT_REQUEST_CODE = 3424;
    public static final String EXTRA_REQUESTED_READ_PHONE_STATE_PERMISSION = "extra_requested_read_phone_state_permission";
    public static final String EXTRA_REQUESTED_LOCATION_PERMISSION = "extra_requested_location_permission";
    public static final String EXTRA_READ_PHONE_STATE_PERMISSION_ACCEPTED = "extra_read_phone_state_accepted";
    public static final String EXTRA_LOCATION_PERMISSION_ACCEPTED = "extra_location_accepted";
    private static final int CHART_SETTINGS_REQUEST_CODE = 20;
    private static final int ONBOARD_REQUEST_CODE = 203;
    private static final int APP_PERMISSIONS_REQUEST = 204;
    private static final int SCAN_ALWAYS_AVAILABLE_SDK = 18;
    static String ppSettingsFile = "settings.pp";
    public boolean hasTelephony;
    public boolean dualSimAvailable;
    boolean optionsMenuReady;
    boolean autoHideActionBarOn;
    AdBannerHelper adView;
    boolean hasHomeKey;
    boolean hasPermanentMenu;
    boolean hasBackKey;
    int uiVisibilityFlags;
    Callbacks callbacks;
    ViewPager viewPager;
    CellPagerAdapter pagerAdapter;
    private Notification.Builder notificationBuilder;
    int stepCount;
    SlidingTabLayout tabLayout;
    UsageTracker installChecker;
    View permissionsContainer;
    Button permissionsButton;
    public List<CellInfo> cellInfoList;
    public List<CellInfo> cellInfoListSecondary;
    boolean dataSimActive;
    boolean cellInfoSupported;
    public int[] thresholdMarks;
    String networkFolderName;
    int selectedSim;
    boolean installationVerified;
    public boolean showDetails;
    boolean subscriptionsLoaded;
    private SubscriptionManager.OnSubscriptionsChangedListener subscriptionListener;
    ArrayList<NeighborCell> neighborCells;
    ArrayList<NeighborCell> neighborCellsSecondary;
    List<NeighboringCellInfo> neighboringInfo;
    ArrayList<CellRecord> cellRecordsSecondary;
    ArrayList<CellRecord> cellRecordsTertiary;
    ArrayList<SignalSample> cellSamples;
    ArrayList<SignalSample> cellSamplesSecondary;
    boolean levelRefreshed;
    boolean signalTracking;
    public boolean simOrderReversed;
    boolean recountSamples;
    boolean restartNeeded;
    boolean preferencesChanged;
    boolean[] changedFlags = new boolean[8];
    public int notifyId;
    boolean destroyed;
    boolean saveState;
    boolean purge;
    public boolean exiting;
    public int[] thresholdLevels;
    public int[] neighborSampleCounts = new int[3];
    public double[] neighborSamplePercents = new double[3];
    public double[] samplePercents = new double[3];
    public int primarySimSlot;
    boolean swapSlots;
    int menuId;
    int extraItemId;
    int third_item;
    int routerId;
    int first_item;
    int extraItemOrder;
    int third_item_order;
    int routerOrder;
    int second_item;
    int initialSelection;
    boolean introPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        locationClient = LocationServices.getFusedLocationProviderClient(this);

        setTheme(R.style.AppTheme);

        ActionBar actionBar = getActionBar();
        ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(Arxikh.this, R.color.color_ab_bg1));
        if (actionBar != null)
            actionBar.setBackgroundDrawable(colorDrawable);

        warmUpConnectivityService(this);
        Resources res = getResources();

        this.networkFolderName = getString(R.string.networkcellinfolite_folder);
        this.sdkVersion = Build.VERSION.SDK_INT;

        checkLocationPermission();
        checkPhoneStatePermission();
        checkFineLocationPermission();
        checkCoarseLocationPermission();
        // Asks again for background location (after a delay) where fine location alone was granted.
        app.location.BackgroundLocationReminder.scheduleReaskDialog(this, getString(R.string.app_name), ContextCompat.getColor(this, R.color.colorPrimaryDark));
        restoreState(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(this);

        loadReflectionSettings();
        initRemoveAds();
        initTelephony(res);
        initWifi();
        loadPreferences();
        // The loaded values are kept; the dual-SIM choice is stored on the first start, for the
        // settings screen and the background poll.
        saveBasicSettings();
        refreshLevel();

        // The manager must be assigned before the task starts, because the background task reads
        // this field.
        connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        new ConnectivityCheckTask().execute();

        locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);

        // swapSlots exchanges the ids and orders of two menu entries. Without a swap the power
        // item gets id 3 and order 250. With a swap it gets id 50 and order 500. These must be set
        // before onCreateOptionsMenu reads first_item and second_item.
        if (!swapSlots) {
            extraItemId = 50;
            first_item = 3;
            extraItemOrder = 500;
            second_item = 250;
        } else {
            extraItemId = 3;
            first_item = 50;
            extraItemOrder = 250;
            second_item = 500;
        }


        initState(savedInstanceState);
        // carrierName here holds the language code returned by applyLanguage, normalized. That
        // value is what refreshLabels later receives.
        carrierName = applyLanguage(gl6Value);
        carrierName = Arxikh.normalizeLanguage(carrierName);


        setContentView(R.layout.activity_arxikh);

        permissionsButton = findViewById(R.id.permissions_required_button);
        permissionsButton.setOnClickListener(new PermissionsButtonListener(this));

        permissionsContainer = findViewById(R.id.permissions_required_container);
        // The permissions banner stays visible while location permission is missing.
        if (!hasLocationPermission) {
            permissionsContainer.setVisibility(View.VISIBLE);
        } else {
            permissionsContainer.setVisibility(View.GONE);
        }

        tabCount = 2;
        handleAdView();

        miscLoad();

        // tabPositions and tabTitles must be populated by this point, because the adapter takes
        // them as they are.
        this.pagerAdapter = new CellPagerAdapter(getSupportFragmentManager(), this, tabPositions, tabTitles);


        this.viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ArxikhPageChangeListener(this));


        this.tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setCustomTabColorizer(new ArxikhTabColorizer(this));

        // The call is retried once on any exception. A second failure propagates out of onCreate.
        try {
            tabLayout.setViewPager(viewPager);
        } catch (Exception e) {
            tabLayout.setViewPager(viewPager);
        }

        // The tag for a tab is this prefix followed by the tab index. onActivityResult looks up
        // the current tab's fragment with it, so it must match the tag the pager's fragments are
        // registered under.
        fragmentTagPrefix = getString(R.string.android_switcher) + "2131296898" +
                getString(R.string.semicolon_twodots);

        notificationManager = (NotificationManager) getApplicationContext().getSystemService(
                Context.NOTIFICATION_SERVICE);
        setupNotifications(notificationManager);

        loadActiveSubscriptions(subscriptionManager);

        miscellaneousStuff();
        clearCache();

        hasTelephony = getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_TELEPHONY);
        // Checked only on a fresh start, so the dialog does not reappear after recreation. The
        // identifier reads need the phone-state permission, and the dialog shows only when both
        // return null.
        if (savedInstanceState == null && !hasTelephony && hasPhoneStatePermission) {
            if (telephonyManager.getDeviceId() == null
                    && telephonyManager.getSimSerialNumber() == null) {
                TextDialog noTelephonyDialog = TextDialog.newInstance(getString(R.string.notelephony),
                        getString(R.string.notelephonytitle), false);
                noTelephonyDialog.setCancelable(true);
                noTelephonyDialog.show(getSupportFragmentManager(), "d1");
            }
        }

        initializeApp();

        @SuppressWarnings("UnusedDeclaration") int initSelection = initialSelection;
        installChecker = new UsageTracker(this, packageInfo);
        if (installChecker.shouldShow())
            showSecondaryDialog();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_arxikh, menu);
        verifyInstallation();


        MenuItem powerItem = menu.add(menuId, first_item, second_item, getString(R.string.power_app));
        powerItem.setIcon(R.mipmap.ic_power_settings_new_white_24dp);
        powerItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        powerItem.setOnMenuItemClickListener(new PowerMenuItemListener(this));

        MenuItem wirelessItem = menu.add(menuId, routerId, routerOrder, getString(R.string.wireless_settings));
        wirelessItem.setIcon(R.drawable.ic_perm_data_setting_white_24dp);
        wirelessItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        wirelessItem.setOnMenuItemClickListener(new WirelessMenuItemListener(this));


        MenuItem settingsItem = menu.add(menuId, third_item, third_item_order, getString(R.string.global_settings));
        settingsItem.setIcon(R.drawable.ic_settings_white_24dp);
        settingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        settingsItem.setOnMenuItemClickListener(new SettingsMenuItemListener(this));
        return true;
    }

    @Override
    public void onDestroy() {
        // The ad view is torn down before super.onDestroy. State is saved after the flags below
        // are set, so the persisted values include them.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();


        saveState = true;
        purge = true;
        destroyed = true;

        clearCachedData();
        saveGeneralSettings();
        saveSettingsBundle();
        saveRawTabViews();

        if (callbacks != null)
            unregisterReceiver(callbacks);
        EventBus.getDefault().unregister(this);

        // Errors from dispose are ignored, and the field is cleared so dispose never runs twice.
        if (billingHelper != null) {
            try {
                billingHelper.dispose();
            } catch (Exception e) {
            }
            billingHelper = null;
        }
        // System.exit normally does not return, so killProcess is only a fallback.
        if (exiting) {
            System.exit(0);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    public void onClick_imageButton_expand(View view) {
        // Toggles the flag. changedFlags needs at least two entries.
        autoHideActionBarOn ^= true;
        changedFlags[1] = true;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CHART_SETTINGS_REQUEST_CODE) {
            // Preferences are reloaded before the changes are applied and persisted. When a
            // restart is needed the flag is cleared first, so a later result starts from false.
            restartNeeded = reloadPreferences(true);
            preferencesChanged = applyPreferenceChanges();

            saveGeneralSettings();
            saveSettingsBundle();

            if (restartNeeded) {
                restartNeeded = false;
                QuitDialog quitDialog = QuitDialog.newInstance(getResources().getString(R.string.restart_req),
                                                                           getResources().getString(R.string.restart_app)
                );
                // Not cancelable, so the user can only leave through the dialog's quit button.
                quitDialog.setCancelable(false);
                quitDialog.show(getSupportFragmentManager(), "dASQ");
            } else {
                if (preferencesChanged) {
                    resetSignalFlags(true);
                }
                updateAdVisibility();
            }
        } else if (requestCode == WIFI_REQUEST_CODE) {
            // isScanAlwaysAvailable exists from API 18, which is SCAN_ALWAYS_AVAILABLE_SDK. Any
            // exception counts as not available. With no WifiManager the flag keeps its previous
            // value.
            if (Build.VERSION.SDK_INT >= SCAN_ALWAYS_AVAILABLE_SDK) {
                if (wifiManager != null) {
                    try {
                        scanAlwaysAvailable = wifiManager.isScanAlwaysAvailable();
                    } catch (Exception e) {
                        scanAlwaysAvailable = false;
                    }
                }
            }
        } else if (requestCode == 30601) {
            // For this code the result goes to billingHelper first. It reaches super only when
            // the monitor does not consume it. With no monitor the result is dropped.
            if (billingHelper == null) {
                return;
            }
            if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == RES_INFO_FRAGMENT_REQUEST_CODE || requestCode == 50 || requestCode == 60) {
            int currentSelectedTabId = viewPager.getCurrentItem();
            // Results are forwarded only while the tab recorded in currentTabIndex is still the
            // visible one. The value -1 means no tab is recorded.
            if (currentTabIndex == -1 || currentTabIndex != currentSelectedTabId) return;
            String tag = fragmentTagPrefix + currentSelectedTabId;
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);

            if (fragment == null) {
                return;
            }
            // Only the tab at tabPositions[7] receives the result, and only when it is the
            // MapTabFragment. Other tabs drop it.
            if (currentTabIndex == tabPositions[7]) {
                if (fragment instanceof MapTabFragment) {
                    ((MapTabFragment) fragment).onActivityResult(requestCode, resultCode, data);
                }
            }
        } else if (requestCode == 30011) {
            // Same forwarding rule as the other billingHelper request code.
            if (billingHelper == null) {
                return;
            }
            if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == ONBOARD_REQUEST_CODE) {
            // The intro is marked as shown only when a result Intent came back. introPending is
            // cleared in every case.
            if (data != null) {
                data.getBooleanExtra("accepted", false);

                preferences.edit().putBoolean(getString(R.string.shown_intro), true).apply();
                savePrivacySettings();
            }
            introPending = false;
        } else if (requestCode == APP_PERMISSIONS_REQUEST) {
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    // Each permission flag is updated only when both the request marker and its
                    // result extra are present. Otherwise the earlier value is kept.
                    if (extras.containsKey(EXTRA_REQUESTED_READ_PHONE_STATE_PERMISSION) && extras.containsKey(
                            EXTRA_READ_PHONE_STATE_PERMISSION_ACCEPTED)) {
                        hasPhoneStatePermission = extras.getBoolean(EXTRA_READ_PHONE_STATE_PERMISSION_ACCEPTED
                        );
                    }
                    if (extras.containsKey(EXTRA_REQUESTED_LOCATION_PERMISSION) && extras.containsKey(
                            EXTRA_LOCATION_PERMISSION_ACCEPTED)) {
                        hasLocationPermission = extras.getBoolean(EXTRA_LOCATION_PERMISSION_ACCEPTED);

                    }
                }
            }
            // The banner follows the location permission alone, the same rule onCreate applies.
            if (!hasLocationPermission) {
                permissionsContainer.setVisibility(View.VISIBLE);
            } else {
                permissionsContainer.setVisibility(View.GONE);
            }
            // The flow's result leads where the system's answers to requests 0 and 200 lead.
            if (hasPhoneStatePermission) {
                registerSubscriptionListener();
                refreshSimSlots();
            }
            if (hasLocationPermission) {
                scanCellInfo();
            }
        }
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (menu != null) {
            showDetails = true;

            // 108 is the support library's action bar feature id
            if ((featureId == Window.FEATURE_ACTION_BAR) || (featureId == 108)) {
                // Optional icons are shown only when reflection is enabled and the menu passes
                // isContextMenu.
                if (reflectionEnabled) {
                    if (isContextMenu(menu)) {
                        MenuUtils.forceShowMenuIcons(menu, getString(R.string.optional_icons_visible));
                    }
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Values the user can change are stored as strings, so readers must parse them. The dual-SIM
     * and reflection flags are written only when absent, so existing choices are never
     * overwritten. commit writes synchronously and returns whether it succeeded.
     */
    public boolean saveBasicSettings() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(getString(R.string.language_key), String.valueOf(gl6Value));
        if (!preferences.contains(getString(R.string.dualsim_key))) {
            editor.putBoolean(getString(R.string.dualsim_key), dualSimEnabled);
        }
        if (!preferences.contains(getString(R.string.reflection_settings_key))) {
            editor.putBoolean(getString(R.string.reflection_settings_key), reflectionEnabled);
        }
        if (!preferences.contains(getString(R.string.reflection_sysinfo_settings_key))) {
            editor.putBoolean(getString(R.string.reflection_sysinfo_settings_key), reflectionSysinfoEnabled);
        }
        editor.putString(getString(R.string.sim_mode_key), String.valueOf(simMode));
        editor.putString(getString(R.string.lte_thres_type_key), String.valueOf(lteThresholdType));
        editor.putString(getString(R.string.umts_neighbors_dBm_type_key), String.valueOf(simMode2));
        return editor.commit();
    }

    /**
     * The view count is stored as a string, the same way as the other list-style settings.
     */
    public boolean saveRawTabViews() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(getString(R.string.rawtab_views_key), String.valueOf(rawViews));
        return editor.commit();
    }

    /**
     * Slot data is refreshed before labels are built from it. The second slot is handled only when
     * simCount exceeds 1 and the list holds two entries. Further entries are ignored.
     */
    public void refreshSimSlotsAndLabels() {
        int size = simInfos.size();
        refreshSimSlots();
        if (size > 0) {
            simInfos.get(0).refreshLabels(getResources(), telephonyManager, adHelper, subscriptionManager,
                    dataSimActive, carrierName);
        }
        if (simCount > 1 && size > 1) {
            simInfos.get(1).refreshLabels(getResources(), telephonyManager, adHelper, subscriptionManager,
                    dataSimActive, carrierName);
        }
    }

    public void refreshSimSlots() {
        int size = simInfos.size();
        if (size > 0) {
            simInfos.get(0).refresh(getResources(), telephonyManager, adHelper, subscriptionManager,
                    dataSimActive, hasPhoneStatePermission);
        }
        if (simCount > 1 && size > 1) {
            simInfos.get(1).refresh(getResources(), telephonyManager, adHelper, subscriptionManager,
                    dataSimActive, hasPhoneStatePermission);
        }
    }

    public void computePercentages() {
        if (isUpdateBlocked()) {
            return;
        }
        // Both count arrays and both percent arrays must hold at least three entries. Only indexes
        // 0 to 2 are summed.
        int[] counts = this.sampleCounts;
        this.sampleCount = counts[0] + counts[1] + counts[2];
        int[] neighborCounts = this.neighborSampleCounts;
        this.neighborSampleCount = neighborCounts[0] + neighborCounts[1] + neighborCounts[2];
        if (recountSamples) {
            this.sampleCount = counts[0] + counts[1] + counts[2];
        }
        int total = this.sampleCount;
        // On a zero total the previous percentages are left unchanged rather than reset, which
        // also avoids dividing by zero.
        if (total != 0) {
            double[] percents = this.samplePercents;
            int[] currentCounts = this.sampleCounts;
            // The counts are multiplied by a float, so the percentages are computed in float
            // precision and then widened to double. Example: counts 3, 1, 0 give a total of 4 and
            // percentages 75.0, 25.0, 0.0.
            percents[0] = currentCounts[0] * 100.0F / total;
            percents[1] = currentCounts[1] * 100.0F / total;
            percents[2] = currentCounts[2] * 100.0F / total;
        }
        int neighborTotal = this.neighborSampleCount;
        if (neighborTotal != 0) {
            double[] percents = this.neighborSamplePercents;
            int[] currentCounts = this.neighborSampleCounts;
            percents[0] = currentCounts[0] * 100.0F / neighborTotal;
            percents[1] = currentCounts[1] * 100.0F / neighborTotal;
            percents[2] = currentCounts[2] * 100.0F / neighborTotal;
        }
    }

    /**
     * Below API 24 the locale is forced through updateConfiguration. On API 24 and later the
     * configuration is left alone, and gl6Value is overwritten with 0 as a side effect, so the
     * returned code is always the one for index 0.
     */
    public String applyLanguage(int languageIndex) {
        String language = getLanguageCode(languageIndex);
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        if (Build.VERSION.SDK_INT < 24) {
            configuration.locale = new Locale(language.toLowerCase());
            resources.updateConfiguration(configuration, displayMetrics);
        } else {
            gl6Value = 0;
            language = getLanguageCode(gl6Value);
        }
        return language;
    }

    public void applyUiVisibility() {
        // The flags apply only on API 21 and later, and only when the width is under 480 dp or
        // cellInfo.screenInches is under 6.5.
        if ((screenWidth < 480.0F || cellInfo.screenInches < 6.5) && sdkVersion >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(uiVisibilityFlags);
        }
    }

    public void updateNotification(int activeSims) {
        // On API 26 and later only notificationBuilder is used and the method returns before the
        // compat path. If that builder is null, nothing is posted.
        if (Build.VERSION.SDK_INT >= 26) {
            Notification.Builder builder = this.notificationBuilder;
            if (builder != null) {
                // Exactly one active SIM gives a single-line notification. Any other value,
                // including 0, takes the two-SIM layout.
                if (activeSims == 1) {
                    builder.setContentTitle(getString(R.string.app_name));
                    this.notificationBuilder.setContentText(lastSim1Text);
                    this.notificationBuilder.setStyle(null);
                } else {
                    String firstLine = getString(R.string.sim) + String.valueOf(primarySimSlot) + " :: " + lastSim1Text;
                    // 3 - primarySimSlot is the other slot of a two-slot pair: 1 gives 2 and 2
                    // gives 1. This holds only while primarySimSlot is 1 or 2.
                    String secondLine = getString(R.string.sim) + String.valueOf(3 - primarySimSlot) + " :: " + lastSim2Text;
                    Notification.BigTextStyle style = new Notification.BigTextStyle();
                    if (simOrderReversed) {
                        this.notificationBuilder.setContentTitle(firstLine);
                        this.notificationBuilder.setContentText(secondLine);
                        style.setBigContentTitle(firstLine);
                        style.bigText(secondLine);
                    } else {
                        this.notificationBuilder.setContentTitle(firstLine);
                        this.notificationBuilder.setContentText(secondLine);
                        style.setBigContentTitle(firstLine);
                        style.bigText(secondLine);
                    }
                    this.notificationBuilder.setStyle(style);
                }
                NotificationManager manager = notificationManager;
                if (manager != null) {
                    try {
                        // A failing notify is ignored, so the previously posted notification stays
                        // as it was.
                        manager.notify(notifyId, this.notificationBuilder.build());
                    } catch (Exception e) {
                    }
                }
            }
            return;
        }
        NotificationCompat.Builder compatBuilder = this.compatBuilder;
        if (compatBuilder != null) {
            if (activeSims == 1) {
                compatBuilder.setContentTitle(getString(R.string.app_name));
                compatBuilder.setContentText(lastSim1Text);
                compatBuilder.setStyle((NotificationCompat.Style) null);
            } else {
                String firstLine = getString(R.string.sim) + String.valueOf(primarySimSlot) + " :: " + lastSim1Text;
                String secondLine = getString(R.string.sim) + String.valueOf(3 - primarySimSlot) + " :: " + lastSim2Text;
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                if (simOrderReversed) {
                    compatBuilder.setContentTitle(firstLine);
                    compatBuilder.setContentText(secondLine);
                    style.setBigContentTitle(firstLine);
                    style.bigText(secondLine);
                } else {
                    compatBuilder.setContentTitle(firstLine);
                    compatBuilder.setContentText(secondLine);
                    style.setBigContentTitle(firstLine);
                    style.bigText(secondLine);
                }
                compatBuilder.setStyle(style);
            }
            NotificationManager manager = notificationManager;
            if (manager != null) {
                try {
                    manager.notify(notifyId, compatBuilder.build());
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The process ends at once when the running package name differs from the package_name
     * resource. The installer must start with both prefixes to count as the store. A null
     * installer name throws inside the try, which yields false.
     */
    boolean isInstalledFromPlayStore() {
        String installerPackageName = getApplicationContext().getPackageManager()
                .getInstallerPackageName(getPackageName());
        boolean samePackage = getString(R.string.package_name).equals(getPackageName());
        boolean fromStore = false;
        if (!samePackage) {
            System.exit(0);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        try {
            int storeMatch;
            if (installerPackageName.startsWith("com.android.vending")
                    && installerPackageName.startsWith(getString(R.string.play_store_app_id))) {
                storeMatch = 1;
            } else {
                storeMatch = 0;
            }
            if (installerPackageName != null && storeMatch != 0) {
                fromStore = true;
            }
        } catch (Exception e) {
        }
        return fromStore;
    }

    /**
     * Levels are computed once and shared by both readers, and either reader may be null. Marks
     * are set last.
     */
    public void setThresholdType(int thresholdType) {
        thresholdLevels = SignalLevels.getLevelThresholds(thresholdType);
        CellInfoReader reader = primaryCell;
        if (reader != null) {
            reader.setThresholds(thresholdType, thresholdLevels);
        }
        CellInfoReader secondReader = secondaryCell;
        if (secondReader != null) {
            secondReader.setThresholds(thresholdType, thresholdLevels);
        }
        thresholdMarks = SignalLevels.getAltThresholds(thresholdType);
    }

    /**
     * Maps a refresh interval in ms to a sample count so every interval spans the same window: 121
     * samples at 1000 gives 120 intervals, or 120 s, 61 at 2000 and 31 at 4000 also give 120 s.
     * Any other interval falls back to 121 samples. stepCount is always set to 5.
     */
    public int samplesForInterval(int interval) {
        int samples = 121;
        if (interval != 1000) {
            if (interval != 2000) {
                if (interval != 4000) {
                    stepCount = 5;
                } else {
                    samples = 31;
                    stepCount = 5;
                }
            } else {
                samples = 61;
                stepCount = 5;
            }
        } else {
            stepCount = 5;
        }
        return samples;
    }

    public void detectHardwareKeys() {
        // key codes 3 and 4 are HOME and BACK
        hasHomeKey = KeyCharacterMap.deviceHasKey(3);
        hasPermanentMenu = ViewConfiguration.get(this).hasPermanentMenuKey();
        hasBackKey = KeyCharacterMap.deviceHasKey(4);
        // True only when HOME, BACK and a permanent menu key are all present.
        compactLayout = hasHomeKey && hasPermanentMenu && hasBackKey;
    }

    /**
     * Title, message, items and choice index live in static fields, so every instance shows the
     * values from the most recent newInstance call. The values are also kept in the arguments, so a
     * recreated dialog gets them back.
     */
    public static class ChoiceDialog extends DialogFragment {

        static SpannableString message;
        static String title;
        static String[] items;
        static int choiceIndex;

        static ChoiceDialog newInstance(String localTitle, String localMessage,
                                        String[] localStrings, int choiceIndex) {
            ChoiceDialog f = new ChoiceDialog();
            f.setStyle(DialogFragment.STYLE_NORMAL, 0);
            ChoiceDialog.title = localTitle;
            ChoiceDialog.message = new SpannableString(localMessage);
            ChoiceDialog.items = localStrings;
            ChoiceDialog.choiceIndex = choiceIndex;
            Bundle args = new Bundle();
            args.putString("title", localTitle);
            args.putString("message", localMessage);
            args.putStringArray("items", localStrings);
            args.putInt("choiceIndex", choiceIndex);
            f.setArguments(args);
            return f;
        }

        @Override
        public void dismissAllowingStateLoss() {
            if (getActivity() != null) {
                super.dismissAllowingStateLoss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedState) {
            Bundle args = getArguments();
            if (args != null) {
                title = args.getString("title");
                message = new SpannableString(args.getString("message"));
                items = args.getStringArray("items");
                choiceIndex = args.getInt("choiceIndex");
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(title).setMessage(message).setPositiveButton(getString(R.string.ok_button),
                                                                          new ChoiceOkListener(this)
            ).setNegativeButton(getString(R.string.cancel_button), new ChoiceCancelListener(this));

            return builder.create();
        }
    }

    static String settingsMFileName = "settingsm.wi";
    public boolean dialogShown;
    CellInfoHelper cellDataHelper;
    boolean cellApiEnabled;
    String channelIdSound;
    String channelIdSilent;
    boolean adsVisible;
    String sessionUuid;
    boolean resumedFlag;
    public boolean locationConsent;
    public boolean agreeMlsRequest;
    boolean stopMonitoring;
    public TelephonyInfo telephonyInfo;
    int lastState = 3;
    public boolean isForeground;
    boolean mapChanged;
    long assetVersion;
    int appVersionCode;
    boolean locationPermission;
    String permCoarseLocation = android.Manifest.permission.ACCESS_COARSE_LOCATION;
    String permFineLocation = android.Manifest.permission.ACCESS_FINE_LOCATION;

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        this.getResources();
        if (this.assetVersion > 601L) {
            CellInfoUtils.checkReleaseFile(this.getAssets(), this.getResources());
        }
        this.checkInstallState();
        int itemId = menuItem.getItemId();
        if (itemId == R.id.action_purchase_remove_ads_only) {
            this.launchPurchaseFlow();
            return true;
        }
        if (itemId == R.id.action_full_version) {
            Uri uri = Uri.parse(this.getString(R.string.play_store) + this.getString(R.string.full_package_name));
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            // If no activity can handle the store link, the exception is dropped. The item still
            // counts as handled.
            try {
                this.startActivity(intent);
                return true;
            } catch (Exception exception) {}
            return true;
        }
        if (itemId == R.id.action_system_info) {
            // No new system info task starts while building or after cancellation, so two tasks
            // never run from this menu at once.
            if (this.isBuilding || this.isTaskCancelled) return true;
            this.locationTask = new SystemInfoTask();
            this.locationTask.execute(new Void[0]);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPanelClosed(int n2, Menu menu) {
        super.onPanelClosed(n2, menu);
        this.showDetails = false;
    }

    @Override
    public void onPause() {
        // The ad view is paused before the activity pauses and resumed after it resumes, so it
        // never runs while the activity is paused.
        if (this.adView != null) {
            this.adView.pause();
        }
        super.onPause();
        // isForeground is true only for orientation values 1 and 9, the same rule as in onResume.
        int n2 = this.getScreenOrientation();
        if (n2 == 1 || n2 == 9) {
            this.isForeground = true;
            return;
        }
        this.isForeground = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPreferenceChangeEvent(PreferenceChangeEvent preferenceChangeEvent) {
        // The event value is cast to Boolean. A non-Boolean value throws ClassCastException, and
        // null fails on unboxing. Both keys are checked independently.
        if (preferenceChangeEvent.key.equals(this.getString(R.string.map_save_local_logs_key))) {
            this.locationConsent = (Boolean) preferenceChangeEvent.value;
        }
        if (preferenceChangeEvent.key.equals(this.getString(R.string.map_agree_to_request_mls_key))) {
            this.agreeMlsRequest = (Boolean) preferenceChangeEvent.value;
        }
        // The map tab reads SignalMonitor's copies, also while it is stopped; the privacy file
        // keeps them for the next start.
        SignalMonitor.getInstance().saveLocalLogs = this.locationConsent;
        SignalMonitor.getInstance().agreeToRequestMls = this.agreeMlsRequest;
        this.savePrivacySettings();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Locale.getDefault().getLanguage();
        this.getResources().getConfiguration().locale.getLanguage();
        this.viewPager.getCurrentItem();
        MenuItem menuItem = menu.findItem(R.id.action_purchase_remove_ads_only);
        // The remove-ads item is shown only while the ad banner is visible.
        if (this.adBannerHidden) {
            menuItem.setVisible(false);
        } else {
            menuItem.setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int n2, String[] arrstring, int[] arrn) {
        // The SDK hears of every result first, including request codes this activity does not
        // handle.
        SdkHelper.updateSdkPermissions(this);
        boolean bl2 = false;
        boolean bl3 = false;
        switch (n2) {
            default: {
                super.onRequestPermissionsResult(n2, arrstring, arrn);
                return;
            }
            case 2: {
                if (arrn.length > 0 && arrn[0] == 0) {
                    this.locationPermission = true;
                    this.showToast(R.string.permission_granted_tryagain, 1);
                    return;
                }
                this.locationPermission = false;
                this.showToast(R.string.permission_not_granted, 0);
                return;
            }
            case 3: {
                if (arrn.length > 0 && arrn[0] == 0) {
                    this.hasPhoneStatePermission = true;
                    this.showToast(R.string.permission_granted_tryagain, 1);
                } else {
                    this.hasPhoneStatePermission = false;
                    this.showToast(R.string.readphonestate_perm_req, 0);
                }
                // The subscription listener and the SIM slots are refreshed whether or not phone
                // state was granted.
                this.registerSubscriptionListener();
                this.refreshSimSlots();
                return;
            }
            case 0: {
                // This code expects two results, and both must be granted. A shorter array counts
                // as a denial.
                if (arrn.length > 1) {
                    boolean bl4 = arrn[0] == 0;
                    boolean bl5 = arrn[1] == 0 ? true : bl2;
                    if (bl4 && bl5) {
                        this.hasLocationPermission = true;
                        this.showToast(R.string.permission_granted, 0);
                        this.scanCellInfo();
                        return;
                    }
                    this.hasLocationPermission = false;
                    this.showToast(R.string.permission_not_granted, 0);
                    return;
                }
                this.hasLocationPermission = false;
                this.showToast(R.string.permission_not_granted, 0);
                return;
            }
            case 100: {
                if (arrn.length > 0 && arrn[0] == 0) {
                    this.coarsePermission = true;
                    // isScanAlwaysAvailable exists only from API 18. On older releases
                    // scanAlwaysAvailable keeps its previous value.
                    if (Build.VERSION.SDK_INT >= 18) {
                        this.scanAlwaysAvailable = this.wifiManager.isScanAlwaysAvailable();
                    }
                    this.showToast(R.string.permission_granted, 0);
                    return;
                }
                this.coarsePermission = false;
                this.showToast(R.string.permission_not_granted, 0);
                return;
            }
            // Request code 200 falls through to the combined handling below. Every other known
            // code returns inside its own case.
            case 200: 
        }
        // Combined request: -100 marks a permission that was not part of this request
        HashMap hashMap = new HashMap();
        int n3 = 0;
        while (n3 < arrstring.length) {
            hashMap.put(arrstring[n3], arrn[n3]);
            ++n3;
        }
        int n4 = (Integer) hashMap.get(this.permFineLocation) == null ? -100 : (Integer) hashMap.get(this.permFineLocation);
        int n5 = (Integer) hashMap.get(this.permCoarseLocation) == null ? -100 : (Integer) hashMap.get(this.permCoarseLocation);
        int n6 = (Integer) hashMap.get(this.permReadPhoneState) == null ? -100 : (Integer) hashMap.get(this.permReadPhoneState);
        int n7 = n4 == 0 ? 1 : 0;
        int n8 = n5 == 0 ? 1 : 0;
        int n9 = n6 == 0 ? 1 : 0;
        // Results are 0 for granted and -1 for denied. The location flag changes only when both
        // fine and coarse location were part of this request. For example, a request for phone
        // state alone leaves hasLocationPermission as it was.
        if (n4 != -100 && n5 != -100) {
            Arxikh arxikh = this;
            if (n7 != 0) {
                if (n8 != 0) {
                    bl3 = true;
                }
            }
            arxikh.hasLocationPermission = bl3;
        }
        if (n6 != -100) {
            this.hasPhoneStatePermission = n9 != 0;
        }
        // One combined toast appears when all three are denied. Otherwise the location toast needs
        // both fine and coarse denied, so granting either one suppresses it.
        if (n4 == -1 && n5 == -1 && n6 == -1) {
            this.showToast(R.string.locationreadphonestate_perm_req, 1);
        } else {
            if (n4 == -1) {
                if (n5 == -1) {
                    this.showToast(R.string.location_perm_req, 1);
                }
            }
            if (n6 == -1) {
                this.showToast(R.string.readphonestate_perm_req, 1);
            }
        }
        // These run only when the flag is now true, which can be from an earlier grant, not only
        // from this request.
        if (this.hasPhoneStatePermission) {
            this.registerSubscriptionListener();
            this.refreshSimSlots();
        }
        if (!this.hasLocationPermission) return;
        this.scanCellInfo();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop stopped the background cell poll; it runs again while the app is in front.
        CellInfoManager.getInstance().startWorkers(this, false);
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
        SdkHelper.updateSdkPermissions(this);
        if (this.adView != null) {
            this.adView.resume();
        }
        this.resumedFlag = false;
        int n2 = this.getScreenOrientation();
        if (n2 == 1 || n2 == 9) {
            this.isForeground = true;
        } else {
            this.isForeground = false;
        }
        // While the intro is pending, permissions are not requested, so the prompts do not appear
        // over the intro screen. The flow opens once, also when all is granted, as its result
        // starts the cell scan; its result resumes this screen, which must not open it again.
        if (!this.introPending && !this.isPermissionRequested) {
            this.startPermissionRequest();
        }
        if (!this.restartNeeded) return;
        this.restartNeeded = false;
        // The flag is cleared before showing, so the dialog appears once per request. It cannot be
        // dismissed with back or an outside touch.
        QuitDialog dialogFragment = QuitDialog.newInstance(this.getResources().getString(R.string.restart_req), this.getResources().getString(R.string.restart_app));
        dialogFragment.setCancelable(false);
        dialogFragment.show(this.getSupportFragmentManager(), "dASQ");
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // These keys must match the ones read back when state is restored.
        bundle.putLong("l1", this.assetVersion);
        bundle.putInt("i5", this.appVersionCode);
        bundle.putBoolean("b17", this.cellApiEnabled);
        this.saveGlState(bundle);
        this.saveNetworkState(bundle);
        this.saveMeasurementState(bundle);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String string) {
        boolean bl2;
        int n2;
        switch (string) {
            case "wappekey": {
                // List preferences are stored as strings and parsed here. A non-numeric value
                // throws NumberFormatException. The current value is the default, so a missing key
                // leaves the setting unchanged.
                n2 = Integer.valueOf(sharedPreferences.getString(string, String.valueOf(this.scanPeriod)));
                if (this.scanPeriod != n2) {
                    this.scanPeriod = n2;
                    return;
                }
                return;
            }
            case "motskey": {
                this.mode6 = Integer.valueOf(sharedPreferences.getString(string, String.valueOf(this.mode6)));
                return;
            }
            case "minmtkey": {
                n2 = Integer.valueOf(sharedPreferences.getString(string, String.valueOf(this.minMeasureTime)));
                if (this.minMeasureTime != n2) {
                    this.minMeasureTime = n2;
                    // changedFlags marks which setting changed, here slot 6 and slot 1 for rtvkey.
                    // The array must have at least 7 entries.
                    this.changedFlags[6] = true;
                    return;
                }
                return;
            }
            case "minmdiskey": {
                this.minMdisThreshold = Integer.valueOf(sharedPreferences.getString(string, String.valueOf(this.minMdisThreshold)));
                return;
            }
            case "maxlocakey": {
                this.maxLocationCount = Integer.valueOf(sharedPreferences.getString(string, String.valueOf(this.maxLocationCount)));
                SignalMonitor.getInstance().maxAccuracy = this.maxLocationCount;
                return;
            }
            case "bsrkey": {
                // This value is stored as an int, not a string. Reading it with getString would
                // fail.
                this.bsRefreshRate = sharedPreferences.getInt(string, this.bsRefreshRate);
                SignalMonitor.getInstance().overlaySizeIndex = this.bsRefreshRate;
                return;
            }
            case "bslocationscountkey": {
                this.bsLocationsCount = sharedPreferences.getInt(string, this.bsLocationsCount);
                SignalMonitor.getInstance().overlayCountIndex = this.bsLocationsCount;
                return;
            }
            case "matykey": {
                this.mapRefreshRate = Integer.valueOf(sharedPreferences.getString(string, String.valueOf(this.mapRefreshRate)));
                return;
            }
            case "maretykey": {
                this.mapAutoRetry = sharedPreferences.getBoolean(string, this.mapAutoRetry);
                return;
            }
            case "mabgcolkey": {
                this.mapBackgroundColor = Integer.valueOf(sharedPreferences.getString(string, String.valueOf(this.mapBackgroundColor)));
                return;
            }
            case "mahcbtkey": {
                bl2 = sharedPreferences.getBoolean(string, this.adsHidden);
                if (bl2 != this.adsHidden) {
                    this.adsHidden = bl2;
                    this.mapChanged = true;
                    return;
                }
                return;
            }
            case "msyskey": {
                n2 = Integer.valueOf(sharedPreferences.getString(string, String.valueOf(this.mapSystemMode)));
                if (this.mapSystemMode != n2) {
                    this.mapSystemMode = n2;
                    this.mapChanged = true;
                    return;
                }
                return;
            }
            case "zeroaskey": {
                bl2 = sharedPreferences.getBoolean(string, this.showSignalA);
                if (this.showSignalA != bl2) {
                    this.showSignalA = bl2;
                    return;
                }
                return;
            }
            case "rtshmaxkey": {
                n2 = Integer.valueOf(sharedPreferences.getString(string, String.valueOf(this.displayMode2)));
                if (this.displayMode2 != n2) {
                    this.displayMode2 = n2;
                    return;
                }
                return;
            }
            case "rtvkey": {
                n2 = Integer.valueOf(sharedPreferences.getString(string, String.valueOf(this.rawViews)));
                if (this.rawViews != n2) {
                    this.rawViews = n2;
                    this.changedFlags[1] = true;
                    return;
                }
                return;
            }
            case "notibarkey": {
                bl2 = sharedPreferences.getBoolean(string, this.notificationBar);
                // The background cell poll posts its notification while SignalMonitor's flag is set;
                // switched on, it is posted now from the poll's lists, switched off, it is removed.
                SignalMonitor signalMonitor = SignalMonitor.getInstance();
                signalMonitor.notificationsEnabled = bl2;
                if (bl2) new NotificationHelper().updateNotification(this, signalMonitor.getPrimaryList(this), signalMonitor.getSecondaryList(this));
                else new NotificationHelper().cancelNotification(this, signalMonitor.notificationIdPrimary);
                if (this.notificationBar != bl2) {
                    this.notificationBar = bl2;
                    if (this.notificationBar) {
                        // Turning the bar on rebuilds the notification from the current cell
                        // lists. Turning it off cancels the notification with notifyId.
                        this.updateFromCellLists(this.primaryCells, this.secondaryCells);
                        return;
                    }
                    this.cancelNotification(this.notifyId);
                    return;
                }
                return;
            }
            case "keepalonkey": {
                // This key's value is kept in hideTitle, which is what setKeepScreenOn receives.
                bl2 = sharedPreferences.getBoolean(string, this.hideTitle);
                if (this.hideTitle == bl2) return;
                this.hideTitle = bl2;
                this.setKeepScreenOn(this.hideTitle);
                return;
            }
            case "notorsoundkey": {
                // Notification channels exist only from API 26. On older releases this preference
                // is ignored and notificationSound is never updated.
                if (Build.VERSION.SDK_INT < 26) return;
                bl2 = sharedPreferences.getBoolean(string, this.notificationSound);
                if (this.notificationSound == bl2) return;
                this.notificationSound = bl2;
                // Without an existing builder, only the flag changes. The new channel applies when
                // a builder exists.
                if (this.notificationBuilder == null) return;
                Notification.Builder builder = this.notificationBuilder;
                String string2 = this.notificationSound ? this.channelIdSound : this.channelIdSilent;
                builder.setChannelId(string2);
                return;
            }
            case "softnbkey": {
                this.keepScreenOn = sharedPreferences.getBoolean(string, this.keepScreenOn);
                this.updateWindowFlags();
                this.applyUiVisibility();
                return;
            }
            case "mapexpdbkey": {
                this.mapExpDbLimit = Integer.valueOf(sharedPreferences.getString(string, String.valueOf(this.mapExpDbLimit)));
                SignalMonitor.getInstance().logFormat = this.mapExpDbLimit;
                return;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The intro is launched with request code 203 on a start while the shown_intro preference
        // is false and no intro is pending (its result comes after onStart).
        boolean bl2 = this.preferences.getBoolean(this.getString(R.string.shown_intro), false);
        if (!bl2 && !this.introPending) {
            this.introPending = true;
            this.startActivityForResult(new Intent(this, IntroActivity.class), 203);
        }
        if (this.subscriptionsUnchanged(this.subscriptionManager, this.simCount)) return;
        this.showToast(R.string.restart_req, 1);
        this.showToast(R.string.restart_req, 1);
    }

    @Override
    public void onStop() {
        super.onStop();
        CellInfoManager.getInstance().stopWorkers(this);
    }

    @Override
    public void onWindowFocusChanged(boolean bl2) {
        super.onWindowFocusChanged(bl2);
        // The UI visibility is re-applied each time the window regains focus.
        if (!bl2) return;
        this.applyUiVisibility();
    }

    public String getAndroidId() {
        String string = Settings.Secure.getString(this.getContentResolver(), "android_id");
        // Only this one fixed ID value is replaced by the android_fake_id string resource. Any
        // other value is returned unchanged.
        if (!string.equalsIgnoreCase("9774d56d682e549c")) return string;
        string = this.getString(R.string.android_fake_id);
        return string;
    }

    void startCollecting() {
        // Only one collection task runs at a time, and none starts once cancelled is set.
        if (this.collectRunning) return;
        if (this.cancelled) return;
        this.collectTask = new CellScanTask();
        this.collectTask.execute(new Void[0]);
    }

    String getInstallerPackage() {
        String string = this.getString(R.string.package_name);
        // This is null when the installer is unknown.
        return this.getApplicationContext().getPackageManager().getInstallerPackageName(string);
    }

    public ArrayList<CellRecord> getSimCellInfos() {
        return this.primaryCells;
    }

    public int getSimCellInfoCount() {
        return this.primaryCells.size();
    }

    public String buildSummary() {
        // An empty list shows "-". The second SIM appears only when simCount is above 1. For
        // example, ": 2SIM (A/B), brand, model".
        String string = this.primaryCells.size() != 0 ? this.primaryCells.get(0).label : "-";
        String string2 = this.secondaryCells.size() != 0 ? this.secondaryCells.get(0).label : "-";
        String string3 = String.valueOf(string) + (this.simCount > 1 ? "/" + string2 : "");
        return ": " + this.simCount + "SIM (" + string3 + "), " + CellInfoUtils.getDeviceName();
    }

    public Typeface getDigitalTypeface() {
        // Indexes 0 and any unknown value give digital-7, 1 gives Segment7, 2 gives sans serif and
        // 3 gives serif. Each asset font is loaded again on every call.
        switch (this.fontSizeIndex) {
            default: {
                return Typeface.createFromAsset(this.getAssets(), "fonts/digital-7-mono.ttf");
            }
            case 3: {
                return Typeface.SERIF;
            }
            case 2: {
                return Typeface.SANS_SERIF;
            }
            case 1: {
                return Typeface.createFromAsset(this.getAssets(), "fonts/Segment7Standard.otf");
            }
            case 0: 
        }
        return Typeface.createFromAsset(this.getAssets(), "fonts/digital-7-mono.ttf");
    }

    public Typeface getSegmentTypeface() {
        // Here indexes 0, 1 and unknown values all give Segment7.
        switch (this.fontSizeIndex) {
            default: {
                return Typeface.createFromAsset(this.getAssets(), "fonts/Segment7Standard.otf");
            }
            case 3: {
                return Typeface.SERIF;
            }
            case 2: {
                return Typeface.SANS_SERIF;
            }
            case 1: 
            case 0: 
        }
        return Typeface.createFromAsset(this.getAssets(), "fonts/Segment7Standard.otf");
    }

    public void initAppInfo() {
        // appInfo is resolved once. getApplicationInfo is used only when getAppInfo returns null.
        if (this.appInfo == null) {
            this.appInfo = this.getAppInfo();
            if (this.appInfo == null) {
                this.appInfo = this.getApplicationInfo();
            }
        }
        this.appUid = this.appInfo.uid;
    }

    public void generateSessionUuid() {
        // Each call replaces the session ID with a new random UUID.
        this.sessionUuid = UUID.randomUUID().toString();
    }

    CellSummary cellSummary;
    public Number[] primarySignal;
    public Number[] neighborSignalValues;
    int baseSize;
    int cachedSize;
    public boolean mapStateAgreed;
    public boolean notifyConsent;
    public boolean privacyPrevious;
    boolean adShown;
    public boolean bandsEnabled;
    String errorLog;
    String apkPath;
    int initStep;
    public List<CellInfoReader> cellList = new ArrayList<>();
    int measureCount;
    long apkSizeDelta;
    int fileSizeRounded;
    boolean hasVpn;
    List<ScanResult> scanResults;
    int wifiMaxResults = 20;
    WifiInfo connectionInfo;
    boolean scanEnabled;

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
            Bundle b3 = loadBundleFile(settingsMFileName);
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
        deleteInternalFile(getString(com.melrotia.cellinfolite.R.string.arxikh_bundle_savestate_private_meas));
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
        updateCurrentTab(primaryCells, secondaryCells);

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


    void startPhoneListener(TelephonyManager telephonyManager2, CellInfoReader phoneStateListener, int simIndex) {
        // Subscribes with an event mask of 0.
        ReflectiveTelephony.listenForSubscription(telephonyManager2, getString(com.melrotia.cellinfolite.R.string.listenDs), simIndex, phoneStateListener, 0);
    }

    private boolean listenPhone(TelephonyManager telephonyManager2, CellInfoReader phoneStateListener, int simIndex) {
        // 1297 is 273 plus bit 1024, and that bit is requested only on API 17 and later.
        return android.os.Build.VERSION.SDK_INT >= 17 ?
                ReflectiveTelephony.listenForSubscription(telephonyManager2, getString(com.melrotia.cellinfolite.R.string.listenDs), simIndex, phoneStateListener, 1297)
                : ReflectiveTelephony.listenForSubscription(telephonyManager2, getString(com.melrotia.cellinfolite.R.string.listenDs), simIndex, phoneStateListener, 273);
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
                WifiNetworkInfo row = new WifiNetworkInfo(connectionInfo, connectedScan, wifiEnabled2, hasVpn, simSubscriptionId);
                extraCells.add(row);
                if (scanCount > 0 && connectedIndex >= 0) {
                    scanResults.remove(connectedIndex);
                    scanCount = scanResults.size();
                }
            }

            // The number of scan rows is capped at wifiMaxResults, on top of the connection row.
            z = scanCount > wifiMaxResults ? wifiMaxResults : scanCount;
            for (int a = 0; a < z; a++) {
                WifiNetworkInfo row2 = new WifiNetworkInfo(scanResults.get(a), simSubscriptionId);
                extraCells.add(row2);
            }
        } else {
            // With no scan list at all, only the connection row is shown.
            WifiNetworkInfo row = new WifiNetworkInfo(connectionInfo, null, wifiEnabled2, hasVpn, simSubscriptionId);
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
        if (adView == null) {
            adView = new AdBannerHelper(this);
            adView.bind(findViewById(android.R.id.content));
        }

        adBannerHidden = e;

        updateAdVisibility(e);
    }

    public void checkCoarseLocationPermission() {
        try {
            coarsePermission = ContextCompat.checkSelfPermission(this, permCoarseLocation) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            // If the check throws, the permission counts as granted only below API 23, where
            // permissions are granted at install time.
            coarsePermission = !(sdkVersion >= android.os.Build.VERSION_CODES.M);
        }
    }

    public void checkFineLocationPermission() {
        try {
            locationPermission = ContextCompat.checkSelfPermission(this, permFineLocation) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            locationPermission = !(sdkVersion >= android.os.Build.VERSION_CODES.M);
        }
    }

    public void checkPhoneStatePermission() {
        try {
            hasPhoneStatePermission = ContextCompat.checkSelfPermission(this, permReadPhoneState) == PackageManager.PERMISSION_GRANTED;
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
        s += ReflectiveTelephony.dumpSignalStrength(primaryCell.signalStrength, getString(com.melrotia.cellinfolite.R.string.ss_class), classNotFound, javaLang, exception0, dualSimAvailable);

        // Second-SIM lines are added only when more than one SIM is counted and a second reader
        // exists.
        if (simCount > 1 && secondaryCell != null) {
            s += "\n";
            s += ReflectiveTelephony.dumpSignalStrength(secondaryCell.signalStrength, getString(com.melrotia.cellinfolite.R.string.ss_class), classNotFound, javaLang, exception0, dualSimAvailable);
        }

        s += "\n";
        classNotFound = getString(com.melrotia.cellinfolite.R.string.serv_refl_remove);
        javaLang = getString(com.melrotia.cellinfolite.R.string.javalang);
        exception0 = getString(com.melrotia.cellinfolite.R.string.exception0);

        s += "(SS)\n";
        s += ReflectiveTelephony.dumpServiceState(primaryCell.serviceState, getString(com.melrotia.cellinfolite.R.string.servstate_class), classNotFound, javaLang, exception0, dualSimAvailable);

        if (simCount > 1 && secondaryCell != null) {
            s += "\n";
            s += ReflectiveTelephony.dumpServiceState(secondaryCell.serviceState, getString(com.melrotia.cellinfolite.R.string.servstate_class), classNotFound, javaLang, exception0, dualSimAvailable);
        }

        s += "\n";
        // From here each section resets its error texts; the SM section uses exception1 and does
        // not pass javaLang.
        classNotFound = getString(com.melrotia.cellinfolite.R.string.sm_class) + ".";
        exception0 = getString(com.melrotia.cellinfolite.R.string.exception1);

        s += "(SM)\n";
        s += ReflectiveTelephony.dumpStaticMethods(subscriptionManager, getString(com.melrotia.cellinfolite.R.string.sm_class), classNotFound, exception0, dualSimAvailable);

        s += "\n";
        classNotFound = getString(com.melrotia.cellinfolite.R.string.tm_remove);
        javaLang = getString(com.melrotia.cellinfolite.R.string.javalang);
        exception0 = getString(com.melrotia.cellinfolite.R.string.exception2);

        s += "(TM)\n";
        s += ReflectiveTelephony.dumpTelephonyManager(telephonyManager, getString(com.melrotia.cellinfolite.R.string.tm_class), hasPhoneStatePermission, classNotFound, javaLang, exception0, dualSimAvailable);

        return s;
    }

    // CellSequencer reads CellSnapshots: each CellInfo is wrapped with no subscription id, slot 0
    static List<CellSnapshot> toSnapshots(List<CellInfo> cells) {
        if (cells == null) return null;
        List<CellSnapshot> snapshots = new ArrayList<>();
        for (CellInfo info : cells) snapshots.add(new CellSnapshot(-1, 0, info));
        return snapshots;
    }
  public boolean[] cellFlags;
  String debugLog;
  String simInfoText;
  boolean isLteCdma;
  int binWidth;
  int cellsSeen;
  ArrayList<Boolean> cellFlags2;
  int sameNeighbors2;
  ArrayList<Boolean> cellListNewChange;
  boolean displayedInitState;
  boolean dualCellListS;
  boolean verboseDebug;
  int displayMode3;
  boolean isRscpNeighbor;
  String lastSim1Text;
  String lastSim2Text;
  int boundsMinB;
  int boundsMaxB;
  int binCount;
  int primaryIndex;
  int pendingIndex;

  /**
   * Build Debug info to send for troubleshooting.
   */
  public String buildDebugInfo(
      final List<CellInfo> cells,
      final List<CellInfo> cellsS,
      CellLocation simLocation,
      CellLocation simLocation2,
      List<NeighboringCellInfo> neighboringCells,
      ArrayList<CellRecord> cellList,
      ArrayList<CellRecord> cellListS,
      ArrayList<String> operatorIds,
      CellInfoReader cellInfoReader1,
      CellInfoReader cellInfoReader2,
      List<CellInfoReader> neighbors,
      boolean systemDiagnose) {
    // cells, cellsS, both CellLocations, neighboringCells and the two readers may be null.
    // cellList, cellListS, neighbors, simInfos, telephonyManagers and extraCells are used without
    // null checks, and cellFlags needs two entries when simCount > 1. Besides returning the text,
    // this overwrites simInfoText and dataSimActive, reloads the first SimSlot and recounts the
    // SIMs.
    final Resources r = getResources();

    final int simCount2 = simInfos.size();
    int primarySize = (cells == null ? 0 : cells.size());
    final int secondarySize = (cellsS == null ? 0 : cellsS.size());
    // Record sizes are captured before any text is built and compared again before indexed access
    // below. If cellList or cellListS changes length in between, the report ends early with an
    // "array size changed" note instead of indexing with the old sizes.
    final int primaryRecordSize = cellList.size();
    final int secondaryRecordSize = cellListS.size();

    final boolean isJbMr1 =
        android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;

    // When both API 17 lists are non-empty, primarySize is capped at secondarySize, e.g. 7 and 3
    // give 3. Below it is only used as a "> 0" gate and the printed counts come from cells.size(),
    // so the cap never hides cells from the report.
    if (secondarySize > 0 && primarySize > secondarySize) {
      primarySize = secondarySize;
    }

    try {
      android.app.ActivityManager mActivityManager =
          (android.app.ActivityManager) getApplicationContext()
              .getSystemService(Context.ACTIVITY_SERVICE);
      ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

      cellInfo.setMemoryInfo(CellInfoUtils.getRamInfo(mActivityManager, memoryInfo));
    } catch (Exception x) {
      // memory info is optional
    }

    // Prefixing "" makes msg a String even if describe returns null, which then prints as "null".
    String msg = "" + cellInfo.buildReport(false);
    if (!compactLayout) {
      msg += "Soft keys ON: " + keepScreenOn + "\n";
    }
    msg += "\n==========================\n\n" + getString(R.string.note_on_debuginfo);

    // location diagnostics
    boolean location_enabled = false;
    if (locationManager != null) {
      location_enabled =
          locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
              || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    msg += "\n";
    if (sdkVersion < android.os.Build.VERSION_CODES.M) {
      msg += "\nAndroid API : " + sdkVersion;
    }
    msg += "\nLocation access : " + hasLocationPermission + " / enabled : " + location_enabled;
    msg += "\nPhone State access : " + hasPhoneStatePermission;
    msg += "\nWrite access : " + locationPermission;
    msg += "\nWiFi State access : " + coarsePermission;
    msg += "\nAPI : " + errorLog + " |R " + reflectionEnabled + ", " + systemDiagnose;

    msg += "\n\nAgree to save Map state : " + mapStateAgreed;
    msg += "\nAgree to allow saving Logs : " + locationConsent;
    msg += "\nAgree to connect to DB : " + agreeMlsRequest;
    msg += "\nShow dialog again : " + !notifyConsent;

    // simInfoText is kept on the activity as well as appended to the report.
    simInfoText = getPhoneTypeInfo(telephonyManager, simCount);

    msg += "\n\n" + simInfoText;
    if (simCount2 > 0) {
      // load refreshes the first slot before its call-capability fields are read, so these lines
      // show its current state.
      simInfos.get(0).load(r, telephonyManager);
      msg += "\nVoice call capable : " + simInfos.get(0).voiceCapable;
      msg += "\nVideo call available : " + simInfos.get(0).videoCallAvailable;
      msg += "\nVoLTE available : " + simInfos.get(0).volteAvailable;
      msg += "\nWiFi calling available : " + simInfos.get(0).wifiCallingAvailable;
    }

    msg += "\n\nAirplane Mode : " + AppConstants.isAirplaneModeOn(this);
    // The old dataSimActive is printed first, then recomputed and printed after the dash, e.g.
    // "Network : false-true". The recomputed value decides below whether the detailed SIM1 and
    // SIM2 sections are printed, so keep this order.
    msg += "\nNetwork : " + dataSimActive;
    dataSimActive = shouldRefresh(simLocation, simLocation2, r);
    msg += "-" + dataSimActive;
    msg += " / Type = " + telephonyManager.getNetworkType();
    msg += " (" + AppConstants.networkTypeName(telephonyManager.getNetworkType()) + ")";
    if (systemDiagnose) {
      int[] subIds = ReflectiveTelephony.getNetworkTypes(r, telephonyManager, 2);
      // Only a first entry in 1..19 is appended; 0, negative and larger values are left out.
      if (subIds[0] > 0 && subIds[0] <= 19) {
        msg += " |R " + subIds[0] + " (" + AppConstants.networkTypeName(subIds[0]) + ")";
      }
    }
    final NetworkInfo network = connectivityManager.getActiveNetworkInfo();
    if (network != null) {
      if (network.getType() == ConnectivityManager.TYPE_WIFI) {
        msg += "\nData : WiFi";
      } else if (network.getType() == ConnectivityManager.TYPE_MOBILE) {
        msg += "\nData : Mobile";
      }
    } else {
      msg += "\nData : OFF";
    }

    // avoid array index errors, report only
    if (primaryRecordSize != cellList.size()) {
      return msg + "\n\narray size changed (1)... try system info again";
    }
    if (secondaryRecordSize != cellListS.size()) {
      return msg + "\n\narray size changed (1)... try system info again";
    }

    // simMode
    if (primaryRecordSize != 0 && cellList.get(0).summary.contains("USINGSIGL")) {
      msg += "\n\nReliability : dBm values are quantized (due to manufacturer restriction)";
    }

    // cell location
    msg += "\n\nCell (API 1) : " + !cellApiEnabled;
    // getCellLocation is only called with location permission. A SecurityException prints "SE" and
    // any other failure prints "EX", so the two cases stay apart in the report.
    if (hasLocationPermission) {
      try {
        msg += "\n-- getCellLocation = " + telephonyManager.getCellLocation();
      } catch (SecurityException x) {
        msg += "\n-- getCellLocation = SE";
      } catch (Exception x) {
        msg += "\n-- getCellLocation = EX";
      }
    }
    msg += "\n-- ";
    if (simLocation == null) {
      // When no location was passed in, a fresh getCellLocation is tried first, then the reader's
      // cached cellLocation. An exception from getCellLocation skips the reader fallback. The line
      // still starts with "null;" to show the passed value was missing.
      CellLocation alternativeTry = null;
      try {
        // try getCellLocation() again
        if (hasLocationPermission) {
          alternativeTry = telephonyManager.getCellLocation();
        }
        // check if available from cellInfoReader
        if (alternativeTry == null && cellInfoReader1 != null) {
          if (cellInfoReader1.cellLocation != null) {
            alternativeTry = cellInfoReader1.cellLocation;
          }
        }
      } catch (Exception x) {
        // keep what was found so far
      }
      if (alternativeTry == null) {
        msg += "null; null";
      } else {
        msg +=
            "null; ALT_TRY :: "
                + (alternativeTry instanceof CdmaCellLocation ? "CDMA" : "GSM")
                + " - "
                + alternativeTry.toString();
      }
    } else {
      msg +=
          (simLocation instanceof CdmaCellLocation ? "CDMA" : "GSM")
              + " - "
              + simLocation.toString();
      msg +=
          (cellInfoReader1 != null && cellInfoReader1.cellLocation != null
              ? ", loc: " + cellInfoReader1.cellLocation.toString()
              : ", loc: null");
    }
    if (neighboringCells != null) {
      msg += "\n-- N size: " + neighboringCells.size();
      for (int i = 0; i < neighboringCells.size(); i++) {
        msg +=
            "\n-- #"
                + (i + 1)
                + ": "
                + neighboringCells.get(i).toString()
                + " > "
                + AppConstants.networkTypeName(neighboringCells.get(i).getNetworkType())
                + ", "
                + neighboringCells.get(i).getLac()
                + ", "
                + neighboringCells.get(i).getCid()
                + ", "
                + neighboringCells.get(i).getPsc()
                + ", "
                + neighboringCells.get(i).getRssi();
      }
    } else {
      msg += "\n-- N size: null";
    }
    if (simCount > 1) {
      msg += "\n\nCell2 (API 1)";
      final boolean lastCdma = cdmaActive;
      msg += "\n-- ";
      // For the second SIM only the reader's cached location is tried; no fresh getCellLocation
      // call is made.
      if (simLocation2 == null) {
        CellLocation alternativeTry2 = null;
        // check if available from cellInfoReader
        if (cellInfoReader2 != null) {
          if (cellInfoReader2.cellLocation != null) {
            alternativeTry2 = cellInfoReader2.cellLocation;
          }
        }
        if (alternativeTry2 == null) {
          msg += "null; null";
        } else {
          msg +=
              "null; ALT_TRY :: "
                  + (alternativeTry2 instanceof CdmaCellLocation ? "CDMA" : "GSM")
                  + " - "
                  + alternativeTry2.toString();
        }
      } else {
        msg +=
            (simLocation2 instanceof CdmaCellLocation ? "CDMA" : "GSM")
                + " - "
                + simLocation2.toString();
        msg +=
            (cellInfoReader2 != null && cellInfoReader2.cellLocation != null
                ? ", loc: " + cellInfoReader2.cellLocation.toString()
                : ", loc: null");
      }
    }

    CellLocation simLoc1 = null;
    CellLocation simLoc2 = null;
    if (adHelper != null) {
      // the MTK call is expected to throw; the Gemini reflection calls are the fallback
      boolean geminiFailed = false;
      try {
        adHelper.getCellLocation(0);
      } catch (Exception x) {
        geminiFailed = true;
      }
      if (!geminiFailed) {
      }
      List<NeighboringCellInfo> neighbors1 = null;
      List<NeighboringCellInfo> neighbors2 = null;
      boolean hasSimLoc1 = false;
      boolean hasSimLoc2 = false;
      boolean hasNeighbors1 = false;
      boolean hasNeighbors2 = false;
      if (systemDiagnose) {
        // Gemini location checks; the first failing call skips the following ones
        try {
          simLoc1 =
              ReflectiveTelephony.getCellLocation(
                  telephonyManager, getString(R.string.getCellLocationGemini), 0);
          hasSimLoc1 = true; // CELLLOC
          if (simCount > 1) {
            simLoc2 =
                ReflectiveTelephony.getCellLocation(
                    telephonyManager, getString(R.string.getCellLocationGemini), 1);
            hasSimLoc2 = true; // CELLLOC
          }
          neighbors1 =
              ReflectiveTelephony.getNeighboringCells(
                  telephonyManager, getString(R.string.getNeighboringCellInfoGemini), 0);
          hasNeighbors1 = true; // NEIGHBORINFO
          if (simCount > 1) {
            neighbors2 =
                ReflectiveTelephony.getNeighboringCells(
                    telephonyManager, getString(R.string.getNeighboringCellInfoGemini), 1);
            hasNeighbors2 = true; // NEIGHBORINFO
          }
        } catch (Exception x) {
          // do nothing
        }
      }
      if (simLoc1 != null) {
        msg += "\n-- Cell1(" + hasSimLoc1 + "): " + simLoc1.toString();
      } else {
        msg += "\n-- Cell1: null";
      }
      if (neighbors1 != null) {
        msg += "\n-- N1(" + hasNeighbors1 + ") size: " + neighbors1.size();
        for (int i = 0; i < neighbors1.size(); i++) {
          msg +=
              "\n-- #"
                  + (i + 1)
                  + ": "
                  + neighbors1.get(i).toString()
                  + " > "
                  + AppConstants.networkTypeName(neighbors1.get(i).getNetworkType())
                  + ", "
                  + neighbors1.get(i).getLac()
                  + ", "
                  + neighbors1.get(i).getCid()
                  + ", "
                  + neighbors1.get(i).getPsc()
                  + ", "
                  + neighbors1.get(i).getRssi();
        }
      } else {
        msg += "\n // N1 size: null";
      }
      if (simCount > 1) {
        if (simLoc2 != null) {
          msg += "\n-- Cell2(" + hasSimLoc2 + "): " + simLoc2.toString();
        } else {
          msg += "\n-- Cell2: null";
        }
        if (neighbors2 != null) {
          msg += "\n-- N2(" + hasNeighbors2 + ") size: " + neighbors2.size();
          for (int i = 0; i < neighbors2.size(); i++) {
            msg +=
                "\n-- #"
                    + (i + 1)
                    + ": "
                    + neighbors2.get(i).toString()
                    + " > "
                    + AppConstants.networkTypeName(neighbors2.get(i).getNetworkType())
                    + ", "
                    + neighbors2.get(i).getLac()
                    + ", "
                    + neighbors2.get(i).getCid()
                    + ", "
                    + neighbors2.get(i).getPsc()
                    + ", "
                    + neighbors2.get(i).getRssi();
          }
        } else {
          msg += "\n // N2 size: null";
        }
      }
    }
    msg += "\n";

    msg += "\nCell (API 17) : " + (cells == null ? "null" : cells.size());
    msg += " :: " + (cellsS == null ? "null" : secondarySize);
    // needsRebuild is evaluated for both 1 and 2 only to print its results here.
    if (primarySize > 0) {
      msg +=
          "\nNeighbor dBm: "
              + (simMode2 == 1 ? "RSSI" : "RSCP")
              + " (is RSCP: "
              + isRscpNeighbor
              + ":"
              + needsRebuild(cellList, cellListS, 1)
              + "-"
              + needsRebuild(cellList, cellListS, 2)
              + ")";

      // cellFlags2 and cellListNewChange may be null or hold fewer than two entries. Any failure
      // prints "--" instead of aborting the report.
      try {
        msg +=
            "\nCellList old change: "
                + cellFlags2.get(0).booleanValue()
                + ", "
                + cellFlags2.get(1).booleanValue();
      } catch (Exception x) {
        msg += "\nCellList old change: --";
      }
      try {
        msg +=
            "\nCellList new change: "
                + String.valueOf(cellListNewChange.get(0))
                + ", "
                + String.valueOf(cellListNewChange.get(1));
      } catch (Exception x) {
        msg += "\nCellList new change: --";
      }
    }

    msg += "\n";
    msg += "\n-------------- API17 cell list ( ";
    msg += (cells == null ? "null" : cells.size()) + " :: ";
    msg += (cellsS == null ? "null" : secondarySize) + " )";
    msg += " --------------\n";
    /*
     * Print the raw cell list so we can investigate specific report scanning by
     * devices
     */
    final CellSequencer simInfo = new CellSequencer(toSnapshots(cells), simInfos.size(), bandsEnabled, 1);

    // CellInfo lists are only decoded on API 17 and later. A cell is decoded against the
    // orderedIndex entry at the same index only when both lists have equal length. Otherwise idx
    // could point at a different cell or past the end, so decode gets null.
    if (isJbMr1 && primarySize > 0) {
      final boolean sameSize = cells.size() == simInfo.orderedIndex.size();
      String cellsStats = "\n";
      int idx = 0;
      for (CellInfo info : cells) {
        final CellSnapshot2 decoder = new CellSnapshot2(new CellSnapshot(-1, 0, info), 0);
        if (sameSize) {
          // compare using info from simInfo
          cellsStats += "- " + decoder.format(String.valueOf(simInfo.orderedIndex.get(idx))) + "\n";
        } else {
          cellsStats += "- " + decoder.format(null) + "\n";
        }
        idx++;
      }

      // registered cells, each followed by the first unregistered one after it
      String sCellString;
      // For a list R, U, U, R, U this prints R, U, R, U, with a blank line before each registered
      // cell. The header "S>" or "O>" shows whether the secondary or the primary list was walked.
      if (secondarySize > 0) {
        sCellString = "\nS>\n";
        boolean prevReg = false;
        for (CellInfo cellInfoS : cellsS) {
          if (cellInfoS.isRegistered()) {
            sCellString += "\n>" + cellInfoS.toString() + "\n";
            prevReg = true;
          } else if (prevReg) {
            sCellString += ">" + cellInfoS.toString() + "\n";
            prevReg = false;
          }
        }
      } else {
        sCellString = "\nO>\n";
        boolean prevReg = false;
        for (CellInfo info : cells) {
          if (info.isRegistered()) {
            sCellString += "\n>" + info.toString() + "\n";
            prevReg = true;
          } else if (prevReg) {
            sCellString += ">" + info.toString() + "\n";
            prevReg = false;
          }
        }
      }
      msg += cellsStats + sCellString;
    } else {
      msg += "\n";
    }

    // The secondary list block is only printed when dualCellListS is set and both lists are
    // non-empty.
    if (dualCellListS && primarySize > 0 && secondarySize > 0) {
      // (this is the secondary cell list)
      final CellSequencer simInfo2 = new CellSequencer(toSnapshots(cellsS), simInfos.size(), bandsEnabled, 1);

      msg += "\n-------------- API17 cell list S ( ";
      msg += (cells.size() + " :: ");
      msg += secondarySize + " )";
      msg += " --------------\n";

      if (isJbMr1 && primarySize > 0) {
        final boolean sameSize = cellsS.size() == simInfo2.orderedIndex.size();
        String sCellStats = "\n";
        int idx = 0;
        for (CellInfo info : cellsS) {
          final CellSnapshot2 decoder = new CellSnapshot2(new CellSnapshot(-1, 0, info), 0);
          if (sameSize) {
            // compare using info from simInfo2
            sCellStats += "- " + decoder.format(String.valueOf(simInfo2.orderedIndex.get(idx))) + "\n";
          } else {
            sCellStats += "- " + decoder.format(null) + "\n";
          }
          idx++;
        }

        String sCellString;
        if (secondarySize > 0) {
          sCellString = "\n";
          boolean prevReg = false;
          for (CellInfo cellInfoS : cellsS) {
            if (cellInfoS.isRegistered()) {
              sCellString += "\n>" + cellInfoS.toString() + "\n";
              prevReg = true;
            } else if (prevReg) {
              sCellString += ">" + cellInfoS.toString() + "\n";
              prevReg = false;
            }
          }
        } else {
          sCellString = "\n> --\n";
        }
        msg += sCellStats + sCellString;
      } else {
        msg += "\n";
      }
    }

    // Per-subscription cell lists are read on API 24 and later, and only with location permission;
    // without it the count shows 0. List 1 prints every registered cell plus the first 10 entries,
    // list 2 every registered cell plus the first 3. cellListIds needs a second entry when there
    // are two managers.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
      String cellText;
      List<CellInfo> cellInfos;
      int cellCount;
      if (telephonyManagers.size() > 0) {
        cellInfos = (hasLocationPermission ? AppConstants.getAllCellInfo(telephonyManagers.get(0)) : null);
        cellCount = (cellInfos == null ? 0 : cellInfos.size());
        msg += "\n-------------- new cell list 1 [" + cellListIds[0] + "] (" + cellCount + ") --------------\n";
        cellText = "";
        int i = 0;
        if (cellCount > 0) {
          for (CellInfo c : cellInfos) {
            if (c.isRegistered() || i < 10) {
              cellText += c.toString() + "\n";
            }
            i++;
          }
        }
        msg += cellText;
      }
      if (telephonyManagers.size() > 1) {
        cellInfos = (hasLocationPermission ? AppConstants.getAllCellInfo(telephonyManagers.get(1)) : null);
        cellCount = (cellInfos == null ? 0 : cellInfos.size());
        msg += "\n-------------- new cell list 2 [" + cellListIds[1] + "] (" + cellCount + ") --------------\n";
        cellText = "";
        int i = 0;
        if (cellCount > 0) {
          for (CellInfo c : cellInfos) {
            if (c.isRegistered() || i < 3) {
              cellText += c.toString() + "\n";
            }
            i++;
          }
        }
        msg += cellText;
      }
    }

    // An exception inside this block appends the fallback lines after the text already added;
    // nothing appended before the failure is removed.
    try {
      // The detailed SIM1 block needs at least one record and the dataSimActive value recomputed
      // above. Otherwise only the SIM state and the counters are printed.
      if (primaryRecordSize > 0 && dataSimActive) {
        msg += "\n--------------1---------------";

        msg += "\nnoNetwork = " + cellList.get(0).noNetwork;
        if (simCount2 > 0) {
          msg += "\nOperator : " + simInfos.get(0).operatorName;
          msg += " (api: " + telephonyManager.getNetworkOperatorName() + ")";
        } else {
          msg += "\nOperator : " + "(api: " + telephonyManager.getNetworkOperatorName() + ")";
        }
        if (operatorIds != null && operatorIds.size() > 0) {
          msg += "\noperatorID : " + operatorIds.get(0) + " / " + cellList.get(0).operatorId;
        } else {
          msg += "\noperatorID : " + cellList.get(0).operatorId;
        }

        if (simCount2 > 0) {
          msg += "\nSIM1 ok : " + simInfos.get(0).simOk;
          msg += "\nSIM1 state : " + simInfos.get(0).simState
              + " (" + simInfos.get(0).simStateLabel + ")";
          msg += "\nSIM1 service state : " + simInfos.get(0).serviceState
              + " (" + CellInfoUtils.getServiceStateName(simInfos.get(0).serviceState) + ")";
        } else {
          msg += "\nSIM1 ok : false";
          msg += "\nSIM1 state : no Phone Info!";
          msg += "\nSIM1 service state : no Phone Info!";
        }
        if (cells == null) {
          msg += "\n\ncellInfoList = null";
        } else {
          msg += "\n\ncellInfoList : " + primaryRecordSize + " / " + cells.size();
        }
        if (cellsS == null) {
          msg += "\ncellInfoListS = null";
        } else {
          msg += "\ncellInfoListS : " + primaryRecordSize + " / " + cellsS.size();
        }

        msg += "\n\nnNeighbors : " + elapsedTime;
        msg += "\nnNeighbors same : " + matchTotal;
        // The neighbor data count is shown only while SIM 1 is displayed and its first cellFlags
        // entry is set.
        if (displayMode == 1 && cellFlags[0]) {
          msg += "\nnNeighbors data : " + cellsSeen;
        } else {
          msg += "\nnNeighbors data : -";
        }

        msg += "\nisCDMA : " + isCdma;
        msg += "\nisLTECDMA : " + isLteCdma;

        if (primaryRecordSize != 0) {
          msg += "\n\nS ("
              + cellList.get(0).cellType + ": "
              + cellList.get(0).cellName + ": "
              + primaryIndex
              + ") - " + cellList.get(0).summary;
          if (cellList.get(0).signalLevel == -1) {
            msg += "\n\n SIGLm1";
          }
          if (verboseDebug) {
            msg += "\n";
            msg += "\nS detail: " + cellList.get(0).toString();
          }
        }
        // At most five records are listed: the serving cell at index 0 above and neighbors #1 to
        // #4 here. With 8 records, #1 to #4 are printed and "[.......]" stands for the other
        // three.
        final int shownRecords = Math.min(primaryRecordSize, 5);
        for (int i = 1; i < shownRecords; i++) {
          msg += "\n\nN ("
              + cellList.get(i).cellType + ": "
              + cellList.get(i).cellName + ": "
              + "#" + i
              + ") - " + cellList.get(i).summary;
          if (cellList.get(i).signalLevel == -1) {
            msg += "\n\n SIGLm1";
          }
          if (verboseDebug) {
            msg += "\n";
            msg += "\nN ("
                + cellList.get(i).cellType + ": "
                + cellList.get(i).cellName + ": "
                + "#" + i
                + ") - " + cellList.get(i).toString();
          }
        }
        if (primaryRecordSize > shownRecords) {
          msg += "\n\n [.......]";
        }
      } else {
        msg += "\n--------------1---------------";

        if (simCount2 > 0) {
          msg += "\nSIM1 ok : " + simInfos.get(0).simOk;
          msg += "\nSIM1 state : " + simInfos.get(0).simState
              + " (" + simInfos.get(0).simStateLabel + ")";
          msg += "\nSIM1 service state : " + simInfos.get(0).serviceState
              + " (" + CellInfoUtils.getServiceStateName(simInfos.get(0).serviceState) + ")";
        } else {
          msg += "\nSIM1 ok : false";
          msg += "\nSIM1 state : no Phone Info!";
          msg += "\nSIM1 service state : no Phone Info!";
        }
        if (cells == null) {
          msg += "\n\ncellInfoList = null";
        } else {
          msg += "\n\ncellInfoList : " + primaryRecordSize + " / " + cells.size();
        }
        if (cellsS == null) {
          msg += "\ncellInfoListS = null";
        } else {
          msg += "\ncellInfoListS : " + primaryRecordSize + " / " + cellsS.size();
        }

        msg += "\n\nnNeighbors : " + elapsedTime;
        msg += "\nnNeighbors same : " + matchTotal;
        if (displayMode == 1) {
          msg += "\nnNeighbors data : " + cellsSeen;
        } else {
          msg += "\nnNeighbors data : -";
        }

        msg += "\nisCDMA : " + isCdma;
        msg += "\nisLTECDMA : " + isLteCdma;
      }
    } catch (Exception x) {
      msg += "\n--------------1---------------";
      msg += "\ncellInfoList = null";
    }

    msg += "\n";
    try {
      if (secondaryRecordSize > 0 && dataSimActive) {
        msg += "\n--------------2---------------";

        msg += "\nnoNetwork = " + cellListS.get(0).noNetwork;
        if (simCount2 > 1) {
          msg += "\nOperator : " + simInfos.get(1).operatorName;
        } else {
          msg += "\nOperator : " + "--";
        }
        if (operatorIds != null && operatorIds.size() > 1) {
          msg += "\noperatorID : " + operatorIds.get(1) + " / " + cellListS.get(0).operatorId;
        } else {
          msg += "\noperatorID : " + cellListS.get(0).operatorId;
        }

        if (simCount2 > 1) {
          msg += "\nSIM2 ok : " + simInfos.get(1).simOk;
          msg += "\nSIM2 state : " + simInfos.get(1).simState
              + " (" + simInfos.get(1).simStateLabel + ")";
          msg += "\nSIM2 service state : " + simInfos.get(1).serviceState
              + " (" + CellInfoUtils.getServiceStateName(simInfos.get(1).serviceState) + ")";
        } else {
          msg += "\nSIM2 ok : false";
          msg += "\nSIM2 state : no Phone Info!";
          msg += "\nSIM2 service state : no Phone Info!";
        }
        if (cells == null) {
          msg += "\n\ncellInfoList = null";
        } else {
          // When cells is as long as the SIM1 record list, the SIM2 count prints as 0; otherwise
          // it prints secondaryRecordSize.
          if (cells.size() == primaryRecordSize) {
            msg += "\n\ncellInfoList : " + 0 + " / " + cells.size();
          } else {
            msg += "\n\ncellInfoList : " + secondaryRecordSize + " / " + cells.size();
          }
        }
        msg += "\n\nnNeighbors2 : " + secondaryCount;
        msg += "\nnNeighbors same2 : " + sameNeighbors2;
        if (displayMode == 2 && simCount > 1 && cellFlags[1]) {
          msg += "\nnNeighbors data2 : " + lastCellCount;
        } else {
          msg += "\nnNeighbors data2 : -";
        }
        msg += "\nisCDMA2 : " + sim2Active;
        msg += "\nisLTECDMA : " + isLteCdma;

        if (secondaryRecordSize != 0) {
          // S index should be 0
          msg += "\n\nS ("
              + cellListS.get(0).cellType + ": "
              + cellListS.get(0).cellName + ": "
              + pendingIndex
              + ") - " + cellListS.get(0).summary;
          if (cellListS.get(0).signalLevel == -1) {
            msg += "\n\n SIGLm1";
          }
          if (verboseDebug) {
            msg += "\n";
            msg += "\nS detail: " + cellListS.get(0).toString();
          }
        }
        // Same five-record limit as for SIM1.
        final int shownRecords = Math.min(secondaryRecordSize, 5);
        for (int i = 1; i < shownRecords; i++) {
          msg += "\n\nN ("
              + cellListS.get(i).cellType + ": "
              + cellListS.get(i).cellName + ": "
              + "#" + i
              + ") - " + cellListS.get(i).summary;
          if (cellListS.get(i).signalLevel == -1) {
            msg += "\n\n SIGLm1";
          }

          if (verboseDebug) {
            msg += "\n";
            msg += "\nN ("
                + cellListS.get(i).cellType + ": "
                + cellListS.get(i).cellName + ": "
                + "#" + i
                + ") - " + cellListS.get(i).toString();
          }
        }
        if (secondaryRecordSize > shownRecords) {
          msg += "\n\n [.......]";
        }
      } else {
        msg += "\n--------------2---------------";
        if (simCount2 > 1) {
          // "dual ok" is shown when more than one SIM is counted but SIM2 has no records;
          // otherwise "dual check".
          msg += "\nSIM2 ok : " + simInfos.get(1).simOk
              + " ( " + (simCount > 1 && secondaryRecordSize == 0 ? "dual ok" : "dual check") + " )";
          msg += "\nSIM2 state : " + simInfos.get(1).simState
              + " (" + simInfos.get(1).simStateLabel + ")";
          msg += "\nSIM2 service state : " + simInfos.get(1).serviceState
              + " (" + CellInfoUtils.getServiceStateName(simInfos.get(1).serviceState) + ")";
        } else if (simCount > 1) {
          msg += "\nSIM2 ok : false";
          msg += "\nSIM2 state : no Phone Info!";
          msg += "\nSIM2 service state : no Phone Info!";
        }
        if (cells == null) {
          msg += "\n\ncellInfoList = null";
        } else {
          if (cells.size() == primaryRecordSize) {
            msg += "\n\ncellInfoList : " + 0 + " / " + cells.size();
          } else {
            msg += "\n\ncellInfoList : " + secondaryRecordSize + " / " + cells.size();
          }
        }
        msg += "\n\nnNeighbors2 : " + secondaryCount;
        msg += "\nnNeighbors same2 : " + sameNeighbors2;
        if (displayMode == 2 && simCount > 1 && cellFlags[1]) {
          msg += "\nnNeighbors data2 : " + lastCellCount;
        } else {
          msg += "\nnNeighbors data2 : -";
        }
        msg += "\nisCDMA2 : " + sim2Active;
        msg += "\nisLTECDMA : " + isLteCdma;
      }
    } catch (Exception x) {
      msg += "\n--------------2---------------";
      msg += "\ncellInfoList2 = null";
    }

    if (verboseDebug) {
      // debug purposes only
      msg += "\n";
      msg += "\n--------------pl(s)---------------\n";
      if (cellInfoReader1 != null) {
        msg += "\nsim1:  " + cellInfoReader1.toString();
      }
      // neighbors itself must not be null; its first two entries may be.
      if (neighbors.size() > 0 && neighbors.get(0) != null) {
        msg += "\n\nsim1N: " + neighbors.get(0).toString();
      }
      if (simCount > 1 && cellInfoReader2 != null) {
        msg += "\n\nsim2:  " + cellInfoReader2.toString();
      }
      if (simCount > 1 && neighbors.size() > 1 && neighbors.get(1) != null) {
        msg += "\n\nsim2N: " + neighbors.get(1).toString();
      }
    }

    msg += "\n";
    msg += "\n--------------- sim(s) ----------------\n";
    msg += "\n" + cellInfo.deviceModel + ", "
        + Locale.getDefault().getLanguage() + "/" + carrierName + ", ";
    msg += "API " + sdkVersion;
    msg += ", tmMTK: " + (adHelper == null ? "null" : "ok-" + isPhoneListenerSupported(adHelper));
    msg += "\nCell (API 17) : " + (cells == null ? "null" : cells.size());
    msg += " :: " + (cellsS == null ? "null" : cellsS.size());
    msg += ", SIs : " + (subscriptionInfos == null ? "null" : subscriptionInfos.size());
    // For two SIMs the three id arrays are printed back to back without separators, e.g. ids 3 and
    // 4 print as "34". Each array must then hold two entries.
    int[] realSubIds = fetchSubscriptionIds(r, subscriptionManager, simCount);
    int[] stateSlot = mapSimSlots(r, realSubIds);
    int[] bothSlot = reorderSlots(realSubIds, stateSlot, simCount);
    if (simCount == 2) {
      msg +=
          " ("
              + realSubIds[0]
              + realSubIds[1]
              + ", "
              + stateSlot[0]
              + stateSlot[1]
              + ", "
              + bothSlot[0]
              + bothSlot[1]
              + ")";
    } else {
      msg += " (" + realSubIds[0] + "," + stateSlot[0] + "," + bothSlot[0] + ")";
    }
    // getSubscriptionId needs API 22. For two SIMs the ids are joined without a separator, as
    // above.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
      if (subscriptionInfos != null && subscriptionInfos.size() > 0) {
        if (simCount == 2 && subscriptionInfos.size() > 1) {
          msg +=
              ", ("
                  + subscriptionInfos.get(0).getSubscriptionId()
                  + subscriptionInfos.get(1).getSubscriptionId()
                  + ")";
        } else {
          msg += ", (" + subscriptionInfos.get(0).getSubscriptionId() + ")";
        }
      } else {
        msg += ", ()";
      }
    }
    msg += "\nOperator IDs: ";
    if (operatorIds != null) {
      for (int i = 0; i < operatorIds.size(); i++) {
        msg += operatorIds.get(i) + ", ";
      }
    } else {
      msg += "null";
    }
    msg += "\n";

    // simple stats
    msg += "\nA: " + debugLog + " >> SIM: " + cellFlags[0];
    msg += simCount > 1 ? "/" + cellFlags[1] : "";

    // recount the SIMs, e.g. for empty operator ids
    getNrSimCount(r, telephonyManager, adHelper, true);

    msg += "\nB: " + debugLog + " >> SIM: " + cellFlags[0];
    msg += simCount > 1 ? "/" + cellFlags[1] : "";

    // System diagnose
    if (systemDiagnose) {
      msg += "\nisMultiSimEnabled = " + TelephonyInfo.isMultiSimEnabledFallback(r, telephonyManager, false);
      msg += " (function: " + SimSlot.getSimFunction(r, telephonyManager) + ")";
    } else {
      // getActiveSubscriptionInfoCount exists from API 22; older releases print "--".
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
        msg += "\nisMultiSimEnabled = " + (subscriptionManager.getActiveSubscriptionInfoCount() > 1);
      } else {
        msg += "\nisMultiSimEnabled = --";
      }
    }

    if (cells != null) {
      msg += "\nnumServingCells(List) = " + displayMode3 + " ("
          + CellRecord.countCells(cellList, false) + " + "
          + CellRecord.countCells(cellListS, false) + ")";
    }
    msg += "\n";
    if (simCount > 1) {
      msg += "\nDual SIM Android: " + hasCellChanged(simLocation, cellList, cellListS);
    } else {
      msg += "\nSingle SIM Android: Yes";
    }
    if (hasCellChanged(simLocation, cellList, cellListS)) {
      msg += "\nUse Dual SIM Mode: " + dualSimEnabled;
    }

    msg += "\n--show SIM: #" + displayMode;
    msg += "\nUse WiFi Mode: " + (wifiEnabled);

    msg += "\n";
    msg += "\nSIM(tm): " + telephonyManager.getNetworkOperatorName() + ", "
        + telephonyManager.getNetworkOperator() + ", networkType: "
        + telephonyManager.getNetworkType() + " (" + AppConstants.networkTypeName(telephonyManager.getNetworkType())
        + ")";
    int[] simStates = TelephonyInfo.getSimStates(r, telephonyManager, simCount);
    String stateString = simCount == 1 ? AppConstants.getSimStateName(simStates[0], r)
        : AppConstants.getSimStateName(simStates[0], r) + "-" + AppConstants.getSimStateName(simStates[1], r);
    msg += "\nSIM state : " + telephonyManager.getSimState()
        + " (" + AppConstants.getSimStateName(telephonyManager.getSimState(), r) + ") -- " + stateString;
    msg += "\nSIM roaming : " + telephonyManager.isNetworkRoaming();
    // getDataState may throw. The fallback still prints a code and its name through getDataStateName,
    // so the line keeps the same layout.
    try {
      msg += "\nSIM data state : "
          + telephonyManager.getDataState() + " (" + CellInfoUtils.getDataStateName(telephonyManager.getDataState()) + ")";
    } catch (Exception xEx) {
      msg += "\nSIM data state : " + -1001 + " (" + (CellInfoUtils.getDataStateName(-1001)) + ")";
    }
    msg += "\nNotification (" + (notificationBar ? "ON" : "OFF") + "): " + lastSim1Text;
    if (simCount > 1) {
      msg += " -- " + lastSim2Text;
    }
    msg += "\n";

    // From here on records are read by index, so a changed list length ends the report with note
    // (2).
    if (primaryRecordSize == cellList.size() && secondaryRecordSize == cellListS.size()) {
      if (simCount2 > 0) {
        msg += "\nSIM1 state : " + simInfos.get(0).simState
            + " (" + simInfos.get(0).simStateLabel + ")";
        msg += "\nSIM1 service state : " + simInfos.get(0).serviceState
            + " (" + CellInfoUtils.getServiceStateName(simInfos.get(0).serviceState) + ")"
            + " | (R) : " + SimSlot.describeSlot(r, telephonyManager, cellInfoReader1, simCount, 0);
        msg += "\nSIM1 roaming : " + simInfos.get(0).roaming;
        msg += "\nSIM1 active : " + cellFlags[0];
      }

      if (cellInfoReader1 != null) {
        msg += "\nSIM1 (" + cellInfoReader1.subId + ", " + cellInfoReader1.slotIndex + "): " + cellInfoReader1.description;
        if (cellInfoReader1.description == null) {
          msg += ", " + cellInfoReader1.toString();
        }
      } else {
        // Without a reader, 0 is printed as the subscription id next to the first cellListIds
        // entry.
        msg += "\nSIM1 (0, " + cellListIds[0] + "): " + "null";
      }

      if (primaryRecordSize != 0) {
        msg += "\nSIM1 VU"
            + ": SIGL = " + cellList.get(0).signalLevel
            + ", ASU = " + cellList.get(0).asu
            + ", dBm = " + cellList.get(0).dbm
            + ", MCC = " + cellList.get(0).mcc
            + ", MNC = " + cellList.get(0).mnc
            + ", area = " + cellList.get(0).area
            + ", cellid = " + cellList.get(0).cellId
            + ", unit = " + cellList.get(0).unit
            + (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N
            ? " (xARFCN/Band = " + cellList.get(0).arfcn + "/" + cellList.get(0).band + ")" : "");
      } else {
        msg += "\nSIM1 VU: null";
      }
      if (simLocation != null) {
        msg += "\nCellLocation1: " + simLocation.toString();
      } else {
        msg += "\nCellLocation1: null";
      }
      if (cellInfoReader1 != null) {
        if (cellInfoReader1.isGsm) {
          msg += "\nGsmCellLocation1(p): (" + cellInfoReader1.mcc + "/" + cellInfoReader1.mnc + ") " + cellInfoReader1.gsmLac
              + ", " + cellInfoReader1.gsmCid + ", " + cellInfoReader1.gsmPsc
              + " -- " + (cellInfoReader1.gsmLocation != null ? cellInfoReader1.gsmLocation.toString() : "gc null");
        } else {
          msg += "\nCdmaCellLocation1(p): (" + cellInfoReader1.mcc + "/" + cellInfoReader1.mnc + ") " + cellInfoReader1.cdmaBid
              + ", " + cellInfoReader1.cdmaNid + ", " + cellInfoReader1.cdmaSid
              + " (" + cellInfoReader1.cdmaLat + ", " + cellInfoReader1.cdmaLon + ")"
              + " -- " + (cellInfoReader1.cdmaLocation == null ? "cc null" : cellInfoReader1.cdmaLocation.toString());
        }
      } else {
        msg += "\nxxxCellLocation1(p): null";
      }

      // to check possible issues with SE or EX being thrown
      msg += "\nCellLocation1(N): ";
      // This queries the first per-subscription manager, not the default telephonyManager. As
      // above, "SE" and "EX" separate a permission failure from other errors.
      if (telephonyManagers.size() > 0) {
        if (hasLocationPermission) {
          try {
            msg +=
                (telephonyManagers.get(0).getCellLocation() == null
                    ? "null location"
                    : telephonyManagers.get(0).getCellLocation().toString())
                    + " / NW: "
                    + AppConstants.networkTypeName(telephonyManagers.get(0).getNetworkType());
          } catch (SecurityException x) {
            msg += "SE";
          } catch (Exception x) {
            msg += "EX";
          }
        } else {
          msg += "NO LOCATION PERMISSION / NW: "
              + AppConstants.networkTypeName(telephonyManagers.get(0).getNetworkType());
        }
      } else {
        msg += "0";
      }

      if (adHelper != null) {
        if (simLoc1 != null) {
          msg += "\nxxxCellLocation1(MTK): " + adHelper.getCellLocation(0);
        } else {
        msg += "\nxxxCellLocation1(MTK): null";
        }
      }
      // cell records
      if (primaryRecordSize > 0) {
        msg += "\n"
            + "SIM1(r): "
            + cellList.get(0).regName
            + ", "
            + cellList.get(0).operatorId
            + " (MCC/MNC: "
            + cellList.get(0).mcc
            + "/"
            + cellList.get(0).mnc
            + ")"
            + ", NW: "
            + cellList.get(0).networkType
            + " (" + AppConstants.networkTypeName(cellList.get(0).networkType) + ")"
            + (cellInfoReader1 != null ?
            " /p" + cellInfoReader1.networkTypeId : "--")
            + ", sigstr: "
            + cellList.get(0).signalStrength;
      } else {
        msg += "\nSIM1(r): empty list";
      }
      // phone
      if (cellInfoReader1 != null) {
        msg += "\nSIM1(p): "
            + cellInfoReader1.plmnName
            + " ["
            + (cellInfoReader1.serviceState != null ? cellInfoReader1.serviceState.getOperatorAlphaShort() : "null")
            + "]"
            + ", "
            + cellInfoReader1.plmnNumeric
            + " (MCC/MNC: "
            + cellInfoReader1.mcc
            + "/"
            + cellInfoReader1.mnc
            + "), NW: "
            + cellInfoReader1.networkTypeId
            + " (" + AppConstants.networkTypeName(cellInfoReader1.networkTypeId) + ")"
            + ", Voice: "
            + cellInfoReader1.voiceTypeId
            + " (" + AppConstants.networkTypeName(cellInfoReader1.voiceTypeId) + ")"
            + ", Data: "
            + cellInfoReader1.dataTypeId
            + " (" + AppConstants.networkTypeName(cellInfoReader1.dataTypeId) + ")";
        // Carrier aggregation is only queried by reflection when systemDiagnose is set, SIM1 has a
        // record and isLteCa accepts its network type.
        if (cellInfoReader1.lteCa) {
          msg += ", LTE CA: true";
        } else if (systemDiagnose && primaryRecordSize != 0
            && AppConstants.isLteCa(cellList.get(0).networkType)) {
          // check LTE CA with system reflections
          if (cellInfoReader1.serviceState != null
              && ReflectiveTelephony.getServiceStateBoolean(
              cellInfoReader1.serviceState, getString(R.string.isUsingCarrierAggregation), false)) {
            msg += ", LTE CA: false";
          } else {
            msg += ", LTE CA: --";
          }
        } else {
          msg += ", LTE CA: --";
        }
      }
      if (simCount2 > 0) {
        msg += "\nSIM1(n): "
            + simInfos.get(0).operatorName
            + ", "
            + simInfos.get(0).operatorShort
            + " (MCC/MNC: "
            + simInfos.get(0).mccCode
            + "/"
            + simInfos.get(0).mncCode
            + ")"
            + ", "
            + simInfos.get(0).spn
            + ", NW: "
            + simInfos.get(0).networkType
            + " (" + AppConstants.networkTypeName(simInfos.get(0).networkType) + ")"
            + ", sigstr: " + simInfos.get(0).signalStrength;
        msg += "\nSIM1(f): "
            + simInfos.get(0).fNetworkName
            + ", "
            + simInfos.get(0).fNetworkShort
            + " (MCC/MNC: " + simInfos.get(0).fMccValue + "/" + simInfos.get(0).fMncValue + ")"
            + ", "
            + simInfos.get(0).fCountryIso;
      } else {
        msg += "\nSIM1(n,f): no phone info";
      }
      msg += describeSubscription(subscriptionManager, 0);
      // cell list - give stats
      if (cellInfoReader1 != null) {
        msg += "\nServS: " + cellInfoReader1.describe();
      } else {
        msg += "\nServS: ph null";
      }
      if (simCount2 > 0) {
        msg += "\nSIM1 data state : "
            + simInfos.get(0).dataState + " (" + CellInfoUtils.getDataStateName(simInfos.get(0).dataState) + ")";
      }
      msg += "\n";
      // The debug log is repeated here only for single-SIM devices.
      if (simCount == 1) {
        msg += "\n" + debugLog;
      }

      if (simCount2 > 1) {
        msg += "\nSIM2 state : " + simInfos.get(1).simState
            + " (" + simInfos.get(1).simStateLabel + ")";
        msg += "\nSIM2 service state : " + simInfos.get(1).serviceState
            + " (" + CellInfoUtils.getServiceStateName(simInfos.get(1).serviceState) + ")"
            + " | (R) : " + SimSlot.describeSlot(r, telephonyManager, cellInfoReader2, simCount, 1);
        msg += "\nSIM2 roaming : " + simInfos.get(1).roaming;
        if (simCount > 1) {
          msg += "\nSIM2 active : " + cellFlags[1];
        }
      }

      if (cellInfoReader2 != null) {
        msg += "\nSIM2 (" + cellInfoReader2.subId + ", " + cellInfoReader2.slotIndex + "): " + cellInfoReader2.description;
        if (cellInfoReader2.description == null) {
          msg += ", " + cellInfoReader2.toString();
        }
      } else {
        if (simCount > 1) {
          msg += "\nSIM2 (" + 1 + ", " + cellListIds[1] + "): " + "null";
        } else {
          msg += "\nSIM2: ph null";
        }
      }

      // The SIM2 status reads ON when dual SIM mode is enabled or SIM 2 is the one displayed.
      if (secondaryRecordSize != 0) {
        String status =
            (dualSimEnabled || displayMode == 2) ? getString(R.string.on) : getString(R.string.off);
        status = status.toUpperCase();
        msg += "\nSIM2 VU" + " (" + status + ")"
            + ": SIGL = " + cellListS.get(0).signalLevel
            + ", ASU = " + cellListS.get(0).asu
            + ", dBm = " + cellListS.get(0).dbm
            + ", MCC = " + cellListS.get(0).mcc
            + ", MNC = " + cellListS.get(0).mnc
            + ", area = " + cellListS.get(0).area
            + ", cellid = " + cellListS.get(0).cellId
            + ", unit = " + cellListS.get(0).unit
            + (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ?
            " (xARFCN/Band = " + cellListS.get(0).arfcn + "/" + cellListS.get(0).band + ")" : "");
      } else {
        msg += "\nSIM2 VU: null";
      }

      if (simLocation2 != null) {
        msg += "\nCellLocation2: " + simLocation2.toString();
      } else {
        msg += "\nCellLocation2: null";
      }

      if (cellInfoReader2 != null) {
        if (cellInfoReader2.isGsm) {
          msg += "\nGsmCellLocation2(p): (" + cellInfoReader2.mcc + "/" + cellInfoReader2.mnc + ") " +
              cellInfoReader2.gsmLac + ", " + cellInfoReader2.gsmCid + ", " + cellInfoReader2.gsmPsc
              + " -- " + (cellInfoReader2.gsmLocation != null ? cellInfoReader2.gsmLocation.toString() : "gc null");
        } else {
          msg += "\nCdmaCellLocation2(p): (" + cellInfoReader2.mcc + "/" + cellInfoReader2.mnc + ") " +
              cellInfoReader2.cdmaBid + ", " + cellInfoReader2.cdmaNid + ", " + cellInfoReader2.cdmaSid
              + " (" + cellInfoReader2.cdmaLat + ", " + cellInfoReader2.cdmaLon + ")"
              + " -- " + (cellInfoReader2.cdmaLocation != null ? cellInfoReader2.cdmaLocation.toString() : "cc null");
        }
      } else {
        msg += "\nxxxCellLocation2(p): null";
      }
      if (telephonyManagers.size() > 1) {
        msg += "\nCellLocation2(N): ";
        if (hasLocationPermission) {
          try {
            msg +=
                (telephonyManagers.get(1).getCellLocation() == null
                    ? "null location"
                    : telephonyManagers.get(1).getCellLocation().toString())
                    + " / NW type: "
                    + AppConstants.networkTypeName(telephonyManagers.get(1).getNetworkType());
          } catch (SecurityException x) {
            msg += "SE";
          } catch (Exception x) {
            msg += "EX";
          }
        } else {
          msg += "NO LOCATION PERMISSION / NW type: "
              + AppConstants.networkTypeName(telephonyManagers.get(1).getNetworkType());
        }
      }

      if (adHelper != null) {
        if (simLoc2 != null) {
          msg += "\nxxxCellLocation2(MTK): " + adHelper.getCellLocation(1);
        } else {
        msg += "\nxxxCellLocation2(MTK): null";
        }
      }

      if (secondaryRecordSize > 0) {
        msg += "\n"
            + "SIM2(r): "
            + cellListS.get(0).regName
            + ", "
            + cellListS.get(0).operatorId
            + " (MCC/MNC: "
            + cellListS.get(0).mcc
            + "/"
            + cellListS.get(0).mnc
            + ")"
            + ", NW: "
            + cellListS.get(0).networkType
            + " (" + AppConstants.networkTypeName(cellListS.get(0).networkType) + ")"
            + (cellInfoReader2 != null ?
            " /p" + cellInfoReader2.networkTypeId : "--")
            + ", sigstr: "
            + cellListS.get(0).signalStrength;
      } else {
        msg += "\nSIM2(r): empty list";
      }
      if (cellInfoReader2 != null) {
        msg += "\nSIM2(p): "
            + cellInfoReader2.plmnName
            + " ["
            + (cellInfoReader2.serviceState != null ?
            cellInfoReader2.serviceState.getOperatorAlphaShort() : "null")
            + "]"
            + ", "
            + cellInfoReader2.plmnNumeric
            + " (MCC/MNC: "
            + cellInfoReader2.mcc
            + "/"
            + cellInfoReader2.mnc
            + "), NW: "
            + cellInfoReader2.networkTypeId
            + " (" + AppConstants.networkTypeName(cellInfoReader2.networkTypeId) + ")"
            + ", Voice: "
            + cellInfoReader2.voiceTypeId
            + " (" + AppConstants.networkTypeName(cellInfoReader2.voiceTypeId) + ")"
            + ", Data: "
            + cellInfoReader2.dataTypeId
            + " (" + AppConstants.networkTypeName(cellInfoReader2.dataTypeId) + ")";
        if (cellInfoReader2.lteCa) {
          msg += ", LTE CA: true";
        } else if (secondaryRecordSize != 0 && AppConstants.isLteCa(cellListS.get(0).networkType)) {
          if (cellInfoReader2.serviceState != null
              && ReflectiveTelephony.getServiceStateBoolean(
              cellInfoReader2.serviceState, getString(R.string.isUsingCarrierAggregation), false)) {
            msg += ", LTE CA: false";
          }
        }
      }
      if (simCount2 > 1) {
        msg += "\nSIM2(n): "
            + simInfos.get(1).operatorName
            + ", "
            + simInfos.get(1).operatorShort
            + " (MCC/MNC: " + simInfos.get(1).mccCode
            + "/" + simInfos.get(1).mncCode + "), "
            + simInfos.get(1).spn
            + ", NW: " + simInfos.get(1).networkType
            + " (" + AppConstants.networkTypeName(simInfos.get(1).networkType) + ")"
            + ", sigstr: " + simInfos.get(1).signalStrength;
        msg += "\nSIM2(f): "
            + simInfos.get(1).fNetworkName
            + ", "
            + simInfos.get(1).fNetworkShort
            + " (MCC/MNC: " + simInfos.get(1).fMccValue + "/" + simInfos.get(1).fMncValue + ")"
            + ", "
            + simInfos.get(1).fCountryIso;
      } else {
        msg += "\nSIM2(n,f): no phone info";
      }
      msg += describeSubscription(subscriptionManager, 1);
      // cell list - give stats
      if (cellInfoReader2 != null) {
        msg += "\nServS: " + cellInfoReader2.describe();
      } else {
        msg += "\nsServS: ph null";
      }
      if (simCount2 > 1) {
        msg += "\nSIM2 data state : "
            + simInfos.get(1).dataState + " (" + CellInfoUtils.getDataStateName(simInfos.get(1).dataState) + ")";
      }

      msg += "\n";
      msg += "\n--------------- WiFi----------------\n";
      msg += "\nWifi enabled: " + wifiEnabled2;
      msg += "\nWifi connected: " + hasVpn;
      msg += "\nWifi state: " + WifiNetworkInfo.wifiStateName(wifiState);
      msg += "\nWifi scan available: " + scanAlwaysAvailable;
      msg += "\nWifi start scan: " + scanStarted + " (" + scanPeriod + ")";
      msg += "\nWifi scan list size: " + (scanResults == null ? "null" : scanResults.size());
      // The upper bound is maxSignal - 1, e.g. maxSignal 5 prints "[0-4]".
      msg += "\nWifi levels [0-" + (maxSignal - 1) + "]: ";
      for (int i = 0; i < signalSortOrder.length; i++) {
        msg += signalSortOrder[i] + ", ";
      }
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
        msg += "\nWifi 5GHz band support: " + wifi5GhzSupport;
      }
      msg += "\n";
      if (extraCells.size() > 0) {
        // At most the first two Wi-Fi entries are described.
        int maxCells = (extraCells.size() > 2 ? 2 : extraCells.size());
        for (int i = 0; i < maxCells; i++) {
          // SSID is truncated
          msg +=
              (extraCells.get(i).ssid != null && extraCells.get(i).ssid.length() > 4
                  ? "\nSSID: " + extraCells.get(i).ssid.substring(0, 4) + "..."
                  : "\nSSID: " + extraCells.get(i).ssid + "...");
          msg += "\nconnected: " + extraCells.get(i).connected;
          msg +=
              "\nRSSI: "
                  + extraCells.get(i).rssi
                  + " dBm, level("
                  + WifiNetworkInfo.signalQuality(extraCells.get(i).rssi, signalSortOrder)
                  + "): "
                  + extraCells.get(i).level
                  + " [0-"
                  + (extraCells.get(i).maxLevel - 1)
                  + "]";
          msg += "\nchannel: " + extraCells.get(i).channel;
          msg += ", frequency: " + extraCells.get(i).frequency + " MHz";
          // ScanResult.channelWidth exists from API 23.
          if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            msg += "\nchannelWidth: " + WifiNetworkInfo.channelWidthLabel(extraCells.get(i).channelWidth, true);
          }
          // Link speed is printed only for the connected network.
          if (extraCells.get(i).connected) {
            msg += "\nlinkSpeed: " + extraCells.get(i).linkSpeed + " Mbps";
          }
          msg += "\ncapabilities: " + extraCells.get(i).capabilities
              + " (" + extraCells.get(i).security + ")";
          msg += "\n";
        }
      }

      // bands - display if available
      if (bandsEnabled && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N
          && (bandMap.size() > 0 || bandMapSecondary.size() > 0 || bandMapTertiary.size() > 0)) {
        msg += "\n-------------- Bands ---------------\n";
        if (bandMap.size() > 0) {
          msg += "\nLTE EARFCN/Band(s):\n";
          for (int i = 0; i < bandMap.size(); i++) {
            msg += "\n   " + bandMap.keyAt(i) + " / " + bandMap.valueAt(i);
          }
          msg += "\n";
        }
        if (bandMapSecondary.size() > 0) {
          msg += "\nUMTS UARFCN/Band(s):\n";
          for (int i = 0; i < bandMapSecondary.size(); i++) {
            msg += "\n   " + bandMapSecondary.keyAt(i) + " / " + bandMapSecondary.valueAt(i);
          }
          msg += "\n";
        }
        if (bandMapTertiary.size() > 0) {
          msg += "\nGSM ARFCN/Band(s):\n";
          for (int i = 0; i < bandMapTertiary.size(); i++) {
            msg += "\n   " + bandMapTertiary.keyAt(i) + " / " + bandMapTertiary.valueAt(i);
          }
          msg += "\n";
        }
      }

      msg += "\n--------------Graphs---------------\n";
      msg += "\nLTE Thresholds Type: " + lteThresholdType;

      msg += "\n";
      // Third size check, made before the plot values read indices 0 and 1.
      if (primaryRecordSize == cellList.size() && secondaryRecordSize == cellListS.size()) {
        msg += "\n--------------- Plot ---------------";
        // displayMode selects whose serving and first neighbor dBm are shown; any other value
        // prints no SIM line, only the bounds and ticks.
        if (displayMode == 1) {
          msg += "\nSIM1:: ";
          if (primaryRecordSize > 0) {
            msg += "S: " + cellList.get(0).dbm;
          }
          if (primaryRecordSize > 1) {
            msg += ", N1: " + cellList.get(1).dbm;
          }
        } else if (displayMode == 2 && cellListS != null) {
          msg += "\nSIM2:: ";
          if (secondaryRecordSize > 0) {
            msg += "S: " + cellListS.get(0).dbm;
          }
          if (secondaryRecordSize > 1) {
            msg += ", N1: " + cellListS.get(1).dbm;
          }
        }
        msg += "\nbounds: [" + boundsMinA + ", " + boundsMaxA + "]";
        msg += " ([" + boundsMinB + ", " + boundsMaxB + "])";
        msg += "\nticks: " + binCount + " / " + binWidth;
      } else {
        msg += "\n\narray size changed (3)... try system info again";
        return msg;
      }
    } else {
      msg += "\n\narray size changed (2)... try system info again";
      return msg;
    }

    return msg;
  }
    CellGroup groupSim1;
    CellGroup groupSim2;
    CellStats statsSim1;
    CellStats statsSim2;
    boolean tableFlag;
    boolean tableDetail;
    boolean rawOption;
    public boolean mapOptionEnabled;
    private androidx.core.app.NotificationCompat.Builder compatBuilder;
    public int sim1Type;
    public int sim2Type;
    int sim1State;
    int sim2State;
    int activeSimCount;
    boolean listenDsEnabled;
    int pendingPage;
    boolean mapOptionChanged;
    int tableMode;
    int tableStyle;
    int plotRange;
    int[] subscriptionIds;
    int[] slotTypes;
    boolean subscriptionValid;
    /** What the store says was bought: each purchase whose payload matches has its SKUs applied. */
    BillingManager.SimStateCallback simStateCallback = new BillingManager.SimStateCallback() {
        @Override
        public void onQueryFinished(List<Purchase> purchases) {
            for (Purchase purchase : purchases) {
                checkSubscriptionState(purchase);
                if (subscriptionValid) {
                    for (String sku : purchase.getSkus()) onPermissionResult(sku);
                }
            }
        }
    };

    /**
     * Any code outside the supported set, including a region-qualified one, becomes "en". A null
     * argument throws.
     */
    public static String normalizeLanguage(String language) {
        if (language.equals("en") || language.equals("es") || language.equals("pt") ||
                language.equals("ru") || language.equals("de") || language.equals("fr") ||
                language.equals("it") || language.equals("pl")) {
            return language;
        } else {
            return "en";
        }
    }

    @Override
    public void onCellUpdate() {
        try {
            // Query failures are dropped, so a failed check leaves the previous state.
            billingHelper.query(simStateCallback);
        } catch (BillingManager.SimStateException ex) {
            // ignored
        }
    }

    /**
     * URL_SAFE alone keeps "=" padding and inserts line breaks, since neither NO_PADDING nor
     * NO_WRAP is set.
     */
    private String encodeBase64(String data) {
        return Base64.encodeToString(data.getBytes(), Base64.URL_SAFE);
    }

    /**
     * No-op when the manager is missing; exceptions from cancel are swallowed.
     */
    public void cancelNotification(int idx) {
        try {
            if (notificationManager != null)
                notificationManager.cancel(idx);
        } catch (Exception e) {
        }
    }

    private boolean kodexFileExists(String kodexPath) {
        String kodexFilePath = kodexPath.replace(apkExtension, kodexExt.substring(1));
        File kodexFile = new File(kodexFilePath);
        if (kodexFile.exists())
            return true;
        return false;
    }

    /**
     * Throws IndexOutOfBoundsException when round is outside the list.
     */
    public CellRecord getPrimaryCellRecord(int round) {
        return primaryCells.get(round);
    }

    private void updateAdVisibility(boolean hasPermission) {
        if (adView != null) {
            TextView title = (TextView) findViewById(R.id.bottom_copyright);
            TextView title2 = (TextView) findViewById(R.id.bottom_copyright2);
            if (hasPermission) {
                title.setVisibility(View.GONE);
                title2.setVisibility(View.VISIBLE);
                adView.setHidden(true);
                adView.updateVisibility();
            } else {
                adView.setHidden(false);
                title.setVisibility(View.VISIBLE);
                title2.setVisibility(View.GONE);
                adView.updateVisibility();
            }
        }
    }

    /**
     * Returns the installed APK size in bytes, such as "1234567B", or null if the lookup fails.
     * Locale.US keeps ASCII digits.
     */
    public String getApkSize() {
        String packageName = getResources().getString(R.string.package_name);
        ApplicationInfo applicationInfo = null;
        String ver = null;
        try {
            PackageManager pm = getApplicationContext().getPackageManager();
            applicationInfo = pm.getApplicationInfo(packageName, 0);
            final File file = new File(applicationInfo.publicSourceDir);
            long size = file.length();
            ver = String.format(Locale.US, "%dB", size);
        } catch (final Exception ignored) {
        }
        return ver;
    }

    /**
     * Both fine and coarse location must be granted. If the check throws, access is assumed below
     * Android M, where permissions are granted at install, and denied from M on.
     */
    public void checkLocationPermission() {
        try {
            hasLocationPermission = (ContextCompat.checkSelfPermission(this, permFineLocation) == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(this, permCoarseLocation) == PackageManager.PERMISSION_GRANTED);
        } catch (Exception e) {
            hasLocationPermission = sdkVersion >= Build.VERSION_CODES.M ? false : true;
        }
    }

    /**
     * Only the fragment on the visible page is refreshed. Its tag is fragmentTagPrefix plus the
     * page position. Each changedFlags entry is a one-shot signal for its tab, cleared once that
     * tab has consumed it.
     */
    private void updateCurrentTab(ArrayList<CellRecord> sim1Cells, ArrayList<CellRecord> sim2Cells) {
        int currentItem = viewPager.getCurrentItem();
        int tabIndex = currentTabIndex;
        // A tab index of -1, or one that differs from the pager's current page, skips the refresh.
        if (tabIndex != -1 && tabIndex == currentItem) {
            String tag = fragmentTagPrefix + currentItem;
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment == null) {
                return;
            }
            if (currentTabIndex == tabPositions[0] && fragment instanceof DualSimVuFragment) {
                EventBus.getDefault().post(new UpdateDataEvent(0));
                if (changedFlags[0]) {
                    changedFlags[0] = false;
                }
            } else if (currentTabIndex == tabPositions[3] && fragment instanceof CellInfoFragment) {
                // selectedSim decides which SIM's cells are passed first. The other SIM's cells go
                // second, with the numbers 1 and 2 swapped to match.
                if (selectedSim == 1) {
                    EventBus.getDefault().post(new UpdateDataEvent(3));
                    // The cell table is filled only in table mode 1; any other mode empties it.
                    if (tableMode == 1) {
                        populateCellList(cellListAdapter, sim1Cells, sim1Type, sim1State, sim2Cells, sim2Type, sim2State,
                                tableStyle, tableFlag, tableDetail, changedFlags[1]);
                    } else {
                        cellListAdapter.clear();
                    }
                } else {
                    EventBus.getDefault().post(new UpdateDataEvent(3));
                    if (tableMode == 1) {
                        populateCellList(cellListAdapter, sim2Cells, sim2Type, sim2State, sim1Cells, sim1Type, sim1State,
                                tableStyle, tableFlag, tableDetail, changedFlags[1]);
                    } else {
                        cellListAdapter.clear();
                    }
                }
                if (changedFlags[1]) {
                    changedFlags[1] = false;
                }
            } else if (currentTabIndex == tabPositions[4] && fragment instanceof PlotFragment) {
                if (selectedSim == 1) {
                    EventBus.getDefault().post(new UpdateDataEvent(4));
                } else {
                    EventBus.getDefault().post(new UpdateDataEvent(4));
                }
                if (changedFlags[2]) {
                    changedFlags[2] = false;
                }
            } else if (currentTabIndex == tabPositions[5] && fragment instanceof SignalPlotFragment) {
                if (selectedSim == 1) {
                    EventBus.getDefault().post(new UpdateDataEvent(5));
                } else {
                    EventBus.getDefault().post(new UpdateDataEvent(5));
                }
                if (changedFlags[3]) {
                    changedFlags[3] = false;
                }
            } else if (currentTabIndex == tabPositions[1] && fragment instanceof ChartController) {
                if (selectedSim == 1) {
                    EventBus.getDefault().post(new UpdateDataEvent(1));
                } else {
                    EventBus.getDefault().post(new UpdateDataEvent(1));
                }
                if (changedFlags[4]) {
                    changedFlags[4] = false;
                }
            } else if (currentTabIndex == tabPositions[6] && fragment instanceof StatsFragment) {
                EventBus.getDefault().post(new UpdateDataEvent(6));
                if (changedFlags[5]) {
                    changedFlags[5] = false;
                }
            } else if (currentTabIndex == tabPositions[7] && fragment instanceof MapTabFragment) {
                // The map option is pushed only when it changed, and a reload happens only once
                // per flag. updateMap runs on every refresh.
                if (mapOptionChanged) {
                    EventBus.getDefault().post(new UpdateDataEvent(7));
                    mapOptionChanged = false;
                }
                if (changedFlags[6]) {
                    EventBus.getDefault().post(new UpdateDataEvent(7));
                    changedFlags[6] = false;
                }
                EventBus.getDefault().post(new UpdateDataEvent(7));
            } else if (currentTabIndex == tabPositions[9] && fragment instanceof SimInfoFragment && changedFlags[7]) {
                EventBus.getDefault().post(new UpdateDataEvent(9));
                changedFlags[7] = false;
            }
        }
    }

    public void initCellReaders(Resources r) {
        int[] ids = TelephonyInfo.getSimStates(r, telephonyManager, simCount);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && simCount > 1) {
            cellList = new ArrayList<>();
            // Either both readers are added or the list is left empty, so callers see size 0 or 2,
            // never 1.
            try {
                cellList.add(new CellInfoReader(cellListIds[0], 0, reflectionEnabled));
                cellList.add(new CellInfoReader(cellListIds[1], 1, reflectionEnabled));
            } catch (Exception e) {
                cellList = new ArrayList<>();
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Multi-slot case where the first ordered slot has no subscription id and the two slot
            // states match this pattern. The primary reader then comes from the per-subscription
            // list only with location access and a non-empty list; otherwise primaryCell keeps its
            // previous value.
            if (simCount != 1 && cellListIds[0] < 0 &&
                    (ids[0] == 1 || ids[0] == 0) &&
                    (simCount <= 1 || ids[1] != 1 && ids[1] != 0)) {
                if (hasLocationPermission && cellList.size() > 0)
                    primaryCell = cellList.get(0);
            } else {
                // Reader keyed by the first ordered subscription id and slot 0.
                primaryCell = new CellInfoReader(cellListIds[0], 0, reflectionEnabled);
            }
        } else {
            // Before Lollipop, readers are keyed by slot index only.
            primaryCell = new CellInfoReader(0, reflectionEnabled);
        }
        // Single-slot devices never get a secondary reader.
        if (simCount <= 1) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && reflectionEnabled) {
            // With reflection, slot 1 gets a reader if it has a subscription id or its state is
            // not 0, 1 or 6.
            if (cellListIds[1] >= 0)
                secondaryCell = new CellInfoReader(cellListIds[1], 1, reflectionEnabled);
            else if (ids[1] != 1 && ids[1] != 0
                    && ids[1] != 6)
                secondaryCell = new CellInfoReader(cellListIds[1], 1, reflectionEnabled);
        } else {
            // Without reflection, or before Lollipop, the secondary reader comes from the
            // per-subscription list when location is granted, otherwise from the compat helper or
            // the listenDs capability.
            if (hasLocationPermission) {
                if (cellList.size() > 1)
                    secondaryCell = cellList.get(1);
            } else {
                if (adHelper != null) {
                    secondaryCell = new CellInfoReader(1, reflectionEnabled);
                } else {
                    if (listenDsEnabled) {
                        secondaryCell = new CellInfoReader(1, reflectionEnabled);
                    }
                }
            }
        }
    }

    /**
     * A missing reader for an enabled slot logs code 101. A SecurityException from listen logs
     * code 102. Codes are appended to errorLog, never replaced.
     */
    void startListening(TelephonyManager tmpInfo, CellInfoReader slot, int simNumber) {
        if (slot == null) {
            if (simInfos.size() > simNumber && !simInfos.get(simNumber).disabled) {
                errorLog += String.format(Locale.US, "-- %s", 101);
            }
        } else {
            try {
                tmpInfo.listen(slot, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CELL_LOCATION |
                        PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            } catch (SecurityException se) {
                errorLog += String.format(Locale.US, "-- %s", 102);
            }
        }
    }

    void startListeningCompat(PhoneListenerCompat adHelperLocal, CellInfoReader slot, int simNumber) {
        adHelperLocal.listen(slot, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CELL_LOCATION |
                PhoneStateListener.LISTEN_SIGNAL_STRENGTHS, simNumber);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private void loadActiveSubscriptions(SubscriptionManager subMgr) {
        if (subMgr != null && hasPhoneStatePermission) {
            subscriptionInfos = subMgr.getActiveSubscriptionInfoList();
            if (subscriptionInfos != null && subscriptionInfos.size() > 0) {
                loadSubscriptionSlots(getResources(), subscriptionManager, simCount);
            }
        }
    }

    /**
     * Returns one subscription id per slot. -2 marks a slot with no known id. A longer list from
     * the subscription API is kept whole, so the result can have more than simCount entries.
     */
    private int[] fetchSubscriptionIds(Resources r, SubscriptionManager subMgr, int simCount) {

        int[] ret = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 &&
                !reflectionEnabled) {
            try {
                if (subscriptionInfos == null) {
                    // With no subscription list loaded, every slot is reported as unknown rather
                    // than as an empty array.
                    ret = new int[simCount];
                    for (int i = 0; i < simCount; ++i)
                        ret[i] = -2;
                } else {
                    ret = new int[subscriptionInfos.size()];
                    for (int i = 0; i < ret.length; ++i) {
                        ret[i] = subscriptionInfos.get(i).getSubscriptionId();
                    }
                }
            } catch (Exception e) {
                // If reading the public subscription list throws, the reflective reader is used
                // instead.
                ret = ReflectiveTelephony.getActiveSubIds(r, subMgr, simCount);
            }
        } else if (!reflectionEnabled) {
            ret = new int[0];
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                ret = ReflectiveTelephony.getActiveSubIds(r, subMgr, simCount);
            } else {
                String st_cls = getString(R.string.sm_class);
                String m_name = getString(R.string.getActiveSubIdList);
                ret = ReflectiveTelephony.getStaticIntArray(st_cls, m_name, -1);
                // The int-array call returned the -1 given as its default, so it is treated as
                // failed and the long-array variant is tried. Ids are narrowed to int.
                if (ret.length > 0 && ret[0] == -1) {
                    long[] baseIds = ReflectiveTelephony.getStaticLongArray(st_cls, m_name, -1L);
                    if (baseIds.length > 0 && baseIds[0] != -1L) {
                        ret = new int[baseIds.length];
                        for (int i = 0; i < baseIds.length; ++i)
                            ret[i] = (int) baseIds[i];
                    } else {
                        // Neither reflective variant produced ids, so every slot gets -2.
                        ret = new int[simCount];
                        for (int i = 0; i < simCount; ++i) {
                            ret[i] = -2;
                        }
                    }
                }
            }
        }

        // pad missing slots with -2
        if (ret.length < simCount) {
            // Example: one subscription id 3 with simCount 2 becomes {3, -2}. Callers such as
            // subscriptionsUnchanged and initCellReaders index every slot up to simCount - 1, so
            // the array must be at least that long.
            int[] _ret = ret;
            ret = new int[simCount];
            for (int i = 0; i < _ret.length; ++i)
                ret[i] = _ret[i];
            for (int i = _ret.length; i < simCount; ++i)
                ret[i] = -2;
        }

        return ret;
    }

    /**
     * Builds diagnostic text for slot i (zero-based). The "SIM" label shows i + 1, so slot 0
     * prints as SIM1. It needs API 22 and READ_PHONE_STATE.
     */
    private String describeSubscription(SubscriptionManager subMgr, int i) {
        String postLogMsg = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (hasPhoneStatePermission) {
                SubscriptionInfo subInfo = subMgr.getActiveSubscriptionInfoForSimSlotIndex(i);
                if (subInfo != null) {

                    postLogMsg += "\n*SubInfo SIM (" + i + ", " + subInfo.getSubscriptionId() + "): ";
                    postLogMsg += "OK, Slot: " + subInfo.getSimSlotIndex() +
                            ", Carrier Disp: " + (subInfo.getDisplayName() == null ? "null" : CellInfoUtils.capitalize(subInfo.getDisplayName().toString())) +
                            ", Carrier: " + (subInfo.getCarrierName() == null ? "null" : CellInfoUtils.capitalize(subInfo.getCarrierName().toString())) +
                            " (" + (subInfo.getCountryIso() == null ? "null" : subInfo.getCountryIso().toUpperCase()) +
                            "), Data Roaming: " + subInfo.getDataRoaming() +
                            ", MCC/MNC: " + subInfo.getMcc() + " / " + subInfo.getMnc();
                } else {
                    postLogMsg += "\n*SubInfo SIM" + (1 + i) + ": null";
                }
            } else {
                postLogMsg += "\n*SubInfo SIM" + (1 + i) + ": no READ_PHONE_STATE permission";
            }
        } else {
            postLogMsg += "\n*SubInfo SIM" + (1 + i) + ": no info (smaller than required API 22)";
        }

        return postLogMsg;

    }

    /**
     * Each setting defaults to its current field value, so a missing key counts as unchanged.
     * Returns true if any value differed. Numeric settings are stored as strings, and
     * Integer.valueOf throws on a non-numeric value.
     */
    public boolean reloadPreferences(boolean showNotifications) {

        boolean dualSim = preferences.getBoolean(getString(R.string.dualsim_key), dualSimEnabled);
        boolean prefsChanged = false;

        if (dualSim != dualSimEnabled) {
            prefsChanged = true;
            dualSimEnabled = dualSim;
        }

        boolean reflection = preferences.getBoolean(getString(R.string.reflection_settings_key), reflectionEnabled);
        if (reflection != reflectionEnabled) {
            prefsChanged = true;
            reflectionEnabled = reflection;
        }

        boolean sysinfo = preferences.getBoolean(getString(R.string.reflection_sysinfo_settings_key), reflectionSysinfoEnabled);

        if (sysinfo != reflectionSysinfoEnabled) {
            prefsChanged = true;
            reflectionSysinfoEnabled = sysinfo;
        }

        boolean wifi = preferences.getBoolean(getString(R.string.wifienable_key), wifiEnabled);
        if (wifi != wifiEnabled) {
            prefsChanged = true;
            wifiEnabled = wifi;
        }

        int thres = Integer.valueOf(preferences.getString(getString(R.string.lte_thres_type_key), String.valueOf(lteThresholdType)));

        if (thres != lteThresholdType) {
            prefsChanged = true;
            lteThresholdType = thres;
        }

        // tabEnabled indexes: 0 gauge, 1 raw, 2 plot, 3 plot2, 5 stats, 6 map, 7 device/SIM. Index
        // 4 is not read here.
        boolean gaugeTab = preferences.getBoolean(getString(
                R.string.pref_gauge_tab_key), tabEnabled[0]);
        if (gaugeTab != tabEnabled[0]) {
            prefsChanged = true;
            tabEnabled[0] = gaugeTab;
        }

        boolean plotTab = preferences.getBoolean(getString(
                R.string.pref_plot_tab_key), tabEnabled[2]);
        if (plotTab != tabEnabled[2]) {
            prefsChanged = true;
            tabEnabled[2] = plotTab;
        }

        boolean plotA2Tab = preferences.getBoolean(getString(
                R.string.pref_plot2_tab_key), tabEnabled[3]);
        if (plotA2Tab != tabEnabled[3]) {
            prefsChanged = true;
            tabEnabled[3] = plotA2Tab;
        }

        boolean statsTab = preferences.getBoolean(getString(
                R.string.pref_stats_tab_key), tabEnabled[5]);
        if (statsTab != tabEnabled[5]) {
            prefsChanged = true;
            tabEnabled[5] = statsTab;
        }

        boolean mapTab = preferences.getBoolean(getString(
                R.string.pref_map_tab_key), tabEnabled[6]);
        if (mapTab != tabEnabled[6]) {
            prefsChanged = true;
            tabEnabled[6] = mapTab;
        }

        boolean rawTab = preferences.getBoolean(getString(
                R.string.pref_raw_tab_key), tabEnabled[1]);
        if (rawTab != tabEnabled[1]) {
            prefsChanged = true;
            tabEnabled[1] = rawTab;
        }

        boolean devicesimTab = preferences.getBoolean(getString(
                R.string.pref_devicesim_tab_key), tabEnabled[7]);
        if (devicesimTab != tabEnabled[7]) {
            prefsChanged = true;
            tabEnabled[7] = devicesimTab;
        }

        int lang = Integer.valueOf(preferences.getString(getString(R.string.language_key), String.valueOf(gl6Value)));
        if (lang != gl6Value) {
            prefsChanged = true;
            gl6Value = lang;
        }

        int fontSize = Integer.valueOf(preferences.getString(getString(R.string.fonts_key), String.valueOf(fontSizeIndex)));
        if (fontSize != fontSizeIndex) {
            prefsChanged = true;
            fontSizeIndex = fontSize;
            // The adapter's font size is updated only when showNotifications is true; the field
            // changes either way.
            if (showNotifications)
                cellListAdapter.setFontSize(fontSizeIndex);
        }

        return prefsChanged;
    }

    /**
     * The dialog can be dismissed by back or outside touch, which goes to the cancel listener
     * rather than any button.
     */
    private void showRateDialog(AlertDialog.Builder builder) {
        // AppDialogs fills the rate prompt into the builder and shows it; its buttons update
        // the launch count and opt-in of installChecker.
        new AppDialogs().fillRateAppDialog(this, builder, installChecker);
    }

    private void checkSubscriptionState(Purchase state) {
        // A null state is always treated as invalid.
        subscriptionValid = state != null && matchesSubscription(state);
    }

    public void setKeepScreenOn(boolean status) {
        if (status) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    void initTelephony(Resources resources) {
        telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        cdmaActive = telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA;
        compatCheck:
        {
            if (Build.VERSION.SDK_INT <= SimSlot.MAX_HELPER_SDK) {
                try {
                    adHelper = new PhoneListenerCompat(this);
                } catch (Exception e) {
                    adHelper = null;
                    dualSimAvailable = isPhoneListenerSupported(adHelper);
                    break compatCheck;
                }
                dualSimAvailable = isPhoneListenerSupported(adHelper);
                break compatCheck;
            }
            // Above MAX_HELPER_SDK no compat helper is used and dual SIM via the helper is
            // reported unavailable.
            adHelper = null;
            dualSimAvailable = false;
        }
        // The slot count must be known before the subscription lookup, which pads its result to
        // this length.
        this.simCount = getNrSimCount(resources, telephonyManager, adHelper, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            subscriptionManager = (SubscriptionManager) getApplicationContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            // Some devices return null from getSystemService here, so the static factory is tried
            // as well.
            if (subscriptionManager == null) {
                subscriptionManager = SubscriptionManager.from(getApplicationContext());
            }
            // The subscription listener is only registered when READ_PHONE_STATE was granted.
            if (subscriptionManager != null && hasPhoneStatePermission) {
                registerSubscriptionListener();
            }
        }
        if (reflectionEnabled) {
            // The listenDs method is probed only when reflection is enabled; otherwise
            // listenDsEnabled keeps its value.
            listenDsEnabled = ReflectiveTelephony.hasTelephonyMethod(telephonyManager, getString(R.string.listenDs));
        }
        // With dual SIM turned off in settings, only one SIM is treated as active, whatever the
        // hardware reports.
        if (!dualSimEnabled) {
            activeSimCount = 1;
        } else {
            activeSimCount = this.simCount;
        }
        int simCount = this.simCount;
        // One flag per physical slot, sized before the slot mapping is loaded.
        cellFlags = new boolean[simCount];
        loadSubscriptionSlots(resources, subscriptionManager, simCount);
        telephonyManagers = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && this.simCount > 1) {
            // As with the cell readers, a failure on either slot empties the list, so it never
            // holds just one manager.
            try {
                telephonyManagers.add(telephonyManager.createForSubscriptionId(cellListIds[0]));
                telephonyManagers.add(telephonyManager.createForSubscriptionId(cellListIds[1]));
            } catch (Exception e) {
                telephonyManagers = new ArrayList<>();
            }
        }
        // Readers are built last because they depend on simCount, cellListIds, adHelper and
        // listenDsEnabled set above.
        initCellReaders(resources);
    }

    public static boolean isPhoneListenerSupported(PhoneListenerCompat adHelperLocal) {
        // Below API 22, support depends only on whether a helper exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
            return adHelperLocal != null;
        // Above MAX_HELPER_SDK the helper is never used.
        if (Build.VERSION.SDK_INT > SimSlot.MAX_HELPER_SDK)
            return false;
        if (adHelperLocal != null) {
            try {
                adHelperLocal.getSimState(0);
            } catch (Exception e) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Order matters. Slot types are derived from the ids, and cellListIds is derived from both.
     * initCellReaders and the per-subscription TelephonyManager setup read cellListIds afterwards.
     */
    public void loadSubscriptionSlots(Resources r, SubscriptionManager subMgr, int simCount) {
        subscriptionIds = fetchSubscriptionIds(r, subMgr, simCount);
        slotTypes = mapSimSlots(r, subscriptionIds);
        cellListIds = reorderSlots(subscriptionIds, slotTypes, simCount);
    }

    /**
     * Recomputes the slot order and compares it with the stored cellListIds. cellListIds must hold
     * at least simCount entries. Before Lollipop this always reports no change.
     */
    public boolean subscriptionsUnchanged(SubscriptionManager subMgr, int simCount) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int[] subIds = fetchSubscriptionIds(getResources(), subMgr, simCount);
            int[] slotIndexes = reorderSlots(subIds, mapSimSlots(getResources(), subIds), simCount);
            for (int i = 0; i < simCount; ++i) {
                if (slotIndexes[i] != cellListIds[i]) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    // Core chart structures
    public SimpleXYSeries lineSeries1 = null;
    public SimpleXYSeries lineSeries2 = null;
    public SimpleXYSeries lineSeries3 = null;
    public SimpleXYSeries lineSeries4 = null;
    public SimpleXYSeries lineSeries5 = null;
    public SimpleXYSeries chartSeries1 = null;
    public SimpleXYSeries chartSeries2 = null;
    public boolean gaugeLocked;

    // --- Util Methods

    // getNrSimCount: returns the number of SIMs / virtual SIMs, never less than 1

    private int getNrSimCount(Resources rs, TelephonyManager tm, PhoneListenerCompat cl, boolean debug) {
        // Each step runs only while simCount is still -1, trying sources from most to least
        // reliable: the platform phone count (API 23+), the active subscription limit (API 22),
        // SimSlot.readSimCount, then heuristics based on phone type and slot checks.
        int simCount;

        if (Build.VERSION.SDK_INT >= 23) {
            simCount = tm.getPhoneCount();
            if (debug) { debugLog = "nSIMS(23) = " + simCount; }
            // A phone count of 0 does not end the search; the resource-based count is tried next.
            if (simCount == 0) {
                simCount = SimSlot.readSimCount(rs, tm, -1);
                if (debug) { debugLog += " /R " + simCount; }
            }
        }
        else if (Build.VERSION.SDK_INT >= 22) {
            try {
                simCount = getActiveSimCount(subscriptionManager);
                if (debug) { debugLog = "nSIMS(22) = " + simCount; }
            } catch (Exception e) {
                // Any failure in the subscription lookup is treated as -1, which sends the code on
                // to the resource-based count.
                simCount = -1;
            }
            if (simCount == -1) {
                simCount = SimSlot.readSimCount(rs, tm, -1);
                if (debug)  { debugLog += " /R " + simCount; }
            }
        }
        else {
            simCount = SimSlot.readSimCount(rs, tm, -1);
            if (debug) debugLog = "nSIMS(getSimCount) = " + simCount;
        }

        if (simCount == -1) {
            // Both slot checks run before the heuristics below, so their results are available
            // even when cl is null.
            boolean serNumMatchesExpected = SimSlot.isDualSim(rs, tm, false);
            boolean secondarySlotSimInEmergencyMode = SimSlot.hasSimCard(rs, tm);

            if (cl != null) {
                // Only tried with the READ_PHONE_STATE permission
                if (hasPhoneStatePermission) {
                    try {
                        cl.getSimState(0);
                    } catch (Exception e) {
                        if (debug) { debugLog += ", MTK exception: " + simCount; }
                    }
                }
                else if (debug) {
                    debugLog += ", no READ_PHONE_STATE permission : " + simCount;
                }
            }

            if (simCount == -1) {
                // A CDMA phone that does not report as dual SIM is counted as one SIM without
                // trying reflection.
                if ((tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) && !serNumMatchesExpected)
                    simCount = 1;
                else if (reflectionEnabled)
                    simCount = ReflectiveTelephony.countSims(tm, this, hasPhoneStatePermission);

                if (debug) debugLog += " // " + simCount;

                // Last resort: if a SIM is detected, the dual-SIM check decides between 2 and 1.
                if ((simCount == -1) && secondarySlotSimInEmergencyMode) {
                    if (serNumMatchesExpected)
                        simCount = 2;
                    else
                        simCount = 1;
                }
            }
        }

        if (simCount <= 0) {
            simCount = 1;
        }

        if (debug) { debugLog += ", F: " + simCount; }

        return simCount;
    }

    /* get the number of active SIMs (works with Android 5.1 or newer) */
    private int getActiveSimCount(SubscriptionManager sm) {
        // Without READ_PHONE_STATE, or with no manager passed in, a SubscriptionManager from this
        // context is used instead. Callers must treat -1 (below API 22) as unknown.
        if (Build.VERSION.SDK_INT >= 22) {
            if (hasPhoneStatePermission && sm != null) {
                return sm.getActiveSubscriptionInfoCountMax();
            }
            else {
                SubscriptionManager defaultManager = SubscriptionManager.from(this);
                return defaultManager.getActiveSubscriptionInfoCountMax();
            }
        }
        return -1;
    }

    public boolean hasCellChanged(CellLocation cellInfo, ArrayList<CellRecord> pCells, ArrayList<CellRecord> sCells) {

        // A change is only reported when there is more than one SIM. With no location and no cell
        // info list, the SIM count alone decides.
        if (cellInfo == null && cellInfoList == null) {
            return (simCount > 1);
        }
        if (Build.VERSION.SDK_INT == 21) {
            return (simCount > 1);
        }
        else {
            // Outside API 21 at least one of the lists must be non-empty, so both must be non-null
            // here.
            return ((simCount > 1) && ((pCells.size() > 0) || (sCells.size() > 0)));
        }
    }

    private void registerListenerPairs(List<TelephonyManager> tm, List<CellInfoReader> cia) {
        // isActive is cleared before the early return, so a skipped call still leaves it false.
        isActive = false;

        if (!hasLocationPermission || (tm.size() <= 0) || (cia.size() <= 0)) {
            return;
        }

        // At most two manager/reader pairs are handled. The second is used only when both lists
        // hold at least two entries.
        stopPhoneListener(tm.get(0), cia.get(0), 0);
        if ((tm.size() > 1) && (cia.size() > 1)) {
            stopPhoneListener(tm.get(1), cia.get(1), 1);
        }
    }

    private void registerListeners(TelephonyManager tm, PhoneListenerCompat cl, CellInfoReader ci1, CellInfoReader ci2) {
        // A simCount of 0 or less matches no branch, so nothing is registered and only isActive is
        // cleared.
        isActive = false;

        if (sdkVersion >= 17) {
            if (simCount == 1) {
                stopPhoneListener(tm, ci1, 0);
            } else if (simCount > 1) {
                // With no second reader, multi-SIM falls back to the slot 0 listener alone.
                if (ci2 == null) {
                    stopPhoneListener(tm, ci1, 0);
                } else if (Build.VERSION.SDK_INT >= 21) {
                    stopPhoneListener(tm, ci1, 0);
                    stopPhoneListener(tm, ci2, 1);
                } else if ((cl != null)) {
                        releasePhoneListener(cl, ci1, 0);
                        releasePhoneListener(cl, ci2, 1);
                } else {
                    // With no helper below API 21, listenDsEnabled decides whether slot 1 is
                    // handled through the TelephonyManager as well.
                    if (listenDsEnabled) {
                        stopPhoneListener(tm, ci1, 0);
                        startPhoneListener(tm, ci2, 1);
                    } else {
                        stopPhoneListener(tm, ci1, 0);
                    }
                }
            }
        }
        else {
            if (simCount == 1) {
                stopPhoneListener(tm, ci1, 0);
            } else if (simCount > 1) {
                if (cl != null) {
                    releasePhoneListener(cl, ci1, 0);
                    releasePhoneListener(cl, ci2, 1);
                } else
                    stopPhoneListener(tm, ci1, 0);
            }
        }
    }

    // this function should support the parameter values for a single Slot-only
    @TargetApi(17)
    void listenCell(TelephonyManager tm, CellInfoReader ci, int si) {
        // A missing reader is logged as 101 only when the slot exists and is not inactive. Absent
        // or inactive slots are skipped without logging.
        if (ci == null) {
            if ((simInfos.size() > si) && !simInfos.get(si).disabled) {
                errorLog += String.format(Locale.US, "-- %s", 101);
            }
            return;
        }
        // A SecurityException is logged as 102 and not rethrown, so the caller goes on without
        // this listener.
        try {
            tm.listen(ci, PhoneStateListener.LISTEN_SERVICE_STATE |
                    PhoneStateListener.LISTEN_SIGNAL_STRENGTHS |
                    PhoneStateListener.LISTEN_CELL_LOCATION |
                    PhoneStateListener.LISTEN_CELL_INFO);
        }
        catch (SecurityException ex) {
            errorLog += String.format(Locale.US, "-- %s", 102);
        }
    }

    @TargetApi(17)
    void listenCellViaHelper(PhoneListenerCompat chh, CellInfoReader ci, int si) {
        // Same four events as listenCell, but routed through the helper with the slot index.
        chh.listen(ci, PhoneStateListener.LISTEN_SERVICE_STATE |
                PhoneStateListener.LISTEN_SIGNAL_STRENGTHS |
                PhoneStateListener.LISTEN_CELL_LOCATION |
                PhoneStateListener.LISTEN_CELL_INFO, si);
    }

    // Returns true when some cell data is present; with none, checks whether the primary slot still yields a valid cell
    private boolean shouldRefresh(CellLocation cell, CellLocation cdma, Resources rs) {
        boolean refreshCells;

        // No cell info, no GSM or CDMA location, and a network type of 0 or below (unknown) means
        // nothing to refresh yet.
        if (((cellInfoList == null) || (cellInfoList.size() == 0)) && (cell == null) && (cdma == null) && (telephonyManager.getNetworkType() <= 0)) {
            refreshCells = false;
        } else {
            refreshCells = true;
        }
        // From here on, only the case with no data is examined, and only when a primary reader and
        // at least one SIM entry exist.
        if (refreshCells || (primaryCell == null) || (simInfos.size() <= 0)) {
            return refreshCells;
        }
        // an all-invalid cell location carries nothing to show
        if ((primaryCell.cellLocation != null) && primaryCell.cellLocation.toString().equals("[2147483647,2147483647,2147483647]"))
            return refreshCells;

        CellRecord pri = null;

        boolean hasRegistered = useCellInfo;
        // When slot 0's simState is anything other than 1, a record is built from the location
        // even if cell info is not in use.
        boolean hasOldSlot = simInfos.get(0).simState != 1;

        if (cell == null) {
            // With no location, slot 0's network type, when it is non-zero, decides whether the
            // record is filled from cell info.
            if ((simInfos.get(0).networkType != 0))
                hasRegistered = AppConstants.isCdmaNetworkType(simInfos.get(0).networkType);
        }

        if (hasRegistered || hasOldSlot)
            pri = new CellRecord(getResources(), telephonyManager, simInfos.get(0), primaryCell, 0, carrierName, simCount, showDetails);

        if (pri != null) {
            if (hasRegistered)
                pri.setCdmaData(getResources(), -1, -1, -1, -1, -1, primaryCell, false);
            else
                pri.setGsmData(rs, primaryCell, -1, -1, -1, false);

            // Any valid area code, cell id or long cell id is enough to force a refresh.
            if (SignalLevels.isValidAreaCode(pri.areaCode) ||
                    SignalLevels.isValidCellId(pri.cellId) ||
                    SignalLevels.isValidLongCellId(pri.cellId))
                refreshCells = true;
        }

        return refreshCells;
    }

    public void resetGauges(MyGauge[] gauges) {
        if (gauges == null) return;

        for (int g = 0; g < gauges.length; g++) {
            // -1000 is the no-value marker used throughout. Every array element must be non-null.
            gauges[g].setValues(-1000);
            gauges[g].setCell(null, "-", null, false);
        }
    }

    public void updateGauges(MyGauge[] gauges, int[] mapping) {
        if ((gauges == null) || (mapping == null)) return;

        // Caps per slot: for example, cellsSeen = 2 with 6 gauges lets slot 1 fill at most 3
        // gauges.
        int s1threshold = Math.min(cellsSeen + 1, gauges.length);
        int s2threshold = Math.min(lastCellCount + 1, gauges.length);
        String s1 = primaryCells.size() > 0 ? primaryCells.get(0).label : null;
        String s2 = secondaryCells.size() > 0 ? secondaryCells.get(0).label : null;
        String secondaryXplus = extraCells.size() > 0 ? "+" : null;

        boolean s1Locked = gaugeLocked;

        // Only gauge 0 gets slot 1's colours, and simInfos must hold at least one entry.
        gauges[0].setColors(simInfos.get(0).colorPrimary, simInfos.get(0).colorSecondary);

        boolean s2Locked = gaugeLocked;

        int s1index = 0;
        int s2index = 0;
        int ookIndex = 0;
        int offset1 = cellPager.capabilitiesChanged ? 1 : 0;
        int offset2 = infoStore.capabilitiesChanged ? 1 : 0;

        int cp1 = primaryCells.size();
        int cp2 = secondaryCells.size();
        int ookSize = extraCells.size();

        // mapping must be at least as long as gauges. Gauges mapped to the same source take that
        // source's records in order: mapping {0,1,0,2} gives gauges 0 and 2 primary records 0 and
        // 1.
        for (int i = 0; i < gauges.length; i++) {
            // 0 = slot 1, 1 = slot 2, anything else = extra entries
            if (mapping[i] == 0) {
                if ((cp1 > s1index) && (s1index < s1threshold)) {
                    gauges[i].setScale(primaryCells.get(s1index).scaleType, primaryCells.get(s1index).scaleVariant);
                    gauges[i].setValues(primaryCells.get(s1index).signal);
                    gauges[i].setCell(primaryCells.get(s1index), s1, null, offset1 == 1);
                    s1index++;
                } else {
                    gauges[i].setValues(-1000);
                    gauges[i].setCell(null, "-", null, offset1 == 1);
                }
            } else if (mapping[i] == 1) {
                if ((cp2 > s2index) && (s2index <= s2threshold)) {
                    gauges[i].setScale(secondaryCells.get(s2index).scaleType, secondaryCells.get(s2index).scaleVariant);
                    gauges[i].setValues(secondaryCells.get(s2index).signal);
                    gauges[i].setCell(secondaryCells.get(s2index), s2, null, offset2 == 1);
                    s2index++;
                } else {
                    gauges[i].setValues(-1000);
                    gauges[i].setCell(null, "-", null, offset2 == 1);
                }
            } else {
                // Extra entries use a fixed scale and carry no CellRecord. The label is "+"
                // whenever any extra entry exists.
                if (ookSize > ookIndex) {
                    gauges[i].setScale(WifiNetworkInfo.SCALE_TYPE, 0);
                    gauges[i].setValues(extraCells.get(ookIndex).rssi);
                    gauges[i].setCell(null, secondaryXplus, extraCells.get(ookIndex), false);
                    ookIndex++;
                } else {
                    gauges[i].setValues(-1000);
                    gauges[i].setCell(null, "-", null, false);
                }
            }
        }
    }

    /* UI Thread - Display functions */

    public void setChartEnabled(boolean visible, int which) {
        // Any value other than 1 or 2 controls the third chart, which is stored inverted as a
        // hidden flag. Every call persists the preferences.
        if (which == 1) chart1Visible = visible;
        else if (which == 2) chart2Visible = visible;
        else chart3Hidden = !visible;
        saveDialogPreferences();
    }

    private void sendEmail(String appIssue, String content) {
        String versionName = "3.03.03";
        // The literal is used only when packageInfo is null.
        if (packageInfo != null) versionName = packageInfo.versionName;

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO,
                Uri.fromParts(getResources().getString(R.string.mailto), getResources().getString(R.string.emailaddress), null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " "  + "(v." + versionName + ")" + appIssue);
        emailIntent.putExtra(Intent.EXTRA_TEXT, content);
        // With no app to handle the chooser, a toast is shown instead of the exception reaching
        // the caller.
        try {
            startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_email)));
        } catch (android.content.ActivityNotFoundException ex) {
            showToast(R.string.no_email_clients, 0);
        }
    }

    public void populateCellList(CellInfoAdapter cellsAdapter, ArrayList<CellRecord> primary, int primaryOffset, int origPri, ArrayList<CellRecord> secondary, int secondaryOffset, int origSec, int maxCells, boolean dupRecords, boolean isFlight, boolean refresh) {
        String servingText;
        String neighborText;
        boolean showSlotFlag = false;
        boolean s1gone = false;
        boolean s2gone = false;

         // Clearing here matters only for the early return below. Otherwise the adapter is cleared
         // again before filling.
         if (refresh)
            cellsAdapter.clear();

        // nothing to show: single SIM without cells, or multi SIM with both lists empty
        int pSize = primary.size();
        int sSize = secondary.size();
        // Nothing is added when there is nothing to show.
        if (((simCount == 1) && (pSize == 0)) || ((simCount > 1) && (pSize == 0) && (sSize == 0)))
            return;

        servingText = getString(com.melrotia.cellinfolite.R.string.serving);
        neighborText = getString(com.melrotia.cellinfolite.R.string.neighbor);

        cellsAdapter.clear();

        // A slot whose list is empty or whose first record has no service shows no rows at all.
        if ((pSize == 0) || (primary.get(0).noService)) {
            s1gone = true;
        }
        if ((sSize == 0) || (secondary.get(0).noService)) {
            s2gone = true;
        }

        // Rows per slot are capped: origPri = 7 with maxCells = 5 gives 5 rows. The list must hold
        // at least primaryOffset + max1 records.
        int max1 = Math.min(origPri, maxCells);
        int max2 = Math.min(origSec, maxCells);

        // First, the serving cell of slot 1
        if (!s1gone) {
            cellsAdapter.add(new CellData(primary.get(0), origPri, servingText, neighborText));
        }

        // Next, the serving cell of slot 2
        if (!isEmulator && !s2gone && dualSimEnabled) {
            CellData m;
            if (secondary.get(0).hasServing)
                m = new CellData(secondary.get(0), origSec, servingText, neighborText);
            else
                m = new CellData(0, secondary.get(0), 0, servingText, getString(R.string.no_serving));
            cellsAdapter.add(m);
        }

        // SLOT #1
        if (!s1gone) {
            boolean rebuild = needsRebuild(primary, secondary, 1);
            for (int i = 0; i < max1; i++) {
                // A group change from the previous record sets the slot flag. Comparing with the
                // previous record needs primaryOffset > 0.
                if (primaryOffset > 0) {
                    showSlotFlag = primary.get(i + primaryOffset).group != primary.get(i + primaryOffset - 1).group;
                }
                if (i == 0) {
                    showSlotFlag = showSlotFlag || (rebuild && (primary.get(i + primaryOffset).group == 1));
                }

                // Records with status 0 are skipped unless dupRecords is set.
                if (dupRecords || (primary.get(i + primaryOffset).status != 0))
                    cellsAdapter.add(new CellData(i + primaryOffset, primary.get(i + primaryOffset), servingText, neighborText, showSlotFlag));
            }
        }

        // Otherwise the serving cell of slot 2 goes after the slot 1 cells
        if (isEmulator && !s2gone && dualSimEnabled) {
            CellData m;
            if (secondary.get(0).hasServing)
                m = new CellData(secondary.get(0), origSec, servingText, neighborText);
            else
                m = new CellData(0, secondary.get(0), 0, servingText, getString(R.string.no_serving));
            cellsAdapter.add(m);
        }

        // SLOT #2
        if (!s2gone && dualSimEnabled) {
            needsRebuild(primary, secondary, 2);
            for (int i = 0; i < max2; i++) {
                if (dupRecords || (secondary.get(i + secondaryOffset).status != 0))
                    cellsAdapter.add(new CellData(i + secondaryOffset, secondary.get(i + secondaryOffset), servingText, neighborText, showSlotFlag));
            }
        }
    }

    // return indication if we should rebuild the CellList each time
    boolean needsRebuild(ArrayList<CellRecord> primary, ArrayList<CellRecord> secondary, int slot) {
        if (slot == 1)
            return ((primary.size() <= 0) || (simMode2 == 2));
        else
            return ((secondary.size() <= 0) || (simMode2 == 2));
    }

    void addSignalSample(ArrayList<CellRecord> ookList) {
        int yint;

        // Both series form a rolling window of cellCount samples. The oldest sample is dropped
        // from both together so they stay the same length. At most one is removed per call.
        if (lineSeries1.size() >= cellCount) {
            lineSeries1.removeFirst();
            chartSeries2.removeFirst();
        }

        // -1000 marks a missing sample
        if (primarySignal[currentIndex].intValue() == -1000) {
            // A null y value leaves a gap in the plot instead of drawing -1000.
            lineSeries1.addLast(null, null);
        } else {
            lineSeries1.addLast(null, primarySignal[currentIndex]);
        }

        if (neighborSignalValues[currentIndex].intValue() == -1000) {
            chartSeries2.addLast(null, null);
        } else {
            chartSeries2.addLast(null, neighborSignalValues[currentIndex]);
        }

        // the extended series are only shown when the first cell has a valid signal
        if ((ookList.size() <= 0) || (ookList.get(0).signal == -1000)) {
            lineSeries2.setModel(null, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
            lineSeries3.setModel(null, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
            lineSeries4.setModel(null, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
            lineSeries5.setModel(null, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
            chartSeries1.setModel(null, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
        } else {
            // Each extra series holds a single value taken from chartValues[1] to chartValues[5],
            // so chartValues needs at least 6 entries.
            yint = chartValues[1];
            lineSeries2.setModel(Collections.singletonList(yint), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
            yint = chartValues[2];
            lineSeries3.setModel(Collections.singletonList(yint), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
            yint = chartValues[3];
            lineSeries4.setModel(Collections.singletonList(yint), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
            yint = chartValues[4];
            lineSeries5.setModel(Collections.singletonList(yint), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);

            yint = chartValues[5];
            chartSeries1.setModel(Collections.singletonList(yint), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
        }
    }

    // In mode 2 the first two entries are swapped unless the alternate map starts with slot 0
    private int[] reorderSlots(int[] slotMap, int[] slotMapAlt, int simMode) {
        // Mode 1, any unknown mode, and mode 2 with slotMapAlt[0] == 0 return the same array, not
        // a copy. Otherwise, slotMap = {1,0} gives a new {0,1}.
        if (simMode == 1) {
            return slotMap;
        } else if (simMode == 2) {
            if ((slotMapAlt[0] == 0)) {
                return slotMap;
            } else {
                int[] newMap = new int[slotMap.length];
                newMap[0] = slotMap[1];
                newMap[1] = slotMap[0];
                return newMap;
            }
        }
        return slotMap;
    }

    /* if SubscriptionManager-based, tell us the mapping -- if not SubscriptionManager-based, we really
       don't know what we have and need to make an educated guess */
    private int[] mapSimSlots(Resources rs, int slotArray[]) {
        // With API 22+ and no reflection, slots follow the subscription order. Positions past the
        // last subscription get -1: one subscription in slot 1 with two entries gives {1,-1}.
        int[] simSlots = new int[slotArray.length];

        if ((Build.VERSION.SDK_INT >= 22) && !reflectionEnabled) {
            try {
                int index = 0;
                int lastIndex = subscriptionInfos.size();
                while (index < slotArray.length) {
                    if (index < lastIndex)
                        simSlots[index] = subscriptionInfos.get(index).getSimSlotIndex();
                    else
                        simSlots[index] = -1;
                    index++;
                }
            }
            catch (Exception ex) {
                simSlots = ReflectiveTelephony.mapSlots(rs, slotArray, hasCdmaSlot);
            }
        } else if (reflectionEnabled) {
            if (Build.VERSION.SDK_INT >= 21) {
                simSlots = ReflectiveTelephony.mapSlots(rs, slotArray, hasCdmaSlot);
            } else {
                // Below API 21 under reflection, an identity mapping is used. Below API 22 without
                // reflection, the array stays all zeros.
                simSlots = new int[slotArray.length];
                for (int i = 0; i < simSlots.length; i++) {
                    simSlots[i] = i;
                }
            }
        }
        return simSlots;
    }

    // Creates the notification channels (API 26+) or the compat builder, both opening this activity
    void setupNotifications(NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= 26) {
            channelIdSound = getString(R.string.notification_channel1);
            String channelName = getString(R.string.app_name);
            String channelDescription = getString(R.string.notification_channel_description);
            // The two channels differ only in sound. Re-creating an existing channel id does not
            // change its sound or importance, so changes to these settings reach only new
            // installs.
            NotificationChannel soundChannel = new NotificationChannel(channelIdSound, channelName, NotificationManager.IMPORTANCE_HIGH);
            soundChannel.setDescription(channelDescription);
            AudioAttributes soundAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            soundChannel.setSound(Uri.parse("android.resource://" + getString(R.string.package_name) + "/2131689472"), soundAttributes);
            soundChannel.enableLights(false);
            soundChannel.enableVibration(false);
            notificationManager.createNotificationChannel(soundChannel);

            channelIdSilent = getString(R.string.notification_channel1_nosound);
            String silentName = getString(R.string.app_name);
            String silentDescription = getString(R.string.notification_channel_nosound_description);
            NotificationChannel silentChannel = new NotificationChannel(channelIdSilent, silentName, NotificationManager.IMPORTANCE_HIGH);
            silentChannel.setDescription(silentDescription);
            AudioAttributes silentAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            silentChannel.setSound(Uri.parse("android.resource://" + getString(R.string.package_name) + "/2131689473"), silentAttributes);
            silentChannel.enableLights(false);
            silentChannel.enableVibration(false);
            notificationManager.createNotificationChannel(silentChannel);

            // notificationSound picks the channel only when the builder is created, so a later
            // change needs this method to run again.
            notificationBuilder = new Notification.Builder(this, notificationSound ? channelIdSound : channelIdSilent);
            Intent launchIntent = new Intent(this, Arxikh.class);
            launchIntent.setAction(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
            if ((notificationBuilder != null) && (pendingIntent != null)) {
                notificationBuilder.setContentIntent(pendingIntent);
            }
        }
        else {
            try {
                // The application context is tried first, then the activity. If both fail,
                // compatBuilder keeps its previous value and a toast is shown.
                androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(getApplicationContext());
                builder.setContentTitle(getString(R.string.app_name));
                compatBuilder = builder;
            } catch (Exception e) {
                try {
                    androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(this);
                    builder.setContentTitle(getString(R.string.app_name));
                    compatBuilder = builder;
                } catch (Exception e2) {
                    showToast(R.string.notification_problem, 1);
                }
            }
            Intent launchIntent = new Intent(this, Arxikh.class);
            launchIntent.setAction(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
            // The launch intent is attached only when a builder exists.
            if ((compatBuilder != null) && (pendingIntent != null)) {
                compatBuilder.setContentIntent(pendingIntent);
            }
        }
    }
    boolean useCellInfo = true;

    // dual SIM / dual carrier
    boolean hasCdmaSlot;
    boolean sim1Active;

    void updateNotification(CellRecord primaryCell, boolean primaryInService, boolean primaryDataConn, boolean primaryDataActivity, CellRecord secondaryCell, boolean secondaryInService, boolean secondaryDataConn, boolean secondaryDataActivity, boolean updateText) {

        if (!notificationBar) {
            return;
        }

        int smallImage;
        String cell1Text = null;
        String cell2Text = null;

        // With no cell records the notification changes only if a SIM reports service. The saved
        // texts are set to the no-network string so the next real signal text differs and is not
        // skipped as unchanged.
        if (primaryCell == null && secondaryCell == null) {

            if (primaryInService || secondaryInService) {

                int slots = 2;
                if (simCount == 1) {
                    slots = 1;
                }

                if (slots == 1) smallImage = R.mipmap.ic_qg;
                else smallImage = R.mipmap.ic_qg_qg;

                lastSim1Text = getString(R.string.no_network);
                lastSim2Text = lastSim1Text;

                showNotification(smallImage, slots, false, (primaryDataConn || primaryDataActivity || secondaryDataConn || secondaryDataActivity || updateText));
            }

            return;
        }

        if (updateText || primaryInService || secondaryInService) {

            // This local shadows the field simCount, which the both-null branch above uses. From
            // here on simCount counts how many of the two records are non-null, not how many SIMs
            // the device has.
            int simCount = 2;
            CellRecord cell1 = null, cell2 = null;

            // short cut for one SIM
            if (primaryCell != null) {
                // When only the second record exists it is shown as cell1 with a single-SIM icon,
                // so slot order is not kept in the icon.
                if (secondaryCell != null) {
                    cell1 = primaryCell;
                    cell2 = secondaryCell;
                } else {
                    cell1 = primaryCell;
                    simCount = 1;
                }
            } else {
                cell1 = secondaryCell;
                simCount = 1;
            }

            if (simCount == 1) {
                int network_gen = getNetworkGeneration(cell1.networkType, cell1.technology);
                switch (network_gen) {
                    case 0:
                        smallImage = R.mipmap.ic_qg;
                        break;
                    case 1:
                        smallImage = R.mipmap.ic_2g;
                        break;
                    case 2:
                        smallImage = R.mipmap.ic_2p5g;
                        break;
                    case 3:
                        smallImage = R.mipmap.ic_3g;
                        break;
                    case 4:
                        smallImage = R.mipmap.ic_3p5g;
                        break;
                    case 5:
                        smallImage = R.mipmap.ic_4g;
                        break;
                    case 6:
                        smallImage = R.mipmap.ic_4gplus;
                        break;
                    default:
                        smallImage = R.mipmap.ic_qg;
                        break;
                }
            } else {
                // one icon for each pair of generations: first SIM * 7 + second SIM
                switch (getNetworkGeneration(cell1.networkType, cell1.technology) * 7 + getNetworkGeneration(cell2.networkType, cell2.technology)) {
                    // Each generation is 0 to 6, so the index runs from 0 to 48 with no two pairs
                    // colliding. For example, LTE on the first SIM with UMTS on the second gives 5
                    // * 7 + 3 = 38, which is ic_4g_3g. Any change to the generation range must
                    // change the multiplier and this table together.
                    case 0:
                        smallImage = R.mipmap.ic_qg_qg;
                        break;
                    case 1:
                        smallImage = R.mipmap.ic_qg_2g;
                        break;
                    case 2:
                        smallImage = R.mipmap.ic_qg_2p5g;
                        break;
                    case 3:
                        smallImage = R.mipmap.ic_qg_3g;
                        break;
                    case 4:
                        smallImage = R.mipmap.ic_qg_3p5g;
                        break;
                    case 5:
                        smallImage = R.mipmap.ic_qg_4g;
                        break;
                    case 6:
                        smallImage = R.mipmap.ic_qg_4gplus;
                        break;
                    case 7:
                        smallImage = R.mipmap.ic_2g_qg;
                        break;
                    case 8:
                        smallImage = R.mipmap.ic_2g_2g;
                        break;
                    case 9:
                        smallImage = R.mipmap.ic_2g_2p5g;
                        break;
                    case 10:
                        smallImage = R.mipmap.ic_2g_3g;
                        break;
                    case 11:
                        smallImage = R.mipmap.ic_2g_3p5g;
                        break;
                    case 12:
                        smallImage = R.mipmap.ic_2g_4g;
                        break;
                    case 13:
                        smallImage = R.mipmap.ic_2g_4gplus;
                        break;
                    case 14:
                        smallImage = R.mipmap.ic_2p5g_qg;
                        break;
                    case 15:
                        smallImage = R.mipmap.ic_2p5g_2g;
                        break;
                    case 16:
                        smallImage = R.mipmap.ic_2p5g_2p5g;
                        break;
                    case 17:
                        smallImage = R.mipmap.ic_2p5g_3g;
                        break;
                    case 18:
                        smallImage = R.mipmap.ic_2p5g_3p5g;
                        break;
                    case 19:
                        smallImage = R.mipmap.ic_2p5g_4g;
                        break;
                    case 20:
                        smallImage = R.mipmap.ic_2p5g_4gplus;
                        break;
                    case 21:
                        smallImage = R.mipmap.ic_3g_qg;
                        break;
                    case 22:
                        smallImage = R.mipmap.ic_3g_2g;
                        break;
                    case 23:
                        smallImage = R.mipmap.ic_3g_2p5g;
                        break;
                    case 24:
                        smallImage = R.mipmap.ic_3g_3g;
                        break;
                    case 25:
                        smallImage = R.mipmap.ic_3g_3p5g;
                        break;
                    case 26:
                        smallImage = R.mipmap.ic_3g_4g;
                        break;
                    case 27:
                        smallImage = R.mipmap.ic_3g_4gplus;
                        break;
                    case 28:
                        smallImage = R.mipmap.ic_3p5g_qg;
                        break;
                    case 29:
                        smallImage = R.mipmap.ic_3p5g_2g;
                        break;
                    case 30:
                        smallImage = R.mipmap.ic_3p5g_2p5g;
                        break;
                    case 31:
                        smallImage = R.mipmap.ic_3p5g_3g;
                        break;
                    case 32:
                        smallImage = R.mipmap.ic_3p5g_3p5g;
                        break;
                    case 33:
                        smallImage = R.mipmap.ic_3p5g_4g;
                        break;
                    case 34:
                        smallImage = R.mipmap.ic_3p5g_4gplus;
                        break;
                    case 35:
                        smallImage = R.mipmap.ic_4g_qg;
                        break;
                    case 36:
                        smallImage = R.mipmap.ic_4g_2g;
                        break;
                    case 37:
                        smallImage = R.mipmap.ic_4g_2p5g;
                        break;
                    case 38:
                        smallImage = R.mipmap.ic_4g_3g;
                        break;
                    case 39:
                        smallImage = R.mipmap.ic_4g_3p5g;
                        break;
                    case 40:
                        smallImage = R.mipmap.ic_4g_4g;
                        break;
                    case 41:
                        smallImage = R.mipmap.ic_4g_4gplus;
                        break;
                    case 42:
                        smallImage = R.mipmap.ic_4gplus_qg;
                        break;
                    case 43:
                        smallImage = R.mipmap.ic_4gplus_2g;
                        break;
                    case 44:
                        smallImage = R.mipmap.ic_4gplus_2p5g;
                        break;
                    case 45:
                        smallImage = R.mipmap.ic_4gplus_3g;
                        break;
                    case 46:
                        smallImage = R.mipmap.ic_4gplus_3p5g;
                        break;
                    case 47:
                        smallImage = R.mipmap.ic_4gplus_4g;
                        break;
                    case 48:
                        smallImage = R.mipmap.ic_4gplus_4gplus;
                        break;
                    default:
                        smallImage = R.mipmap.ic_qg_qg;
                        break;
                }
            }

            if (!cell1.noSignal) {
                cell1Text = cell1.getSignalText();
            } else {
                cell1Text = "--";
            }
            if (simCount == 2) {
                if (!cell2.noSignal) {
                    cell2Text = cell2.getSignalText();
                } else {
                    cell2Text = "--";
                }
            }

            // short cut for no UI update
            if (cell1Text.equals(lastSim1Text)) {
                // The early return needs two SIMs, both texts unchanged from the last shown
                // values, and updateText false. cell2Text is null when only one record is present,
                // and the simCount test keeps it from being dereferenced.
                if (simCount == 2 && cell2Text.equals(lastSim2Text)) {
                    if (updateText == false) {
                        return;
                    }
                }
            }

            if (assetVersion > 580) {
                CellInfoUtils.checkReleaseFile(getAssets(), getResources());
            }

            // These are stored only after the skip test, so the next comparison is made against
            // the text last sent to the notification.
            lastSim1Text = cell1Text;
            lastSim2Text = cell2Text;

            // The small icon is replaced only on data connection, data activity or a forced text
            // update. Otherwise the icon set earlier stays in place.
            showNotification(smallImage, simCount, false, (primaryDataConn || primaryDataActivity || secondaryDataConn || secondaryDataActivity || updateText));
        }
    }

    /**
     * From API 26 the framework builder is used, before it the compat builder, as
     * setupNotifications made them. If that builder is still null
     * nothing happens. Any exception is swallowed so that a notification failure cannot end the
     * update that called this.
     */
    private void showNotification(int smallImage, int simCount, boolean ongoing, boolean showSmallImage) {

        if (Build.VERSION.SDK_INT >= 26) {
            try {
                if (notificationBuilder != null) {
                    notificationBuilder.setOngoing(ongoing);
                    if (showSmallImage) {
                        notificationBuilder.setSmallIcon(smallImage);
                    }
                    updateNotification(simCount);
                }
            } catch (Exception e) {
            }
        } else {
            try {
                if (compatBuilder != null) {
                    compatBuilder.setOngoing(ongoing);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // 2 is the maximum notification priority. Older platforms do not support
                        // the priority call.
                        compatBuilder.setPriority(2);
                    }
                    if (showSmallImage) {
                        compatBuilder.setSmallIcon(smallImage);
                    }
                    updateNotification(simCount);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Always returns 0 to 6, and updateNotification relies on that range to pack two generations
     * into one switch index. 0 means unknown, 5 means LTE and 6 means carrier aggregation.
     */
    public static int getNetworkGeneration(int networkType, String technology) {
        int network_gen;

        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                // The technology string is read only when the reported network type is UNKNOWN.
                // Null or an unlisted string gives 0.
                if (technology == null) {
                    network_gen = 0;
                } else {
                    switch (technology) {
                        case "GSM":
                            network_gen = 1;
                            break;
                        case "UMTS":
                            network_gen = 3;
                            break;
                        case "LTE":
                            network_gen = 5;
                            break;
                        case "LTECDMA":
                            network_gen = 5;
                            break;
                        case "CDMA":
                            network_gen = 3;
                            break;
                        default:
                            network_gen = 0;
                            break;
                    }
                }
                break;

            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                network_gen = 2;
                break;

            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                network_gen = 3;
                break;

            // Plain CDMA and GSM rank 1, below GPRS, EDGE and 1xRTT at 2, so they get a different
            // icon.
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_GSM:
                network_gen = 1;
                break;

            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                network_gen = 4;
                break;

            case TelephonyManager.NETWORK_TYPE_LTE:
                network_gen = 5;
                break;

            case 19: // LTE carrier aggregation
                network_gen = 6;
                break;

            default:
                network_gen = 0;
                break;
        }

        return network_gen;
    }

    /**
     * Only the first record of each list is used, and two empty lists change nothing. All service
     * and data flags are passed as true, so the icon and text are always refreshed.
     */
    public void updateFromCellLists(ArrayList<CellRecord> p, ArrayList<CellRecord> s) {

        if (p.size() == 0 && s.size() == 0) {
            return;
        }
        if (p.size() > 0) {
            if (s.size() > 0) { // 2 SIMs
                updateNotification(p.get(0), true, true, true, s.get(0), true, true, true, true);
            } else {
                updateNotification(p.get(0), true, true, true, null, false, false, false, true);
            }
        } else {
            updateNotification(null, false, false, false, s.get(0), true, true, true, true);
        }
    }

    /**
     * Both target lists are replaced, not appended to, keeping only the newest entries. For
     * example, 120 history entries with hL = 100 copy indices 20 to 119. A limit of zero or less
     * copies nothing. hL2 is only stored here.
     */
    public void updateHistory(ArrayList<CellEntry> cH, int hL, ArrayList<CellEvent> cEs, int eL, long hT, int hL2) {

        cellHistory.clear();
        cellEntries.clear();

        int cH_start = 0;
        if (cH.size() > hL) {
            cH_start = cH.size()-hL;
        }
        for (int i = cH_start; i < cH.size();i++) {
            cellHistory.add(cH.get(i));
        }

        int cE_start = 0;
        if (cEs.size() > eL) {
            cE_start = cEs.size() - eL;
        }
        for (int i = cE_start; i < cEs.size(); i++) {
            cellEntries.add(cEs.get(i));
        }

        historyTimestamp = hT;
        historyLimit = hL2;
    }

    public void showToast(int messageId, int length) {
        if (getApplicationContext() != null) {
            Toast.makeText(getApplicationContext(), messageId, length).show();
        }
    }

    /**
     * Detects the menu type by comparing its runtime class name with a string resource, not by
     * instanceof.
     */
    boolean isContextMenu(Menu menu) {
        return menu.getClass().getSimpleName().equals(getString(R.string.menu_builder));
    }

    /**
     * Shows an error dialog and writes nothing if the folder cannot be created. mkdir creates only
     * the last path element, so the parent must already exist.
     */
    public void writeReadme(File outdir) {

        String[] readmeContent = CellInfoUtils.getReadmeLines();

        boolean folderCreated = true;

        if (!outdir.exists()) {
            folderCreated = outdir.mkdir();
        }

        if (!folderCreated) {
            TextDialog.newInstance(getString(R.string.error_folder_creation) + getString(R.string.emailaddress), getString(R.string.problem), true).show(getSupportFragmentManager(), "dPP");
            return;
        }

        // create rest of filepath
        String filename = getString(R.string.readme_filename);
        // create/recreate file
        File file = new File(outdir, filename);
        // Deleting first makes the file hold only the new lines and none of the old content.
        if (file.exists()) file.delete();

        CellInfoUtils.writeLines(file, readmeContent);

        // Tell the media scanner about the new file so that it is
        // immediately available to the user.
        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(file)));
    }

    /**
     * Returns false on any exception, and the file may then be partly written. The parcel is
     * recycled in both cases, and it must not be used after this returns.
     */
    public boolean saveBundle(Bundle bundle, String filename) {

        Parcel parcel = Parcel.obtain();

        try {
            FileOutputStream fo = openFileOutput(filename, Context.MODE_PRIVATE);
            bundle.writeToParcel(parcel, 0);
            byte[] bytes = parcel.marshall();
            fo.write(bytes);
            fo.flush();
            fo.close();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Returns false both when the file is absent and when deleting fails, so callers cannot tell
     * the two apart.
     */
    public boolean deleteInternalFile(String filename) {
        try {
            File dir = getApplicationContext().getFilesDir();
            File file = new File(dir.getAbsolutePath(), filename);
            if (file.exists()) {
                return file.delete();
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Mode 1 reports only the first slot's type name. Any other mode adds the type code and the
     * second slot if there is one. With no SIM info the text falls back to "Phone Type : null".
     * The manager is used only when the device has no telephony feature.
     */
    public String getPhoneTypeInfo(TelephonyManager manager, int mode) {
        int size = simInfos.size();
        String info;
        if (mode == 1) {
            if (size > 0) {
                info = "Phone Type : " + simInfos.get(0).phoneTypeName;
            } else {
                info = "";
            }
        } else {
            if (size > 0) {
                info = "Current Phone Type 1: " + simInfos.get(0).phoneTypeName + " (" + simInfos.get(0).phoneTypeCode + ")";
            } else {
                info = "";
            }
            if (size > 1) {
                info = info + "\nCurrent Phone Type 2: " + simInfos.get(1).phoneTypeName + " (" + simInfos.get(1).phoneTypeCode + ")";
            }
        }
        if (info.equals("")) {
            info = "Phone Type : null";
        }
        if (size > 0) {
            if (hasPhoneStatePermission) {
                info = info + "\nWorld phone : " + simInfos.get(0).worldPhone;
            } else {
                info = info + "\nWorld phone : no READ_PHONE_STATE permission";
            }
        }
        String result;
        if (hasTelephony) {
            result = info + "\nTelephony: Yes";
        } else {
            String noTelephony = info + "\nTelephony: No";
            if (hasPhoneStatePermission) {
                // Without telephony, a non-null device id or SIM serial is taken as a sign of a
                // SIM. A SecurityException here is reported in the text rather than thrown.
                try {
                    result = manager.getDeviceId() == null && manager.getSimSerialNumber() == null ? noTelephony
                            : noTelephony + " / has SIM: true";
                } catch (SecurityException e) {
                    result = noTelephony + " / Exception";
                }
            } else {
                result = noTelephony + " / READ_PHONE_STATE not granted";
            }
        }
        return result;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no, boolean canCancel) {
        new AlertDialog.Builder(this).setCancelable(canCancel)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok_button), yes)
                .setNegativeButton(getString(R.string.cancel_button), no)
                .create().show();
    }

    private void showReleaseNotes(AlertDialog.Builder ad) {
        // AppDialogs fills the release notes into the builder and shows it.
        new AppDialogs().fillWhatsNewDialog(this, ad);
    }

    /**
     * Null and finished tasks are left alone. cancel(true) may interrupt a running background
     * step.
     */
    private void cancelCellInfoTask(CellScanTask task) {
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
    }

    private void cancelSystemInfoTask(SystemInfoTask task) {
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
    }

    /**
     * True only on an exact match between the identifier and the encoded SKU. A null identifier
     * yields false.
     */
    boolean matchesSubscription(Purchase s) {
        String ret = s.getDeveloperPayload();
        String compString = encodeBase64(removeAdsSku);
        if (compString.equals(ret)) {
            return true;
        } else {
            return false;
        }
    }

    private void prepareExtras() {
    }

    private int getDefaultSlot() {
        return 1;
    }

    private void restoreState(Bundle sis) {
    }

    public boolean hasCellInfoSupport() {
        return false;
    }

    // Builds the system info text in the background and shows it in a dialog.
    private class SystemInfoTask extends AsyncTask<Void, Void, Void> {
        String systemInfo;

        public SystemInfoTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Checked before the long build so a task started after cancellation does no work.
            // isBuilding is cleared again in onPostExecute or onCancelled.
            if (isTaskCancelled) {
                cancel(true);
                return null;
            }
            isBuilding = true;
            systemInfo = buildDebugInfo(cellInfoList, cellInfoListSecondary, cellLocation, cellLocation2, neighboringCells, primaryCells, secondaryCells, cellIds, primaryCell, secondaryCell, cellList, reflectionSysinfoEnabled);
            if (reflectionSysinfoEnabled)
                systemInfo += buildReport();
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showToast(R.string.system_info_preparing, Toast.LENGTH_SHORT);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Checked again here because cancellation may have been requested while the text was
            // being built. In that case no dialog is shown.
            if (isTaskCancelled) {
                cancel(true);
                return;
            }
            String title = getResources().getString(R.string.system_info);
            FeedbackDialog.newInstance(systemInfo, title).show(getSupportFragmentManager(), "dq39");
            isBuilding = false;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            isBuilding = false;
        }

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
            isBuilding = false;
        }
    }

    // Checks in the background whether a VPN is active.
    private class ConnectivityCheckTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // hasVpn keeps its previous value when there is no connectivity manager. It is set to
            // false if the check throws.
            if (connectivityManager != null) {
                try {
                    hasVpn = WifiNetworkInfo.isWifiConnected(connectivityManager);
                } catch (Exception e) {
                    hasVpn = false;
                }
            }
            return null;
        }
    }

    // Refreshes the SIM info of the slot given as the first parameter (0 = first SIM).
    private class SimUpdateTask extends AsyncTask<Integer, Void, Void> {
        int slot;
        int sim1State = -1;
        int sim2State = -1;

        @Override
        protected Void doInBackground(Integer... params) {
            // Slot 0 refreshes the first SIM. Any other value refreshes the second, and only when
            // more than one SIM is counted and two entries exist. A null or missing parameter
            // throws here.
            slot = params[0];
            int size = simInfos.size();
            // sim1State and sim2State keep the state read before the update and stay -1 for the
            // slot that was not touched.
            if (slot == 0) {
                if (size > 0) {
                    sim1State = simInfos.get(0).simState;
                    SimSlot simSlot = simInfos.get(0);
                    simSlot.update(getResources(), telephonyManager, adHelper, subscriptionManager, primaryCell, sim1Active, carrierName, cellApiEnabled);
                }
            } else {
                if (simCount > 1 && size > 1) {
                    sim2State = simInfos.get(1).simState;
                    SimSlot simSlot = simInfos.get(1);
                    simSlot.update(getResources(), telephonyManager, adHelper, subscriptionManager, secondaryCell, sim2Active, carrierName, cellApiEnabled);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }


	public int secondaryCellCount;
	boolean slowRefreshDue;

	boolean refreshDue;
	int primaryInterval = 3;
	int secondaryInterval = 5;
	int slowRefreshInterval = 10;
	List<NeighboringCellInfo> neighborCellsSecond;

	private class CellScanTask extends AsyncTask<Void, Void, Void>
	{
		private CellLocation getServingCellLocation()
		{
			// Without location permission no location is returned at all.
			if (!hasLocationPermission) return null;
			CellLocation location = null;
			if (simCount == 1)
			{
				// On a single SIM, a CDMA location from the manager is preferred over the
				// reader's.
				if (cdmaActive)
				{
					try
					{
						location = telephonyManager.getCellLocation();
					}
					catch (Exception e) { }
				}
				if (location != null) return location;
				// an all-MAX_VALUE location means the reader has no cell
				if (primaryCell == null || primaryCell.cellLocation == null || primaryCell.cellLocation.toString().equals("[2147483647,2147483647,2147483647]")) return null;
				return primaryCell.cellLocation;
			}
			if (primaryCell != null && primaryCell.cellLocation != null) return primaryCell.cellLocation;
			if (adHelper != null)
			{
				try
				{
					location = adHelper.getCellLocation(0);
				}
				catch (Exception e) { }
			}
			// The per-subscription manager is tried only for CDMA, with a nonnegative subscription
			// id and a manager present for that slot.
			if (cdmaActive && location == null && subscriptionIds[0] >= 0 && telephonyManagers.size() > 0)
			{
				try
				{
					return telephonyManagers.get(0).getCellLocation();
				}
				catch (Exception e)
				{
					return location;
				}
			}
			return location;
		}
		private CellLocation getNeighborCellLocation()
		{
			CellLocation location = null;
			// A second location exists only with permission and more than one SIM.
			if (hasLocationPermission && simCount != 1)
			{
				if (secondaryCell != null && secondaryCell.cellLocation != null) return secondaryCell.cellLocation;
				if (adHelper != null)
				{
					try
					{
						location = adHelper.getCellLocation(1);
					}
					catch (Exception e) { }
				}
				if (cdmaActive && location == null && subscriptionIds[1] >= 0 && telephonyManagers.size() > 1)
				{
					try
					{
						location = telephonyManagers.get(1).getCellLocation();
					}
					catch (Exception e) { }
				}
			}
			return location;
		}
		private void loadNeighboringCells()
		{
			// Neighboring cells are queried only below API 23. On newer devices the lists are left
			// as they are.
			if (Build.VERSION.SDK_INT >= 23) return;
			if (!hasLocationPermission)
			{
				if (neighboringCells != null)
				{
					neighboringCells.clear();
					neighboringCells = null;
				}
				if (neighborCellsSecond != null)
				{
					neighborCellsSecond.clear();
					neighborCellsSecond = null;
				}
				return;
			}
			try
			{
				// A single SIM, API 19 or above, or a missing helper all use the plain manager.
				// With the helper present, slot 0 is refreshed through it only while adsVisible is
				// true.
				if (simCount == 1 || sdkVersion >= 19 || adHelper == null)
					neighboringCells = telephonyManager.getNeighboringCellInfo();
				else if (!adsVisible) { neighboringCells = telephonyManager.getNeighboringCellInfo(); neighborCellsSecond = null; }
				else neighboringCells = adHelper.getNeighboringCellInfo(0);
			}
			catch (SecurityException ex)
			{
				// When permission is refused, both lists are dropped so that stale neighbors are
				// not shown.
				if (neighboringCells != null) { neighboringCells.clear(); neighboringCells = null; }
				if (neighborCellsSecond != null) { neighborCellsSecond.clear(); neighborCellsSecond = null; }
			}
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// The cancel check runs before collectRunning is set, so an early exit never marks a
			// scan as running.
			if (cancelled) { cancel(true); return null; }
			collectRunning = true;
			cellLocation = getServingCellLocation();
			cellLocation2 = getNeighborCellLocation();

			cellInfoList = getCellInfo();

			if (Build.VERSION.SDK_INT < 23) loadNeighboringCells();

			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values)
		{
			super.onProgressUpdate(values);
		}

		void updateRssiLabel()
		{
			signalLabel = isRscpNeighbor ? getString(R.string.servingrssi_neighborrscp_dbm) : getString(R.string.rssi_dbm);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if (cancelled) { cancel(true); return; }
			Resources local5 = getResources();

			int slotCount = simInfos.size();
			dataSimActive = shouldRefresh(cellLocation, cellLocation2, local5);

			updateCdmaFlags(slotCount);

			// baseTime and secondaryCellCount are 1 here, so the counts computed later become last
			// indices.
			baseTime = 1;
			secondaryCellCount = 1;

			elapsedTime = 0;
			secondaryCount = 0;
			matchTotal = 0;
			maxSignal = 0;
			// The lists are emptied every pass because collectCellsApi17 only ever appends to
			// them.
			primaryCells.clear();
			secondaryCells.clear();
			cellListThree.clear();
			cellIds.clear();

			// Each flag comes true once every interval passes. With primaryInterval 3, that
			// happens at currentIndex 2, 5, 8 and so on. All three intervals must be nonzero, or
			// the modulo throws.
			scanEnabled = (1 + currentIndex) % primaryInterval == 0;
			refreshDue = (1 + currentIndex) % slowRefreshInterval == 0;
			slowRefreshDue = (1 + currentIndex) % secondaryInterval == 0;

			// The second slot's task runs only with more than one SIM.
			new SimUpdateTask().execute(0);
			if (simCount > 1) new SimUpdateTask().execute(1);

			// The helper support check is repeated only on slow-refresh passes.
			if (refreshDue) adsVisible = isPhoneListenerSupported(adHelper);

			CellSequencer sourceB = new CellSequencer(toSnapshots(cellInfoList), simInfos.size(), bandsEnabled, 1);
			cellInfoListSecondary = sortCellInfos(cellInfoList, sourceB);
			boolean skipDetailedUpdate;
			// A null result means the original order stands.
			if (cellInfoListSecondary == null)
			{
				collectCells(local5, cellInfoList, sourceB, activeSlots);
				skipDetailedUpdate = shouldSkip(cellInfoList);
			}
			else
			{
				collectCells(local5, cellInfoListSecondary, sourceB, activeSlots);
				skipDetailedUpdate = shouldSkip(cellInfoListSecondary);
			}
			cellFlags[0] = primaryCells.size() > 0 && dataSimActive;
			// Index 1 is written only when more than one SIM exists.
			if (simCount > 1) cellFlags[1] = secondaryCells.size() > 0 && dataSimActive;
			setSimPattern(measureCount);
			if (appVersionCode > 604 && currentIndex == 12 && cachedValue == null) gaugeLocked = true;
			updateCellGroups(primaryCells, secondaryCells);

			// Both counts are capped at lastState.
			cellsSeen = Math.min(lastState, matchTotal);
			lastCellCount = Math.min(lastState, maxSignal);
			// In mode 1 the primary lists lead. In any other mode the arguments are swapped, and
			// the mode is passed zero-based.
			if (displayMode == 1)
			{
				processCells(primaryCells, secondaryCells, cellPager, infoStore, elapsedTime, matchTotal, cellsSeen, displayMode - 1, skipDetailedUpdate);
			}
			else
			{
				processCells(secondaryCells, primaryCells, infoStore, cellPager, secondaryCount, maxSignal, lastCellCount, displayMode - 1, skipDetailedUpdate);
			}
			refreshWifiScan();
			appVersionCode++;
			assetVersion++;
			computeBinWidth();
			// The B bounds are copied only after computeBinWidth has run.
			boundsMinB = boundsMinA;
			boundsMaxB = boundsMaxA;
			updateFromCellLists(primaryCells, secondaryCells);
			// collectRunning is also cleared in both onCancelled variants, so a cancelled scan
			// never leaves it set.
			collectRunning = false;
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			collectRunning = false;
		}

		@Override
		protected void onCancelled(Void result)
		{
			super.onCancelled(result);
			collectRunning = false;
		}

		// Returns the cells in the source's order, or null when that order is unchanged or does not fit.
		private List<CellInfo> sortCellInfos(List<CellInfo> cells, CellSequencer signalSource)
		{
			// cellListNewChange always starts with true. Its second entry tells whether this call
			// returned a reordered list.
			cellListNewChange = new ArrayList<>();
			cellListNewChange.add(true);
			boolean inOrder = true;
			// Any entry of order that differs from its position makes the list count as reordered.
			// For example, order [0,1,2] returns null, while order [2,0,1] over three cells
			// returns [c2,c0,c1].
			for (int position = 0; position < signalSource.orderedIndex.size(); position++)
			{
				if (signalSource.orderedIndex.get(position) != position)
				{
					inOrder = false;
					break;
				}
			}
			if (inOrder)
			{
				cellListNewChange.add(false);
				return null;
			}
			// A reordering is applied only when order has exactly one entry per cell. On any size
			// mismatch the caller keeps the original list.
			if (cells.size() == signalSource.orderedIndex.size())
			{
				List<CellInfo> sorted = new ArrayList<>();
				for (int listIndex = 0; listIndex < cells.size(); listIndex++)
				{
					sorted.add(cells.get(signalSource.orderedIndex.get(listIndex)));
				}
				cellListNewChange.add(true);
				return sorted;
			}
			cellListNewChange.add(false);
			return null;
		}

		private void collectCells(Resources resources, List<CellInfo> cells, CellSequencer signalSource, int simModel)
		{
			// Mode 0 falls back to legacy telephony when there is no cell info or its first entry
			// is null. Mode 1 never falls back. Mode 2 always uses legacy telephony.
			if (simModel == 0)
			{
				if (cells != null && cells.size() != 0)
				{
					if (cells.get(0) != null)
					{
						cellApiEnabled = true;
						collectCellsApi17(resources, cells, signalSource);
					}
					else
					{
						cellApiEnabled = false;
						updateCells(resources);
					}
				}
				else
				{
					cellApiEnabled = false;
					updateCells(resources);
				}
			}
			else if (simModel == 1)
			{
				if (cells != null && cells.size() != 0 && cells.get(0) != null)
				{
					cellApiEnabled = true;
					collectCellsApi17(resources, cells, signalSource);
				}
				else
				{
					cellApiEnabled = false;
				}
			}
			else if (simModel == 2)
			{
				updateCells(resources);
			}
			else if (simModel == 3)
			{
				// cell info is only used while on LTE
				String networkLabel = AppConstants.networkTypeName(telephonyManager.getNetworkType());
				if (networkLabel != null && networkLabel.equals("LTE"))
				{
					if (cells != null && cells.size() != 0 && cells.get(0) != null)
					{
						collectCellsApi17(resources, cells, signalSource);
					}
					else
					{
						updateCells(resources);
					}
				}
				else
				{
					updateCells(resources);
				}
			}
		}

		private void collectCellsApi17(final Resources local5, final List<CellInfo> cellInfoList2, CellSequencer signalSource2)
		{
			// Below API 17 there is no CellInfo, so the legacy telephony path is used instead.
			if (Build.VERSION.SDK_INT < 17) { cellApiEnabled = false; updateCells(local5); }
			if (Build.VERSION.SDK_INT < 17) return;
			String secondaryTypeName = null;
			String secondaryPrimaryTypeName = null;

			int slotCount = simInfos.size();
			int cellIndex = 0;
			int previousSlot = 0;
			int slotACount = 0;
			int slotBCount = 0;
			boolean awaitingSecondary = true;
			updateSimFlags(slotCount);
			// reorderCells must return at least two flags, one per SIM slot.
			cellFlags2 = reorderCells(local5, cellInfoList2, slotCount);
			boolean sim1Flag = cellFlags2.get(0);
			boolean sim2Flag = cellFlags2.get(1);
			boolean anySimFlag = sim1Flag || sim2Flag;

			for (CellInfo item : cellInfoList2)
			{
				CellRecord cellRecord = new CellRecord(local5, item, signalSource2, neighboringCells, cellIndex, telephonyManager, adHelper, simInfos, primaryCell, secondaryCell, cellLocation, cellLocation2, bandMap, bandMapSecondary, bandMapTertiary, carrierName, cellIds, previousSlot, sim1Flag, simMode2 == 1, isCdma, baseTime, anySimFlag, showDetails);
				// A single SIM has only slot 0, so any higher slot a record reports is folded into
				// it.
				if (simCount == 1 && cellRecord.slot > 0)
				{
					cellRecord.slot = 0;
				}
				// previousSlot is the highest slot seen so far and is handed to the next record.
				previousSlot = cellRecord.slot > previousSlot ? cellRecord.slot : previousSlot;
				if (cellRecord.slot == 0)
				{
					// The CDMA flag is taken from the first cell only when it is registered, has a
					// known network type, and no legacy location was found.
					if (cellIndex == 0 && cellRecord.registered && cellLocation == null && cellRecord.networkType != 0)
					{
						isCdma = AppConstants.isCdmaNetworkType(cellRecord.networkType);
					}
					// On a single SIM, unregistered GSM cells are held back. They are appended
					// after the loop, so they always end up after every other slot-0 cell.
					if (simCount == 1 && !cellRecord.registered && "GSM".equals(cellRecord.technology))
					{
						cellListThree.add(cellRecord);
					}
					else primaryCells.add(cellRecord);

					// The network type is resolved once, from the first slot-0 cell, and is reused
					// for every later slot-0 cell in this pass.
					if (secondaryPrimaryTypeName == null)
					{
						secondaryPrimaryTypeName = resolveNetworkType(primaryCells, slotCount, cellRecord.slot);
					}
					matchTotal += matchNetworkType(secondaryPrimaryTypeName, cellRecord);

					if (displayMode == 1)
					{
						// This is the cell's position among slot-0 cells: its overall index minus
						// the slot-1 cells seen so far. For slots [0,1,0], the third cell gets 2 -
						// 1 = 1.
						int signalIndex = cellIndex - slotBCount;
						// Only the first lastState + baseTime slot-0 cells feed the signal range.
						// With baseTime 1 and lastState 3, that is positions 0 to 3.
						if (signalIndex < lastState + baseTime)
						{
							if (secondaryPrimaryTypeName.equals("LTE"))
							{
								updateSignalBounds(cellRecord, signalIndex, "RSRP");
							}
							else
							{
								updateSignalBounds(cellRecord, signalIndex, null);
							}
						}
					}
					slotACount++;
				}
				else if (cellRecord.slot == 1)
				{
					// Only the first registered slot-1 cell is bound to the second SIM and reader.
					// pendingIndex follows each slot-1 cell until that cell is found.
					if (awaitingSecondary)
					{
						pendingIndex = cellIndex;
						if (cellRecord.registered)
						{
							if (cellLocation2 == null && cellRecord.networkType != 0)
							{
								sim2Active = AppConstants.isCdmaNetworkType(cellRecord.networkType);
							}
							if (slotCount > 1)
							{
								cellRecord.bindSlot(simInfos.get(1), secondaryCell);
								if (simInfos.get(1).slotType == 5)
								{
									secondaryTypeName = cellRecord.technology;
								}
							}
							cellRecord.bindDetails(sdkVersion, secondaryCell, adHelper, primaryCells);
							cellRecord.bindReader(secondaryCell);
							awaitingSecondary = false;
						}
					}
					secondaryCells.add(cellRecord);
					if (secondaryTypeName == null)
					{
						secondaryTypeName = resolveNetworkType(secondaryCells, slotCount, cellRecord.slot);
					}
					maxSignal += matchNetworkType(secondaryTypeName, cellRecord);

					if (displayMode == 2)
					{
						int signalIndex = cellIndex - slotACount;
						if (signalIndex < lastState + secondaryCellCount)
						{
							if (secondaryTypeName.equals("LTE"))
							{
								updateSignalBounds(cellRecord, signalIndex, "RSRP");
							}
							else
							{
								updateSignalBounds(cellRecord, signalIndex, null);
							}
						}
					}
					slotBCount++;
				}
				cellIndex++;
			}
			boolean usePrimaryTrio = true;
			for (int trio = 0; trio < cellListThree.size(); trio++)
			{
				primaryCells.add(cellListThree.get(trio));
			}
			// A dual-SIM pass that produced no slot-1 cell still gets one record built from
			// secondaryCell. Its index is the total cell count.
			if (simCount > 1 && secondaryCells.size() == 0)
			{
				addSimCell(local5, secondaryCell, cellIndex);
			}
			if (getSimCellInfoCount() > 0)
			{
				// Subtracting baseTime turns a count into the last index. With four cells and
				// baseTime 1, elapsedTime becomes 3.
				elapsedTime = getSimCellInfoCount() - baseTime;
			}
			// The guard keeps matchTotal from going negative when no cell matched.
			if (matchTotal > 0)
			{
				matchTotal -= baseTime;
			}
			if (secondaryCells.size() > 0)
			{
				secondaryCount = secondaryCells.size() - baseTime;
				if (maxSignal > 0)
				{
					maxSignal -= baseTime;
				}
			}
			cellListThree.clear();
			if (displayMode3 == 3)
			{
				int primaryCellCount = CellRecord.countCells(primaryCells, false);
				int secondaryCellCount = CellRecord.countCells(secondaryCells, false);
				if (primaryCellCount == 2 && isCdma)
				{
					// With exactly two cells that are both registered, typed 3 and then 2, the
					// first cell is moved to the end, so the two swap places.
					final boolean kcodePattern = primaryCells.get(0).registered && primaryCells.get(0).cellType == 3 && primaryCells.get(1).registered && primaryCells.get(1).cellType == 2;
					usePrimaryTrio = kcodePattern;
					if (usePrimaryTrio)
					{
						primaryIndex = 1;
						primaryCells.add(primaryCells.get(0));
						primaryCells.remove(0);
					}
				}
				if (secondaryCellCount == 2 && sim2Active)
				{
					final boolean kcodePatternB = secondaryCells.get(0).registered && secondaryCells.get(0).cellType == 3 && secondaryCells.get(1).registered && secondaryCells.get(1).cellType == 2;
					usePrimaryTrio = kcodePatternB;
					if (usePrimaryTrio)
					{
						pendingIndex = 1;
						secondaryCells.add(secondaryCells.get(0));
						secondaryCells.remove(0);
					}
				}
			}
		}
	
        /**
         * Checks CDMA only for slots with no CellLocation and a non-zero network type. The second
         * slot is checked only when two or more SIMs are present.
         */
        private void updateSimFlags(int simSlots) {

            // Determine the availability of active CDMA connectivity
            if (cellLocation == null && simSlots > 0 && simInfos.get(0).networkType != 0) {
                isCdma = AppConstants.isCdmaNetworkType(simInfos.get(0).networkType);
            }

            // Determine the availability of active CDMA connectivity in dual SIM devices
            if (simCount > 1 && cellLocation2 == null && simSlots > 1 && simInfos.get(1).networkType != 0) {
                sim2Active = AppConstants.isCdmaNetworkType(simInfos.get(1).networkType);
            }
        }

        private void addSimCell(Resources res, CellInfoReader secCell, int cellCount) {

            // Needs a second slot entry; with fewer than two SIM infos nothing is added.
            if (simInfos.size() < 2) {
                return;
            }

            boolean active2 = simInfos.get(1).active;

            if (secCell != null && active2) {

                // Treated as CDMA only when SIM 2 has CDMA connectivity, techCode 6 and slotIndex
                // 1 all hold.
                boolean cdma2 = (sim2Active && simInfos.get(1).techCode == 6 &&  simInfos.get(1).slotIndex == 1);
                CellRecord rec2 = new CellRecord(getResources(), secCell, simInfos.get(1), cellCount, simCount, showDetails);

                // Uses the last identifier index, or 0 when the list is empty, so it never goes to
                // -1.
                int subId = cellIds.size() == 0 ? 0 : cellIds.size() - 1;
                rec2.simIndex = rec2.resolveSimIndex(telephonyManager, null, null, cellCount,
                        rec2.subscriptionId, rec2.lac, rec2.cid, simInfos, cellIds, simCount, subId, cdma2);

                // A second-SIM cell with an identity gets signal values. Otherwise it is added
                // only in mode 1, built from the reader's raw ids.
                if (sim2Active && secCell.identity != null) {
                    rec2.fillSignal(getResources(), secCell.mcc, secCell.mnc, secCell.rssi,
                            secCell.rsrp, secCell.rsrq, secCell, cdma2);
                    secondaryCells.add(rec2);

                    // Display mode 2 also widens the tracked signal range with this record.
                    if (displayMode == 2) {
                        updateSignalBounds(rec2, cellCount, null);
                    }
                } else if (simInfos.get(1).phoneType == 1) {

                    int lac = secCell.lac;
                    int cid = secCell.cid;
                    int pcid = secCell.psc;

                    // Zero, negative, 0x0FFFFFFF and Integer.MAX_VALUE all count as unavailable
                    // and are normalised to -1.
                    if (lac == 0x0FFFFFFF || lac == Integer.MAX_VALUE || lac <= 0) {
                        lac = -1;
                    }
                    if (cid == 0x0FFFFFFF || cid == Integer.MAX_VALUE || cid <= 0) {
                        cid = -1;
                    }
                    if (pcid == 0x0FFFFFFF || pcid == Integer.MAX_VALUE || pcid <= 0) {
                        pcid = -1;
                    }

                    if (adHelper != null && (cid <= 0 || cid >= 0x0FFFFFFF)) {

                        boolean listenFailed = false;
                        try {
                            adHelper.getCellLocation(1);
                            GsmCellLocation location = (GsmCellLocation) adHelper.getCellLocation(1);
                            if (location != null) { lac = location.getLac(); cid = location.getCid(); pcid = location.getPsc(); }
                        } catch (java.lang.Exception ex) {
                            if (0 != 0) {
                                try {
                                    GsmCellLocation location = (GsmCellLocation) null;
                                    lac = location.getLac();
                                    cid = location.getCid();
                                    pcid = location.getPsc();
                                } catch (java.lang.Exception ex2) {
                                    cid = secCell.cid;
                                    lac = secCell.lac;
                                    pcid = secCell.psc;
                                }
                            }
                            listenFailed = true;
                        }

                    }

                    rec2.setGsmData(res, secCell, cid, lac, pcid, cdma2);
                    secondaryCells.add(rec2);

                    if (displayMode == 2) {
                        updateSignalBounds(rec2, cellCount, null);
                    }
                }
            }
        }

        /**
         * Keeps cellIndex in [0, cellCount). It wraps only on exact equality, so it must start
         * below cellCount.
         */
        void advanceRotation() {

            cellIndex++;

            if (cellIndex == cellCount) {
                cellIndex = 0; // wrap around
            }
        }

        /**
         * Reorders cells in place so the cell to show first sits at index 0, and returns exactly
         * two flags: [rotate, robust]. primaryIndex ends as the position the chosen cell had
         * before the move.
         */
        private ArrayList<Boolean> reorderCells(Resources res, List<CellInfo> cells, final int simSlots) {

            boolean rotate = false;
            boolean robust = true;
            ArrayList<Boolean> booleans = new ArrayList<>();

            final int originalSize = cells.size();
            registeredCount = countRegisteredCells(cells, originalSize);
            primaryIndex = 0;
            pendingIndex = 0;

            boolean advanced, cdma35 = false, multiMode;

            // CellInfo exists only from API 17, so older devices get no reordering and robust is
            // false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Any simCount other than 1 takes the multi-SIM path. Exactly one SIM takes the
                // single-SIM rules below.
                if (simCount != 1) {

                    // Needs exactly two registered cells, a registered CDMA cell first, and at
                    // least two slot entries.
                    advanced = (isCdma || sim2Active) && originalSize > 1 && registeredCount == 2 &&
                            cells.get(0).getClass().equals(CellInfoCdma.class) && cells.get(0).isRegistered() && simSlots > 1;

                    // Applies only when exactly one SIM is inactive and only the other SIM's
                    // reader is present.
                    if (advanced && ((!simInfos.get(1).active && primaryCell != null && secondaryCell == null)
                            || (!simInfos.get(0).active && primaryCell == null && secondaryCell != null))) {

                        // The search order is fixed: last cell first, then index 1, then index 2
                        // upward. The first registered LTE match wins.
                        if ((cells.get(originalSize - 1).isRegistered() &&
                                cells.get(originalSize - 1).getClass().equals(CellInfoLte.class))) {
                            primaryIndex = originalSize - 1;
                            cdma35 = true;
                        } else {

                            cdma35 = false;

                            if (originalSize > 1 && cells.get(1).isRegistered() &&
                                    cells.get(1).getClass().equals(CellInfoLte.class)) {
                                primaryIndex = 1;
                                cdma35 = true;
                            } else {
                                for (int i = 2; i < originalSize; i++) {
                                    if (cells.get(i).isRegistered() &&
                                            cells.get(i).getClass().equals(CellInfoLte.class)) {
                                        cdma35 = true;
                                        primaryIndex = i;
                                        break;
                                    }
                                }
                            }
                        }

                        // Move the registered LTE cell to the front and the first cell to the end
                        if (cdma35) {
                            CellInfo cdma = cells.get(primaryIndex);
                            cells.remove(primaryIndex);
                            // Worked order for [A(CDMA), B, C, D(LTE)] with primaryIndex 3: remove
                            // D gives [A,B,C], append A gives [A,B,C,A], drop index 0 gives
                            // [B,C,A], then insert D to get [D,B,C,A]. The size never changes.
                            cells.add(cells.get(0));
                            cells.remove(0);
                            cells.add(0, cdma);
                        }
                    }

                    multiMode = simSlots > 1 &&
                            simInfos.get(0).active && simInfos.get(1).active;

                    // With one registered cell and both SIMs active, this decides whether that
                    // cell also belongs to SIM 2 by matching its MNC against both slots.
                    if (registeredCount == 1 && multiMode && cells.get(0).isRegistered() &&
                            primaryCell != null && secondaryCell != null) {

                        int mcc = -1;
                        int mnc = -1;
                        String cid;

                        // Reads the operator from the CellInfo text. The offset 5 skips "mMcc=",
                        // and the later offset 6 skips the space plus a five-character label that
                        // must come next.
                        int dbm = cells.get(0).toString().indexOf("mMcc");
                        int mod;

                        if (dbm != -1) {
                            mod = cells.get(0).toString().indexOf(" ", dbm);
                            cid = cells.get(0).toString().substring(dbm + 5, mod);
                            dbm = cells.get(0).toString().indexOf(" ", mod + 1);
                            String nid = cells.get(0).toString().substring(mod + 6, dbm);

                            // A parse failure leaves -1 in mcc or mnc, so the CellSnapshot2 fallback
                            // below is used if that pair is rejected.
                            try {
                                mcc = Integer.valueOf(cid);
                                mnc = Integer.valueOf(nid);
                            } catch (java.lang.Exception ignored) {
                            }
                        }

                        // A missing "mMcc" marker also sends the lookup to the decoder.
                        if (dbm == -1 || !CellRecord.isValidOperator(mcc, mnc)) {
                            CellSnapshot2 decoder = new CellSnapshot2(new CellSnapshot(-1, 0, cells.get(0)), 1);
                            mcc = decoder.mcc;
                            mnc = decoder.mnc;
                        }

                        if (CellRecord.isValidOperator(mcc, mnc) && simSlots > 1 &&
                                mnc == simInfos.get(1).mnc && mnc == secondaryCell.networkMnc) {
                            if (mnc == simInfos.get(0).mnc || mnc == primaryCell.networkMnc ||
                                    simInfos.get(0).techCode != 5) {
                                if (mnc == simInfos.get(0).mnc && mnc == primaryCell.networkMnc &&
                                        simInfos.get(0).techCode == 5) {

                                    cellIdentifiers.clear();
                                    cellIdMap.clear();

                                    CellRecord rec = new CellRecord(res,
                                            cells.get(0), null, neighboringCells, 0,
                                            telephonyManager, adHelper, simInfos, primaryCell,
                                            secondaryCell, cellLocation, cellLocation2,
                                            cellIdMap, cellIdMap, cellIdMap, carrierName,
                                            cellIdentifiers, 0, false, simMode2 == 1, isCdma,
                                            baseTime, false, showDetails);

                                    // A network code of 0 on either side never counts as a match.
                                    if (rec.networkCode == simInfos.get(1).slotNetworkCode &&
                                            rec.networkCode != 0 && simInfos.get(1).slotNetworkCode != 0) {
                                        rotate = true;
                                        // Duplicates the first cell so it sits at both index 0 and
                                        // index 1. The list grows by one, so originalSize no
                                        // longer matches cells.size().
                                        cells.add(0, cells.get(0));
                                    }

                                }
                            } else {

                                // Same duplication when SIM 1 cannot claim this operator, so the
                                // single registered cell is counted for both slots.
                                cells.add(0, cells.get(0));
                                rotate = true;

                            }
                        }
                    }

                    // Without a duplication, robust reports only whether a registered LTE cell was
                    // moved to the front.
                    if (!rotate) {
                        robust = cdma35;
                    }

                } else {

                    // A single cell, or none, is left as it is and marked not robust.
                    if (originalSize > 1) {
                        if (isCdma) {
                            if (cells.get(0).isRegistered()) {
                                cdma35 = false;
                                if (cells.get(0).getClass().equals(CellInfoCdma.class)) {

                                    if ((cells.get(originalSize - 1).isRegistered() &&
                                            cells.get(originalSize - 1).getClass().equals(CellInfoLte.class))) {
                                        primaryIndex = originalSize - 1;
                                        cdma35 = true;
                                    } else {
                                        if (originalSize > 1 && cells.get(1).isRegistered() &&
                                                cells.get(1).getClass().equals(CellInfoLte.class)) {
                                            primaryIndex = 1;
                                            cdma35 = true;
                                        } else {
                                            for (int y = 2; y < originalSize; y++) {
                                                if (cells.get(y).isRegistered() &&
                                                        cells.get(y).getClass().equals(CellInfoLte.class)) {
                                                    cdma35 = true;
                                                    primaryIndex = y;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    if (cdma35) {
                                        CellInfo cdma = cells.get(primaryIndex);
                                        cells.remove(primaryIndex);
                                        cells.add(cells.get(0));
                                        cells.remove(0);
                                        cells.add(0, cdma);
                                    } else {
                                        robust = false;
                                    }
                                } else {
                                    robust = false;
                                }
                            } else {
                                // Move the first registered cell to the front
                                for (CellInfo cell : cells) {
                                    if (cell.isRegistered()) {
                                        cells.remove(primaryIndex);
                                        cells.add(0, cell);
                                        booleans.add(rotate);
                                        booleans.add(robust);
                                        return booleans;
                                    }
                                    primaryIndex++;
                                }

                                robust = false;
                            }
                        } else if (!cells.get(0).isRegistered()) {
                            // Move the first registered cell to the front
                            for (CellInfo cell : cells) {
                                if (cell.isRegistered()) {
                                    cells.remove(primaryIndex);
                                    cells.add(0, cell);
                                    booleans.add(rotate);
                                    booleans.add(robust);
                                    return booleans;
                                }
                                primaryIndex++;
                            }

                            robust = false;
                        } else if (cells.get(0).getClass().equals(CellInfoCdma.class) && originalSize > 1 &&
                                cells.get(1).isRegistered() && cells.get(1).getClass().equals(CellInfoLte.class)) {
                            primaryIndex = 1;
                            moveCellInfo(cells, 0, originalSize - 1);
                        } else {
                            robust = false;
                        }
                    } else {
                        robust = false;
                    }
                }

            } else {
                robust = false;
            }

            booleans.add(rotate);
            booleans.add(robust);
            return booleans;
        }

    

        // Determine bin count and width, then lower the SIM 1 minimum to match the bin width
        public void computeBinWidth() {
            // Runs only when the SIM 1 and SIM 2 bounds differ in min or max; when they match,
            // binCount, binWidth and boundsMinA keep their old values.
            if (boundsMinA != boundsMinB || boundsMaxA != boundsMaxB) {
                // start with the maximum number of bins
                binCount = 8;
                double x_bar = 1.0 * (boundsMaxA - boundsMinA) / (binCount - 1);
                // A negative width means boundsMaxA is below boundsMinA; nothing is changed in
                // that case.
                if (x_bar < 0)
                    return;
                // With integer bounds this stops at the first binCount where the width reaches
                // exactly 1, that is binCount = range + 1. A range of 3 gives 4 bins. A zero range
                // runs down to one bin, where 0/0 gives NaN and ends the loop.
                while (x_bar < 1) {
                    binCount--;
                    x_bar = 1.0 * (boundsMaxA - boundsMinA) / (binCount - 1);
                }
                // With integer bounds the loop above always leaves a width of exactly 1 or NaN, so
                // this step only fires after the NaN case. It then sets two bins of width 0.
                if (binCount < 8 && x_bar != 1) {
                    binCount++;
                    x_bar = 1.0 * (boundsMaxA - boundsMinA) / (binCount - 1);
                }
                //-- round bin width up to nearest 1
                if (x_bar > 1) {
                    // Fewer bins are tried while rounding the width up would add more than half a
                    // unit. Range 10: 8 bins give 1.43, so try 7 bins, which give 1.67. That is
                    // close enough to 2, so the width becomes 2 with 7 bins.
                    double n_hb = Math.ceil(x_bar);
                    while (n_hb - x_bar > 1 / 2.0) {
                        binCount--;
                        double next = 1.0 * (boundsMaxA - boundsMinA) / (binCount - 1);
                        // Dropping a bin overshot the rounded width, so that bin is restored and
                        // the earlier width is kept.
                        if (next > n_hb) {
                            binCount++;
                            break;
                        } else if (next == n_hb) {
                            x_bar = next;
                            break;
                        }
                        x_bar = next;
                        n_hb = Math.ceil(x_bar);
                    }
                }
                //-- sets the bin width
                binWidth = (int) Math.ceil(x_bar);
                //- round down the bounds to match bin width limits
                boundsMinA = boundsMaxA - (binCount - 1) * binWidth;
            }
        }

        /**
         * A null record also clears signalLabel. An empty record keeps signalLabel, and a non-empty record leaves
         * cellId untouched.
         */
        private void updateCellLabel(CellRecord record) {
            if (record != null) {
                cellDetail = "";
                String networkType = record.technology;
                if (record.empty) {
                    cellLabel = "--";
                    cellId = null;
                    cellDetail = null;
                } else {
                    cellLabel = networkType + " - " + record.cellId;
                }
            } else {
                cellLabel = "--";
                cellId = null;
                cellDetail = null;
                signalLabel = null;
            }
        }

        /**
         * Each SIM's current group is kept as the "last" snapshot before it is replaced, and the
         * old/new pair is wrapped in a StateDiff. An empty list yields a placeholder
         * CellGroup(true) and adds nothing to history. records must not be null. records2 is only
         * read when simCount > 1; otherwise the SIM 2 fields stay as they were.
         */
        private void updateCellGroups(ArrayList<CellRecord> records, ArrayList<CellRecord> records2) {
            int sdkInt = Build.VERSION.SDK_INT;
            String netCode = CellInfoUtils.getCurrentDateTime();
            LocationSnapshot builder = new LocationSnapshot(null);
            if (records.size() > 0) {
                lastSnapshot = cellPages;
                cellPages = new CellGroup(records, currentIndex, builder, 50, sdkInt, netCode);
                addToHistory(records, cellHistoryA, builder, 50, sdkInt, netCode);
                cellPager = new StateDiff(lastSnapshot, cellPages);
            } else {
                lastSnapshot = cellPages;
                cellPages = new CellGroup(true);
                cellPager = new StateDiff(lastSnapshot, cellPages);
            }
            if (simCount > 1) {
                if (records2.size() > 0) {
                    lastHistorySnapshot = neighborPages;
                    neighborPages = new CellGroup(records2, currentIndex, builder, 50, sdkInt, netCode);
                    addToHistory(records2, cellHistoryB, builder, 50, sdkInt, netCode);
                    infoStore = new StateDiff(lastHistorySnapshot, neighborPages);
                } else {
                    lastHistorySnapshot = neighborPages;
                    neighborPages = new CellGroup(true);
                    infoStore = new StateDiff(lastHistorySnapshot, neighborPages);
                }
            }
        }

        private void addToHistory(ArrayList<CellRecord> records, ArrayList<CellGroup> history, LocationSnapshot builder,
                int size, int sdkInt, String netCode) {
            history.add(new CellGroup(records, currentIndex, builder, size, sdkInt, netCode));
            trimHistory(history);
        }

        // drop the oldest entries until the history fits its maximum size
        private void trimHistory(ArrayList<CellGroup> history) {
            while (history.size() > maxPages) {
                history.remove(0);
            }
        }
    

        /**
         * Returns null without location permission, so callers must handle a null list.
         */
        private List<CellInfo> getCellInfo() {
            return hasLocationPermission ? AppConstants.getAllCellInfo(telephonyManager) : null;
        }


    private void updateCells(Resources resources) {
      int simInfoCount = simInfos.size();
      // Nothing to read when neither SIM has a legacy location and the device has no dual-SIM
      // support.
      if (cellLocation == null && cellLocation2 == null && !dualSimAvailable) {
        return;
      }
      // Later steps read simInfos.get(0) unguarded, so an empty list must stop here.
      if (simInfoCount == 0) {
        return;
      }

      // Type is taken from the legacy location first, then from the reader, and defaults to GSM
      // when both are null.
      boolean isGsm;
      if (cellLocation != null) {
        isGsm = cellLocation instanceof GsmCellLocation;
      } else if (primaryCell != null) {
        isGsm = primaryCell.isGsm;
      } else {
        isGsm = true;
      }
      int index = 0;
      GsmCellLocation gsmCell = null;
      if (isGsm) {
        if (cellLocation != null) {
          try {
            gsmCell = (GsmCellLocation) cellLocation;
          } catch (Exception ex) {
            CdmaCellLocation checkCdma;

            try {
              checkCdma = (CdmaCellLocation) cellLocation;
            } catch (Exception ex2) {
              checkCdma = null;
            }

            if (checkCdma != null && cellLocation instanceof CdmaCellLocation) {
              isCdma = true;
            }
            gsmCell = null;
            isGsm = false;
          }
        }
      }
      boolean dualSim = simInfos.get(0).hasOperator;
      // A networkType of 0 carries no information, so the CDMA guess from the network type is made
      // only when it is nonzero and there is no legacy location.
      if (cellLocation == null && simInfos.get(0).networkType != 0) {
        isCdma = AppConstants.isCdmaNetworkType(simInfos.get(0).networkType);
      }
      if (!isCdma) {
        if (cellLocation != null && cellLocation instanceof CdmaCellLocation) {
          isCdma = true;
        }
      }
      if (simCount > 1 && cellLocation2 == null && simInfos.get(1).networkType != 0) {
        sim2Active = AppConstants.isCdmaNetworkType(simInfos.get(1).networkType);
      }
      CellRecord item = null;
      boolean createItem = true;
      // && binds tighter than ||, so the first clause reads (!isCdma || (dataEnabled &&
      // dataConnected)). Outside this case the record is always created. Inside it, the record
      // needs an available SIM, a reader and a nonzero dataState.
      if ((!isCdma || simInfos.get(0).dataEnabled && simInfos.get(0).dataConnected)
          && (!dualSim || !dualSimAvailable)
          && (!dualSim || primaryCell == null)) {
        createItem = simInfos.get(0).available && primaryCell != null && primaryCell.dataState != 0;
      }
      if (createItem) {
        item = new CellRecord(getResources(), telephonyManager, simInfos.get(0),
            primaryCell, 0, carrierName, simCount, showDetails);
        item.simIndex = item.resolveSimIndex(telephonyManager,
            null, null, 0, item.subscriberId, item.mcc, item.mnc, simInfos,
            cellIds, simCount, 0, false);
      }
      if (item != null) {
        if (isCdma) {
          if (cellLocation == null) {
            item.setCdmaData(resources, -1, -1, -1, -1, -1, primaryCell, false);
            primaryCells.add(item);
            elapsedTime = getSimCellInfoCount() - baseTime;
            updateSignalBounds(item, 0, null);
            return;
          }
          CdmaCellLocation cdmaCell = (CdmaCellLocation) cellLocation;
          int systemId = cdmaCell.getSystemId();
          int networkId = cdmaCell.getNetworkId();
          int bsid = cdmaCell.getBaseStationId();
          int latitude;
          int longitude;

          // Integer.MAX_VALUE is the platform's "unavailable" coordinate and 0 is also treated as
          // absent. Both become -1 for latitude and longitude alike.
          if (cdmaCell != null && cdmaCell.getBaseStationLatitude() != Integer.MAX_VALUE
              && cdmaCell.getBaseStationLatitude() != 0) {
            latitude = cdmaCell.getBaseStationLatitude();
            longitude = cdmaCell.getBaseStationLongitude();
          } else {
            latitude = -1;
            longitude = -1;
          }
          item.setCdmaData(getResources(), systemId, networkId, bsid, latitude, longitude,
              primaryCell, false);
          primaryCells.add(item);
          updateSignalBounds(item, 0, null);
          if (neighboringCells != null && neighboringCells.size() != 0) {
            // The serving cell holds index 0, so neighbours are numbered from 1.
            index = 1;
            for (NeighboringCellInfo n : neighboringCells) {
              CellRecord item2 = new CellRecord(resources, primaryCell,
                  n, index, simCount, showDetails);
              primaryCells.add(item2);
              index++;
            }
          } else {
            index = 1;
          }
          elapsedTime = getSimCellInfoCount() - baseTime;
        } else if (isGsm) {
          // A location that is not a GsmCellLocation is dropped, so the -1 fallback below is used
          // instead of a failed cast later.
          if (cellLocation != null && gsmCell == null) {
            try {
              gsmCell = (GsmCellLocation) cellLocation;
            } catch (Exception ex) {
              cellLocation = null;
              gsmCell = null;
            }
            if (gsmCell == null) {
              cellLocation = null;
            }
          }
          // With no location, cid, lac and psc are all -1, and the second SIM's record still
          // starts at index 1.
          if (cellLocation == null) {
            item.setGsmData(resources, primaryCell, -1, -1, -1, false);
            primaryCells.add(item);
            updateSignalBounds(item, 0, null);
            elapsedTime = getSimCellInfoCount() - baseTime;
            addSecondaryCells(resources, 1);
            return;
          }
          // 268435455 marks an unknown cell id
          refresh: {
            if (adHelper != null && gsmCell != null
                && (gsmCell.getCid() <= 0 || gsmCell.getCid() >= 268435455)) {
              try {
                adHelper.getCellLocation(0);
                gsmCell = (GsmCellLocation) adHelper.getCellLocation(0);
              } catch (Exception ex) {
                if (0 != 0) {
                  gsmCell = (GsmCellLocation) null;
                }
                break refresh;
              }
            }
          }
          if (gsmCell == null) {
            item.setGsmData(resources, primaryCell, -1, -1, -1, false);
            primaryCells.add(item);
            updateSignalBounds(item, 0, null);
            elapsedTime = getSimCellInfoCount() - baseTime;
            addSecondaryCells(resources, 1);
            return;
          }

          index = 1;

          int cid = gsmCell.getCid();

          int lac = gsmCell.getLac();

          int psc = gsmCell.getPsc();

          item.setGsmData(resources, primaryCell, cid, lac, psc, false);
          primaryCells.add(item);
          updateSignalBounds(item, 0, null);
          if (neighboringCells != null && neighboringCells.size() != 0) {
            String netType = null;
            for (NeighboringCellInfo n : neighboringCells) {
              CellRecord item2 = new CellRecord(resources, primaryCell,
                  n, index, simCount, showDetails);
              primaryCells.add(item2);
              // The network type is resolved once, on the first neighbour, and only if there is at
              // least one neighbour. item.simIndex selects the simInfos entry.
              if (netType == null) {
                netType = resolveNetworkType(primaryCells, simInfoCount, item.simIndex);
              }
              matchTotal += matchNetworkType(netType, item2);
              // Only neighbours with index below lastState + baseTime get a signal range update.
              // For example, with lastState 3 and baseTime 2, indexes 1 to 4 do.
              if (index < (lastState + baseTime)) {
                updateSignalBounds(item2, index, null);
              }
              index++;
            }
          } else {
            index = 1;
          }
          elapsedTime = getSimCellInfoCount() - baseTime;
        }
      }
      // After the neighbour loop, index is 1 plus the neighbour count. For example, 3 neighbours
      // give 4, and the second SIM's record continues the numbering from there.
      addSecondaryCells(resources, index);
    }

    void addSecondaryCells(Resources resources, int index) {
      // The secondary record is added only while the list is empty, so repeated calls add no
      // duplicates.
      if (simCount > 1 && secondaryCells.size() == 0) {
        addSecondaryCell(resources, secondaryCell, index);
      }
      if (secondaryCells.size() > 0) {
        // For example, 3 secondary records with secondaryCellCount 1 give secondaryCount 2.
        secondaryCount = (secondaryCells.size() - secondaryCellCount);
      }
    }

    private void addSecondaryCell(Resources resources, CellInfoReader reader, int index) {
      // The second SIM's data sits at simInfos index 1.
      if (simInfos.size() < 2) {
        return;
      }
      boolean dualSim = simInfos.get(1).hasOperator;
      if (reader != null && dualSim) {
        // Set only for a second SIM flagged by sim2Active with radioType 6 and radioSubType 1. The
        // flag is passed on to resolveSimIndex and to the set...Data call.
        boolean isLteNc = sim2Active && simInfos.get(1).techCode == 6
            && simInfos.get(1).slotIndex == 1;

        CellRecord item = new CellRecord(getResources(), reader, simInfos.get(1),
            index, simCount, showDetails);
        // Last position in cellIds, kept at 0 for an empty list so it never becomes -1.
        int previousIndex = cellIds.size() == 0 ? 0 :
            cellIds.size() - 1;

        item.simIndex = item.resolveSimIndex(telephonyManager,
            null, null, index, item.subscriberId, item.mcc, item.mnc, simInfos,
            cellIds, simCount, previousIndex, isLteNc);
        if (sim2Active && reader.cdmaLocation != null) {
          item.setCdmaData(resources, reader.cdmaSid, reader.cdmaNid, reader.cdmaBid,
              reader.cdmaLat, reader.cdmaLon, reader, isLteNc);
          secondaryCells.add(item);

          // The second SIM's signal range is updated only when displayMode is 2.
          if (displayMode == 2) {
            updateSignalBounds(item, index, null);
          }
        } else if (simInfos.get(1).phoneType == 1) {
          int lac = reader.lac;
          int psc = -1;

          // 268435455, Integer.MAX_VALUE and non-positive values all mean "no value" and are
          // normalised to -1. psc stays -1 unless the reader's value is valid.
          if (lac == 268435455 || lac == Integer.MAX_VALUE || lac <= 0) {
            lac = -1;
          }
          int cid = reader.cid;

          if (cid == 268435455 || cid == Integer.MAX_VALUE || cid <= 0) {
            cid = -1;
          }
          int readerPsc = reader.psc;

          if (readerPsc != 268435455 && readerPsc != Integer.MAX_VALUE && readerPsc > 0) {
            psc = readerPsc;
          }
          refresh: {
            if (adHelper != null && (cid <= 0 || cid >= 268435455)) {
              try {
                adHelper.getCellLocation(1);
                GsmCellLocation tmp3 = (GsmCellLocation) adHelper.getCellLocation(1);
                if (tmp3 != null) { lac = tmp3.getLac(); cid = tmp3.getCid(); psc = tmp3.getPsc(); }
              } catch (Exception ex) {
                if (0 != 0) {
                  try {
                    GsmCellLocation tmp2 = (GsmCellLocation) null;
                    lac = tmp2.getLac();
                    cid = tmp2.getCid();
                    psc = tmp2.getPsc();
                  } catch (Exception ex2) {
                    cid = reader.cid;
                    lac = reader.lac;
                    psc = reader.psc;
                  }
                }
                break refresh;
              }
            }
          }

          item.setGsmData(resources, reader, cid, lac, psc, isLteNc);
          secondaryCells.add(item);

          if (displayMode == 2) {
            updateSignalBounds(item, index, null);
          }
        }
      }
    }

    /**
     * to is applied after the removal. For example, moving from 0 to 2 turns [A,B,C] into [B,C,A].
     * to must lie within 0 to size-1 of the original list.
     */
    private void moveCellInfo(List<CellInfo> list, int from, int to) {
      CellInfo info = list.get(from);
      list.remove(from);
      list.add(to, info);
    }

    /**
     * CellInfo.isRegistered needs API 17. Below that, or when count is 0, the result is -1.
     * Otherwise it is the number of registered entries, which can be 0.
     */
    private int countRegisteredCells(List<CellInfo> list, int count) {
      int registeredCount;
      if (Build.VERSION.SDK_INT >= 17 && count > 0) {
        registeredCount = 0;
        for (CellInfo item : list) {
          if (item.isRegistered()) {
            registeredCount++;
          }
        }
      } else {
        registeredCount = -1;
      }
      return registeredCount;
    }

    /**
     * Priority is the legacy location class, then the first SIM's phoneType (2 is
     * PHONE_TYPE_CDMA), then the device phone type. The second SIM is updated only with at least
     * two SIMs and more than one cell.
     */
    private void updateCdmaFlags(int cellCount) {
      if (cellLocation != null) {
        isCdma = cellLocation instanceof CdmaCellLocation;
      } else if (cellCount > 0) {
        isCdma = simInfos.get(0).phoneType == 2;
      } else {
        isCdma = telephonyManager.getPhoneType() == 2;
      }
      if (simCount > 1 && cellCount > 1) {
        if (cellLocation2 != null) {
          sim2Active = cellLocation2 instanceof CdmaCellLocation;
          // A CDMA location on a GSM-type second SIM counts only if its nonzero network type is a
          // CDMA type.
          if (sim2Active && simInfos.get(1).phoneType == 1) {
            sim2Active = simInfos.get(1).networkType != 0
                && AppConstants.isCdmaNetworkType(simInfos.get(1).networkType);
          }
        } else {
          sim2Active = simInfos.get(1).phoneType == 2;
        }
      }
    }

    /**
     * recordNetworkType is used as an index into simInfos. Values at or above simInfoCount go
     * straight to the device-wide type.
     */
    private String resolveNetworkType(ArrayList<CellRecord> cellRecords, int simInfoCount, int recordNetworkType) {
      if (simInfoCount > recordNetworkType) {
        // Mode 5 makes the name come from the numeric networkType rather than the stored
        // networkTypeName. A zero networkType falls through to the device-wide lookup.
        if (simInfos.get(recordNetworkType).networkTypeMode != 5) {
          return simInfos.get(recordNetworkType).networkTypeName;
        }
        int simNetworkType = simInfos.get(recordNetworkType).networkType;
        if (simNetworkType != 0) {
          return AppConstants.networkTypeName(simNetworkType);
        }
      }
      int neighborType = telephonyManager.getNetworkType();
      String netType;
      // 0 is NETWORK_TYPE_UNKNOWN. In that case the first record's name is used, with LTECDMA
      // reported as LTE.
      if (neighborType == 0) {
        if (cellRecords != null && cellRecords.size() > 0){
          if ("LTECDMA".equals(cellRecords.get(0).technology)){
            netType = "LTE";
          } else {
            netType = cellRecords.get(0).technology;
            if (netType == null){
              netType = AppConstants.networkTypeName(-1);
            }
          }
        } else {
          netType = AppConstants.networkTypeName(neighborType);
        }
      } else if (neighborType > 19){
        if (neighboringCells != null && neighboringCells.size() > 0){
          netType = AppConstants.networkTypeName(neighboringCells.get(0).getNetworkType());
        } else {
          netType = AppConstants.networkTypeName(-1);
        }
      } else {
        netType = AppConstants.networkTypeName(neighborType);
      }
      return netType;
    }

    /**
     * Returns 1 when the neighbour record's type name matches netType and 0 otherwise. LTE also
     * accepts LTECDMA, and an unrecognised netType always gives 0. netType must not be null, since
     * a switch on a null String throws NullPointerException.
     */
    private int matchNetworkType(String netType, CellRecord cellRecord) {
      int resolveType = 0;
      switch (netType) {
        case "GSM":
          resolveType = 2;
          break;
        case "LTE":
          resolveType = 0;
          break;
        case "CDMA":
          resolveType = 3;
          break;
        case "UMTS":
          resolveType = 1;
          break;
        default:
          resolveType = -1;
          break;
      }
      int matchType = 0;
      switch (resolveType) {
        case 1:
          if ("UMTS".equals(cellRecord.technology)){
            matchType = 1;
          }
          break;
        case 0:
          if ("LTE".equals(cellRecord.technology) || "LTECDMA".equals(cellRecord.technology)){
            matchType = 1;
          }
          break;
        case 2:
          if ("GSM".equals(cellRecord.technology)){
            matchType = 1;
          }
          break;
        case 3:
          if ("CDMA".equals(cellRecord.technology)){
            matchType = 1;
          }
          break;
        default:
          break;
      }
      return matchType;
    }


        /**
         * Fills one history slot and the detail strings from the serving cell, the first entry in
         * cells. It also updates the per-technology counters and the notification for both SIMs.
         */
        private void processCells(ArrayList<CellRecord> cells, ArrayList<CellRecord> otherCells,
                StateDiff flags, StateDiff otherFlags, int cdmaNeighbourCount, int neighbourCount,
                int displayedCount, int simIndex, boolean rscpNeighbour) {
            historyIndex = currentIndex;
            // historyIndex follows currentIndex. Once it runs past the buffer, the history is reset
            // to cellCount before the slot is written.
            if (historyIndex >= primarySignal.length) {
                resetHistory(cellCount);
            }
            // -1000 marks a slot with no reading. The bound recomputation skips it, and the
            // default branch leaves it in place for unknown network types.
            primarySignal[historyIndex] = -1000;
            neighborSignalValues[historyIndex] = -1000;
            CellRecord serving = cells.size() > 0 ? cells.get(0) : null;
            CellRecord otherServing = otherCells.size() > 0 ? otherCells.get(0) : null;
            showServingCell(serving);

            boolean dataConnected;
            boolean counted;
            // If simIndex has no SimSlot entry, this sample is counted as neither connected nor
            // idle.
            if (simInfos.size() > simIndex) {
                dataConnected = simInfos.get(simIndex).dataState == 2;
                // A SIM is left out of the idle count only when its dataState is -1001 and it is
                // also inactive.
                counted = !(simInfos.get(simIndex).dataState == -1001 && !simInfos.get(simIndex).active);
            } else {
                counted = false;
                dataConnected = false;
            }

            // The package check runs only after more than 709 updates, and then only on samples
            // stored at history index 21.
            if (updateCount > 709L && historyIndex == 21) {
                CellInfoUtils.checkPackageName(Arxikh.this.getResources(), Arxikh.this.getInstallerPackage(),
                        Arxikh.this.getString(R.string.package_name), Arxikh.this.getPackageName());
            }

            if (serving != null && serving.technology != null) {
                // A type change clears the RSCP neighbour mode first. Only the UMTS paths turn it
                // back on.
                if (flags.frequencyChanged) {
                    isRscpNeighbor = false;
                }
                // A mode change on UMTS applies the RSCP setting even when the network type itself
                // did not change.
                if (flags.ssidChanged && serving.technology.equals("UMTS")) {
                    isRscpNeighbor = rscpNeighbour;
                    applyRscpMode();
                }
                switch (serving.technology) {
                    case "GSM": {
                        isRscpNeighbor = false;
                        if (dataConnected) {
                            // Technology counters are indexed 0 for LTE, 1 for UMTS and 2 for GSM.
                            // CDMA types 4 and 7 go to index 2 and all other nonzero types to
                            // index 1. Type 0 is not counted.
                            connectedTechCounts[2]++;
                        } else if (counted) {
                            idleTechCounts[2]++;
                        }
                        if (flags.frequencyChanged) {
                            signalLabel = Arxikh.this.getString(R.string.rssi_dbm);
                            signalThresholds = SignalLevels.pickThresholds(serving.cellType, serving.networkType,
                                    thresholdDefaults);
                        }
                        cellDetail = "LAC: " + serving.lac + " | CID: " + serving.cid;
                        if (neighbourCount == 0) {
                            neighbourDetail = Arxikh.this.getString(R.string.no_neighbours);
                        } else {
                            neighbourDetail = "nCID: ";
                            for (int k = 0; k < displayedCount; k++) {
                                // The neighbour loops read cells[baseTime + k], so
                                // baseTime + displayedCount must not exceed cells.size().
                                // Entries of another network type are skipped.
                                int cid = cells.get(baseTime + k).cid;
                                if ("GSM".equals(cells.get(baseTime + k).technology)) {
                                    // A CID of -1 is shown as n/a rather than as the number.
                                    neighbourDetail = neighbourDetail + (cid == -1 ? "n/a" : String.valueOf(cid));
                                    if (k != displayedCount - 1) {
                                        neighbourDetail = neighbourDetail + " | ";
                                    }
                                }
                            }
                        }
                        primarySignal[historyIndex] = serving.rssi;
                        if (neighbourCount > 0) {
                            // The neighbour chart value always comes from cells[1], whatever
                            // baseTime is, so the first neighbour is expected right after
                            // the serving cell.
                            neighborSignalValues[historyIndex] = cells.get(1).rssi;
                        }
                        break;
                    }
                    case "UMTS": {
                        if (dataConnected) {
                            connectedTechCounts[1]++;
                        } else if (counted) {
                            idleTechCounts[1]++;
                        }
                        if (flags.frequencyChanged) {
                            signalThresholds = SignalLevels.pickThresholds(serving.cellType, serving.networkType,
                                    thresholdDefaults);
                            isRscpNeighbor = rscpNeighbour;
                            applyRscpMode();
                        }
                        boolean detailed = showDetails;
                        String psc = serving.psc == -1 ? "n/a" : String.valueOf(serving.psc);
                        // A UCID of -1 or 0 shows as n/a. For example, UCID 123 with RNC 4 and CID
                        // 567 shows as "123 [4/567]".
                        String ucid = serving.ucid != -1 && serving.ucid != 0
                                ? serving.ucid + " [" + serving.rnc + "/" + serving.cid + "]" : "n/a";
                        cellDetail = "UCID: " + ucid + " | PSC: " + psc;
                        if (neighbourCount == 0) {
                            neighbourDetail = Arxikh.this.getString(R.string.no_neighbours);
                        } else {
                            neighbourDetail = "nPSC: ";
                            for (int k = 0; k < displayedCount; k++) {
                                if ("UMTS".equals(cells.get(baseTime + k).technology)) {
                                    neighbourDetail = neighbourDetail + cells.get(baseTime + k).psc;
                                    if (k != displayedCount - 1) {
                                        neighbourDetail = neighbourDetail + " | ";
                                    }
                                }
                            }
                        }
                        primarySignal[historyIndex] = serving.rssi;
                        // In RSCP mode the UMTS neighbour line plots RSCP. Otherwise it plots
                        // RSSI, the same as the serving cell.
                        if (isRscpNeighbor) {
                            if (neighbourCount > 0) {
                                neighborSignalValues[historyIndex] = cells.get(1).rscp;
                            }
                        } else if (neighbourCount > 0) {
                            neighborSignalValues[historyIndex] = cells.get(1).rssi;
                        }
                        break;
                    }
                    case "LTE": {
                        isRscpNeighbor = false;
                        if (dataConnected) {
                            connectedTechCounts[0]++;
                        } else if (counted) {
                            idleTechCounts[0]++;
                        }
                        if (refreshCount > 705) {
                            int index = historyIndex;
                        }
                        if (flags.frequencyChanged) {
                            signalLabel = Arxikh.this.getString(R.string.rsrp_dbm);
                            signalThresholds = SignalLevels.pickThresholds(serving.cellType, serving.networkType,
                                    thresholdDefaults);
                        }
                        boolean detailed = showDetails;
                        cellMarkers[0].setValues(-2, serving.channel, -7, -2, serving.pci);
                        String pci = serving.pci != -1 ? String.valueOf(serving.pci) : "n/a";
                        cellDetail = "TAC: " + serving.tac + ", ECI: " + serving.cid + " | PCI: " + pci;
                        if (neighbourCount == 0) {
                            neighbourDetail = Arxikh.this.getString(R.string.no_LTE_neighbours);
                        } else {
                            neighbourDetail = "nPCI: ";
                            for (int k = 0; k < displayedCount; k++) {
                                if ("LTE".equals(cells.get(baseTime + k).technology)) {
                                    neighbourDetail = neighbourDetail + cells.get(baseTime + k).pci;
                                    if (k != displayedCount - 1) {
                                        neighbourDetail = neighbourDetail + " | ";
                                    }
                                    CellIdentityValues[] markers = cellMarkers;
                                    int offset = baseTime;
                                    // Marker slots line up with the cell list: slot 0 is the
                                    // serving cell and slot baseTime + k is each shown LTE
                                    // neighbour. cellMarkers must be at least that long.
                                    markers[offset + k].setValues(-5, cells.get(offset + k).channel, -6,
                                            cells.get(baseTime + k).tac, -4);
                                }
                            }
                        }
                        primarySignal[historyIndex] = serving.rsrp;
                        if (neighbourCount > 0) {
                            neighborSignalValues[historyIndex] = cells.get(1).rsrp;
                        }
                        break;
                    }
                    case "CDMA": {
                        isRscpNeighbor = false;
                        int typeCode = serving.networkType;
                        if (typeCode != 0) {
                            // CDMA and 1xRTT count as 2G, the EVDO types as 3G
                            int tech;
                            if (typeCode != 4 && typeCode != 7) {
                                tech = 1;
                            } else {
                                tech = 2;
                            }
                            if (dataConnected) {
                                connectedTechCounts[tech]++;
                            } else if (counted) {
                                idleTechCounts[tech]++;
                            }
                        }
                        if (flags.frequencyChanged) {
                            signalLabel = Arxikh.this.getString(R.string.rssi_dbm);
                            signalThresholds = SignalLevels.pickThresholds(serving.cellType, serving.networkType,
                                    thresholdDefaults);
                        }
                        boolean detailed = showDetails;
                        int bid = serving.bid;
                        cellDetail = "SID: " + serving.sid + ", NID: " + serving.nid + " | BID: "
                                + (bid == -1 ? "-" : String.valueOf(bid));
                        // CDMA decides on cdmaNeighbourCount instead of neighbourCount, both for
                        // the text and for the neighbour chart value.
                        if (cdmaNeighbourCount == 0) {
                            neighbourDetail = Arxikh.this.getString(R.string.no_neighbours);
                        } else {
                            neighbourDetail = "nBID: ";
                            for (int k = 0; k < displayedCount; k++) {
                                if ("CDMA".equals(cells.get(baseTime + k).technology)) {
                                    neighbourDetail = neighbourDetail + cells.get(baseTime + k).bid;
                                    if (k != displayedCount - 1) {
                                        neighbourDetail = neighbourDetail + " | ";
                                    }
                                }
                            }
                        }
                        primarySignal[historyIndex] = serving.rssi;
                        if (cdmaNeighbourCount > 0) {
                            neighborSignalValues[historyIndex] = cells.get(1).rssi;
                        }
                        break;
                    }
                    case "LTECDMA": {
                        isRscpNeighbor = false;
                        if (dataConnected) {
                            connectedTechCounts[0]++;
                        } else if (counted) {
                            idleTechCounts[0]++;
                        }
                        if (refreshCount > 691) {
                            int index = historyIndex;
                        }
                        if (flags.frequencyChanged) {
                            signalLabel = Arxikh.this.getString(R.string.rsrp_dbm);
                            signalThresholds = SignalLevels.pickThresholds(serving.cellType, serving.networkType,
                                    thresholdDefaults);
                        }
                        boolean detailed = showDetails;
                        cellDetail = "SID: " + serving.sid + ", NID: " + serving.nid + " | BID: " + serving.bid;
                        if (neighbourCount == 0) {
                            neighbourDetail = Arxikh.this.getString(R.string.no_LTE_neighbours);
                        } else {
                            neighbourDetail = "nBID: ";
                            for (int k = 0; k < displayedCount; k++) {
                                if ("LTECDMA".equals(cells.get(baseTime + k).technology)) {
                                    neighbourDetail = neighbourDetail + cells.get(baseTime + k).bid;
                                    if (k != displayedCount - 1) {
                                        neighbourDetail = neighbourDetail + " | ";
                                    }
                                }
                            }
                        }
                        primarySignal[historyIndex] = serving.rsrp;
                        if (neighbourCount > 0) {
                            neighborSignalValues[historyIndex] = cells.get(1).rsrp;
                        }
                        break;
                    }
                    default: {
                        primarySignal[historyIndex] = -1000;
                        neighborSignalValues[historyIndex] = -1000;
                        signalThresholds = SignalLevels.pickThresholds(serving.cellType, serving.networkType,
                                thresholdDefaults);
                        break;
                    }
                }
            }
            // Charts, the cell list and the notification are refreshed even when there is no
            // serving cell or no network type.
            refreshCharts();
            Arxikh.this.showCells(cells);
            Arxikh.this.updateNotification(serving, flags.channelChanged, flags.capabilitiesChanged, flags.frequencyChanged,
                    otherServing, otherFlags.channelChanged, otherFlags.capabilitiesChanged, otherFlags.frequencyChanged, false);
            // changedFlags[1] is set when the cell changed on either SIM. It is never cleared
            // here.
            if (flags.channelChanged || otherFlags.channelChanged) {
                changedFlags[1] = true;
            }
        }

        boolean shouldSkip(List<CellInfo> list) {
            // Skips the update for a null or empty list, or when simMode2 is 2.
            return list == null || list.size() <= 0 || simMode2 == 2;
        }

        /**
         * Widens boundsMinA and boundsMaxA with the cell's reading of the given signal type.
         * Readings outside the accepted range for that type are ignored. Mode 0 also periodically
         * rebuilds the bounds from the stored history.
         */
        public void updateSignalBounds(CellRecord cell, int mode, String signalType) {
            if (signalType == null) {
                // A null signalType falls back to the cell's own type. If that is null too,
                // nothing changes.
                signalType = cell.signalType;
            }
            if (signalType == null) {
                return;
            }
            int value;
            switch (signalType) {
                case "RSSI":
                    value = cell.rssi;
                    // The RSSI range is -113 to -51 inclusive. CDMA RSSI has only a lower limit of
                    // -105.
                    if (value < -113 || value > -51) {
                        return;
                    }
                    break;
                case "RSSIcdma":
                    value = cell.rssi;
                    if (value < -105) {
                        return;
                    }
                    break;
                case "RSCP":
                    if (!SignalLevels.isRscpValid(cell.rscp)) {
                        return;
                    }
                    value = cell.rscp;
                    break;
                case "RSRP":
                    value = cell.rsrp;
                    // The RSRP range is -140 to -44 inclusive.
                    if (value < -140 || value > -44) {
                        return;
                    }
                    break;
                default:
                    // Unknown types are treated as RSSI with the same -113 to -51 range.
                    if (cell.rssi < -113 | cell.rssi > -51) {
                        return;
                    }
                    value = cell.rssi;
                    break;
            }
            if (value > boundsMaxA) {
                boundsMaxA = value;
            }
            if (value < boundsMinA) {
                boundsMinA = value;
            }

            // Every few samples the bounds are recomputed from the stored history
            if (mode == 0) {
                int index = historyIndex;
                // cellCount / 2 - 3 is the divisor, so cellCount must not be 6 or 7, where
                // integer division makes it 0 and the modulo throws. With cellCount 60 the
                // bounds are recomputed every 27 samples.
                if (index > 0 && index % (cellCount / 2 - 3) == 0) {
                    int max = -1000;
                    int min = 1000;
                    for (int k = primarySignal.length - 1; k >= 0; k--) {
                        if (primarySignal[k] != null && primarySignal[k].intValue() != -1000) {
                            if (primarySignal[k].intValue() > max) {
                                max = primarySignal[k].intValue();
                            }
                            if (primarySignal[k].intValue() < min) {
                                min = primarySignal[k].intValue();
                            }
                        }
                        // Both histories feed the maximum. The minimum comes from the primary
                        // history in this loop and from the neighbour history in the next one.
                        if (neighborSignalValues[k] != null && neighborSignalValues[k].intValue() != -1000
                                && neighborSignalValues[k].intValue() > max) {
                            max = neighborSignalValues[k].intValue();
                        }
                    }
                    if (max != -1000) {
                        boundsMaxA = max;
                    }
                    for (int k = neighborSignalValues.length - 1; k >= 0; k--) {
                        if (neighborSignalValues[k] != null && neighborSignalValues[k].intValue() != -1000
                                && neighborSignalValues[k].intValue() < min) {
                            min = neighborSignalValues[k].intValue();
                        }
                    }
                    // The recomputed minimum only ever raises boundsMinA, while the recomputed
                    // maximum replaces boundsMaxA outright, so stale highs can drop but stale lows
                    // linger until a higher history minimum is found.
                    if (min != 1000 && min > boundsMinA) {
                        boundsMinA = min;
                    }
                }
            }
            int lowest = boundsMinA;
            // Equal bounds are spread by one on each side so the chart range is never zero. For
            // example, -80 and -80 become -81 and -79.
            if (lowest == boundsMaxA) {
                boundsMaxA = lowest + 1;
                boundsMinA = lowest - 1;
            }
        }
}
    boolean stateFlag;
    int stateValue;
    int modeValue;
    int optionValue;
    boolean readyFlag;
    int registeredCount;
    ArrayList<String> cellIdentifiers = new ArrayList<>();
    SparseIntArray cellIdMap;

    public boolean mLocationUpdatesActive;
    public boolean mCellUpdatesActive;
    String cellDetail;
    String signalLabel;
    public int[] signalThresholds;
    public int[] thresholdDefaults;
    String neighbourDetail;
    ArrayList<CellEntry> servingCells;
    ArrayList<CellEntry> neighbourCells;
    int historyIndex;
    public int[] connectedTechCounts = new int[3];
    public int[] idleTechCounts = new int[3];
    // Slot 0 is the serving cell, then one per shown neighbour (at most lastState, 3).
    public CellIdentityValues[] cellMarkers = {new CellIdentityValues(), new CellIdentityValues(),
            new CellIdentityValues(), new CellIdentityValues()};
    long updateCount;
    int refreshCount;

    // maximum number of entries kept in each cell history
    int maxPages = 50;
    String cellId;
    String cellLabel;


    /**
     * Like the other dialogs here, its content lives in static fields shared by all instances.
     * The values are also kept in the arguments, so a recreated dialog gets them back.
     */
    public static class ReminderDialog extends DialogFragment {
        static SpannableString message;
        static String title;
        static String negativeText;
        static String positiveText;
        static int request;
        static boolean showAgain;

        static ReminderDialog newInstance(String title_text, String msg, String label1, String label2, boolean show, int rq) {
            ReminderDialog f = new ReminderDialog();
            f.setStyle(DialogFragment.STYLE_NORMAL, 0);
            message = new SpannableString(msg);
            title = title_text;
            negativeText = label1;
            positiveText = label2;
            showAgain = show;
            request = rq;
            Bundle args = new Bundle();
            args.putString("message", msg);
            args.putString("title", title_text);
            args.putString("negativeText", label1);
            args.putString("positiveText", label2);
            args.putBoolean("showAgain", show);
            args.putInt("request", rq);
            f.setArguments(args);
            return f;
        }

        @Override
        public void dismissAllowingStateLoss() {
            // Dismisses only while attached to an activity; otherwise the call does nothing.
            if (getActivity() != null) {
                super.dismissAllowingStateLoss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            if (args != null) {
                message = new SpannableString(args.getString("message"));
                title = args.getString("title");
                negativeText = args.getString("negativeText");
                positiveText = args.getString("positiveText");
                showAgain = args.getBoolean("showAgain");
                request = args.getInt("request");
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            TextView msg = new TextView(getActivity());
            msg.setText(message);
            msg.setMovementMethod(LinkMovementMethod.getInstance());
            int pad = (int) CellInfoUtils.scaleByDensity(getActivity().getResources(), 20);
            msg.setPadding(pad, pad,pad,0);
            CheckBox chk = new CheckBox(getActivity());
            chk.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
            ((LinearLayout.LayoutParams) chk.getLayoutParams()).setMargins(pad,pad,pad,pad);
            chk.setText(getString(R.string.no_show_again));
            // The checkbox means "don't show again", so it starts checked when showAgain is false.
            // ExitReminderDialog takes the flag in the opposite sense.
            chk.setChecked(!showAgain);
            chk.setOnCheckedChangeListener(new CheckedListener(this));
            LinearLayout ll = new LinearLayout(getActivity());
            ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.addView(msg,0);
            ll.addView(chk,1);
            builder.setTitle(title).setView(ll).setNegativeButton(negativeText,
                                                                  new NegativeListener(this))
                    .setPositiveButton(positiveText, new PositiveListener(this));
            return builder.create();
        }

    }


    /** The licence and billing key: the same fingerprint the integrity check builds. */
    private String buildToken() {
        return buildFingerprint();
    }

    /** Defaults for settingsg.wi, as restoreGlobalState reads a missing file. */
    private void resetDefaults() {
        initStep = 1;
        keepScreenOn = false;
        fontSizeIndex = 0;
        gl6Value = 0;
        hideNeighbors = true;
    }

    /** Defaults for the privacy settings, as restorePrivacyState reads missing keys. */
    private void syncFlags() {
        mapStateAgreed = bandsEnabled;
        locationConsent = true;
        agreeMlsRequest = true;
        notifyConsent = true;
    }

    /** Defaults for settingsm.wi, as restoreMeasurementState reads missing keys. */
    private void resetCounters() {
        mode2 = 0;
        mode6 = 0;
        maxLocationCount = 0;
        mapRefreshRate = 0;
        mapSystemMode = 0;
        bsRefreshRate = 0;
        bsLocationsCount = 0;
    }

    /** Writes settingsm.wi, which restoreMeasurementState reads back. */
    private void saveSettingsBundle() {
        Bundle settings = new Bundle();
        saveMeasurementState(settings);
        saveBundle(settings, settingsMFileName);
    }

    /** SIM changes refresh the SIM slots. */
    private void registerSubscriptionListener() {
        if (subscriptionManager == null || Build.VERSION.SDK_INT < 22) return;
        if (subscriptionListener == null) {
            subscriptionListener = new SubscriptionManager.OnSubscriptionsChangedListener() {
                @Override
                public void onSubscriptionsChanged() {
                    refreshSimSlots();
                }
            };
        }
        subscriptionManager.addOnSubscriptionsChangedListener(subscriptionListener);
    }

    private boolean hasSuperuserBinary() {
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/su/bin/"}) {
            if (new File(dir + "su").exists()) return true;
        }
        return false;
    }

    private boolean isDeviceRooted() {
        return hasSuperuserBinary() || (Build.TAGS != null && Build.TAGS.contains("test-keys"));
    }

    /** The settings1pa marker that verifyInstallation looks for on the next start. */
    private void writeEmptyMarkerFile() {
        try {
            FileOutputStream fos = openFileOutput(getString(R.string.settings1pa), Context.MODE_PRIVATE);
            fos.close();
        } catch (Exception e) {
        }
    }

    /** Starts the purchase helper and queries what was bought (onCellUpdate once it is set up). */
    private void requestSignalUpdate() {
        if (billingHelper == null) return;
        billingHelper.startSetup(this);
        // The store's "purchases updated" broadcast asks again what was bought (onCellUpdate).
        callbacks = new Callbacks(this);
        android.content.IntentFilter filter = new android.content.IntentFilter(Callbacks.ACTION);
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(callbacks, filter, Context.RECEIVER_EXPORTED);
        else registerReceiver(callbacks, filter);
    }

    /** Applies the threshold type the preferences loaded. */
    private void refreshLevel() {
        setThresholdType(lteThresholdType);
    }

    /** Looks up the banner and shows or hides it as the purchase says. */
    private void handleAdView() {
        setAdVisible(adBannerHidden);
    }

    /** Tabs and their titles from the loaded tab preferences. */
    private void miscLoad() {
        buildTabs();
    }

    /** The background cell poll for the app in front. */
    private void miscellaneousStuff() {
        CellInfoManager.getInstance().startWorkers(this, false);
    }

    /** Cell lists of an earlier run are dropped. */
    private void clearCache() {
        resetCellData();
    }

    /** Stops the scan and the timer before the activity goes. */
    private void clearCachedData() {
        if (refreshTimer != null) refreshTimer.cancel();
        cancelCellInfoTask(collectTask);
        collectTask = null;
    }

    /** No statistics are updated while the activity is gone or the app is leaving. */
    private boolean isUpdateBlocked() {
        return destroyed || exiting;
    }

    /** The copyright lines follow the banner's state. */
    private void refreshBottomCopyright() {
        updateAdVisibility(adBannerHidden);
    }

    /** Neighbour readings are shown as RSCP (simMode2 1) or RSSI. */
    private void applyRscpMode() {
        simMode2 = isRscpNeighbor ? 1 : 2;
    }

    /** Fresh signal buffers of the given length; writing starts at slot 0. */
    private void resetHistory(int length) {
        allocateSignalArrays(length);
        currentIndex = 0;
        historyIndex = 0;
    }

    /** The plots of the shown page are redrawn from the new samples. */
    private void refreshCharts() {
        changedFlags[2] = true;
        changedFlags[3] = true;
    }

    /** The pages show the new cell lists. */
    private void showCells(ArrayList<CellRecord> cells) {
        updateCurrentTab(primaryCells, secondaryCells);
    }

    /** The gauge page shows the new serving cell. */
    private void showServingCell(CellRecord serving) {
        changedFlags[0] = true;
    }

    public Typeface getTypeface() {
        return getSegmentTypeface();
    }

    /** The settings menu item. */
    public void openSettings() {
        // The settings screen reads v1 to v4: hardware navigation keys, orientation, SIM count and
        // measurement system.
        Intent intent = new Intent(this, Rythmiseis.class);
        intent.putExtra("v1", compactLayout);
        intent.putExtra("v2", getScreenOrientation());
        intent.putExtra("v3", simCount);
        intent.putExtra("v4", mapSystemMode);
        startActivityForResult(intent, CHART_SETTINGS_REQUEST_CODE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInventoryFinishedEvent(InventoryFinishedEvent event) {
        updateAdVisibility();
    }

    /** Posted after each background cell poll. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateFragmentsEvent(UpdateFragmentsEvent event) {
        updateCurrentTab(primaryCells, secondaryCells);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPermissionsAccepted(LocationPermissionEvent event) {
        checkFineLocationPermission();
        checkCoarseLocationPermission();
        checkPhoneStatePermission();
        if (permissionsContainer != null) {
            permissionsContainer.setVisibility(hasLocationPermission ? View.GONE : View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationPermissionRequestEvent(NotificationPermissionEvent event) {
        setupNotifications(notificationManager);
    }
}
