package com.melrotia.cellinfolite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import app.cellinfo.AppConstants;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.melrotia.cellinfolite.licensing.LicenseCallback;
import com.melrotia.cellinfolite.licensing.LicenseChecker;
import com.melrotia.cellinfolite.licensing.LicenseRequest;
import com.melrotia.cellinfolite.licensing.QuitCallback;
import java.util.ArrayList;
import java.util.List;

/**
 * Main activity. It also receives permission results, shared-preference changes and cell updates
 * from CollectTask through the interfaces it implements.
 */
public class Arxikh extends FragmentActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback,
        SharedPreferences.OnSharedPreferenceChangeListener, CollectTask.Callbacks.CellUpdateListener {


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
    PollLoop pollLoop;
    public boolean dualSimEnabled;
    int[] fragmentIds;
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
    public ext.telephony.compat.PhoneListenerCompat adHelper;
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
    int simMode3;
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
    boolean hasLocation;
    boolean showCellType;
    boolean gpsCheckEnabled;
    boolean cdmaActive;
    boolean sim2Active;
    boolean adHidden;
    boolean adHiddenSecond;
    boolean adMissing;
    boolean adVisibleFlag;
    int currentTabIndex;
    boolean[] tabEnabled;
    int rawViews;
    boolean isEmulator;
    int displayMode2;
    boolean mapEnabled;
    public int lteThresholdType;
    public int activeSlots;
    public ArrayList<SimSlot> simInfos;
    boolean hasLocationPermission;
    boolean coarsePermission;
    boolean adBannerHidden;
    boolean wifiEnabled;

    /**
     * Used for showing multiple dialogs
     */
    public static class MessageDialog extends DialogFragment {

        static String message;
        static String title;

        static MessageDialog newInstance(String myMsg, String myTitle) {
            MessageDialog newDialog = new MessageDialog();
            message = myMsg;
            title = myTitle;
            return newDialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title).setMessage(message).setNegativeButton(getString(R.string.ok_button), new OkListener(this)).setPositiveButton(getString(R.string.feedback), new FeedbackListener(this));
            // Create the AlertDialog object and return it
            return builder.create();
        }


        /**
         * Adds the dialog through a transaction committed with commitAllowingStateLoss, so showing
         * it after the activity state is saved does not throw. Any other exception is swallowed,
         * so the dialog may simply not appear.
         */
        @Override
        public void show(FragmentManager manager, String tag) {
            try {
                FragmentTransaction ft = manager.beginTransaction();
                ft.add(this, tag);
                ft.commitAllowingStateLoss();
            } catch (Exception e) {
                // ignored
            }

        }
    }


    /**
     * Checks for an active VPN off the main thread. If the check throws, hasVpn becomes false. If
     * connectivityManager is null, hasVpn keeps its previous value.
     */
    private class ConnectivityCheckTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Run VPN detection in the background, catch any exceptions
            try {
                if (connectivityManager != null) {
                    hasVpn = ConnectivityUtils.isVpnActive(connectivityManager);
                }
            } catch (Exception e) {
                hasVpn = false;
            }
            return null;
        }
    }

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
                if (simInfos.get(0).active == 1 && simInfos.get(1).active != 1) {
                    result = 2;
                }
            } else if (preferredSlot == 1 && simInfos.get(1).active != 1) {
                result = 2;
            }
        }
        return result;
    }

    /**
     * Exit app
     *
     */
    private void exitApp() {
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
            activeSlots = getSimCount();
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
                activeSlots = getSimCount();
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
                    location = secondaryCell.location;
                }
                boolean isCdma;
                if (location != null) {
                    isCdma = location instanceof CdmaCellLocation;
                    if (isCdma && simInfos.get(1).networkType == TelephonyManager.PHONE_TYPE_GSM) {
                        return simInfos.get(1).subscriptionId != 0
                                && AppConstants.isCdmaNetworkType(simInfos.get(1).subscriptionId);
                    }
                } else {
                    isCdma = simInfos.get(1).networkType == TelephonyManager.PHONE_TYPE_CDMA;
                    if (simInfos.get(1).subscriptionId != 0) {
                        isCdma = AppConstants.isCdmaNetworkType(simInfos.get(1).subscriptionId);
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

        checkPhonePermissions();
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
        AdView adSecondView = (AdView) findViewById(R.id.diafhmish_element_view);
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
        AdView adSecondView = (AdView) findViewById(R.id.diafhmish_element_view);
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
       return SignalUtils.fingerprintPart() + ConnectivityUtils.fingerprintPart() + SimSlot.fingerprintPart();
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

    /*
         * Used for ads
         */
    final AdRequest.Builder buildAdRequest() {
        AdRequest.Builder adBuilder = new AdRequest.Builder();
        adBuilder.addTestDevice("BBEA2F76EA7865C02D10E953799F3987");
        return adBuilder;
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
        simMode3 = hasLocation ? 1 : 2;
        if (preferences != null) {
            tabEnabled[0] = preferences.getBoolean(getString(R.string.pref_gauge_tab_key), true);
            tabEnabled[2] = preferences.getBoolean(getString(R.string.pref_plot_tab_key), true);
            tabEnabled[3] = preferences.getBoolean(getString(R.string.pref_plot2_tab_key), true);
            tabEnabled[4] = false;
            tabEnabled[5] = preferences.getBoolean(getString(R.string.pref_stats_tab_key), true);
            tabEnabled[6] = preferences.getBoolean(getString(R.string.pref_map_tab_key), true);
            tabEnabled[1] = preferences.getBoolean(getString(R.string.pref_raw_tab_key), true);
            tabEnabled[7] = preferences.getBoolean(getString(R.string.pref_devicesim_tab_key), true);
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
            simMode3 = Integer.valueOf(preferences.getString(getString(R.string.umts_neighbors_dBm_type_key),
                    String.valueOf(simMode3)));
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
        String[] titles = new String[8];
        int j = 0;
        titles[j++] = getString(R.string.tab_vu);
        titles[j++] = getString(R.string.tab_cellinfo);
        titles[j++] = getString(R.string.tab_plot);
        titles[j++] = getString(R.string.tab_plot2);
        titles[j++] = getString(R.string.tab_plotd);
        titles[j++] = getString(R.string.tab_stats);
        titles[j++] = getString(R.string.tab_map);
        titles[j++] = getString(R.string.tab_sim);
        int count = 0;
        // index into titles
        int mapOffset = 0;
        // Reset on every call so slots hidden since the last build go back to -1.
        fragmentIds = new int[]{-1, -1, -1, -1, -1, -1, -1, -1};
        tabTitles = new ArrayList<>();
        currentTabIndex = 0;
        if (tabEnabled[0]) {
            fragmentIds[0] = count;
            tabTitles.add(titles[mapOffset]);
            count++;
        }
        mapOffset++;
        if (tabEnabled[1]) {
            fragmentIds[1] = count;
            tabTitles.add(titles[mapOffset]);
            count++;
        }
        mapOffset++;
        if (tabEnabled[2]) {
            fragmentIds[2] = count;
            tabTitles.add(titles[mapOffset]);
            count++;
        }
        mapOffset++;
        if (tabEnabled[3]) {
            fragmentIds[3] = count;
            tabTitles.add(titles[mapOffset]);
            count++;
        }
        mapOffset++;
        if (tabEnabled[4]) {
            fragmentIds[4] = count;
            tabTitles.add(titles[mapOffset]);
            count++;
        }
        mapOffset++;
        if (tabEnabled[5]) {
            fragmentIds[5] = count;
            tabTitles.add(titles[mapOffset]);
            count++;
        }
        mapOffset++;
        if (tabEnabled[6]) {
            fragmentIds[6] = count;
            tabTitles.add(titles[mapOffset]);
            count++;
        }
        mapOffset++;
        if (tabEnabled[7]) {
            fragmentIds[7] = count;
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

}
