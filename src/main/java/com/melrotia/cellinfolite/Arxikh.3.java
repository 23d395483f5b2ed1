package com.melrotia.cellinfolite;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.CellInfo;
import android.telephony.NeighboringCellInfo;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.ads.AdView;
import com.melrotia.cellinfolite.collect.Callbacks;
import com.melrotia.cellinfolite.collect.SimStateMonitor;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lib.telephony.multisim.MultiSimTelephonyManager;
import org.greenrobot.eventbus.EventBus;

@SuppressWarnings("FieldCanBeLocal")
public class Arxikh extends FragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback,
        SharedPreferences.OnSharedPreferenceChangeListener, Callbacks.CellUpdateListener {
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
    private static String[] securityNames = {"No Security", "WPA2-PSK-AES", "WPA/WPA2-PSK-TKIP/AES", "WPA-EAP-TKIP", "WPA-EAP-AES", "WPA/WPA2-EAP-TKIP/AES"};
    static String ppSettingsFile = "settings.pp";
    static String installMarkerB = "-dweERff462dffAZ/edf!1Qex";
    static String kodexExt = "kodex";
    static String integrityCode = "odex";
    static String apkExtension = "apk";
    public boolean dualSimEnabled;
    int[] tabFragmentIds;
    public int simMode;
    public boolean hasTelephony;
    ArrayList<String> tabTitles;
    public boolean dualSimAvailable;
    private LocationManager locationManager;
    public TelephonyManager telephonyManager;
    public MultiSimTelephonyManager multiSimManager;
    boolean optionsMenuReady;
    boolean autoHideActionBarOn;
    SubscriptionManager subscriptionManager;
    int sdkVersion;
    private NotificationManager notificationManager;
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    private com.google.android.gms.location.FusedLocationProviderClient locationClient;
    AdView adView;
    boolean reflectionEnabled;
    ScreenInfo screenInfo;
    float screenWidthDp;
    boolean reflectionSysInfoEnabled;
    boolean hasHomeKey;
    boolean hasPermanentMenu;
    boolean hasBackKey;
    boolean hasHardwareKeys;
    SimStateMonitor simStateMonitor;
    int uiVisibilityFlags;
    Callbacks callbacks;
    ViewPager viewPager;
    public int gl6Value;
    CellPagerAdapter pagerAdapter;
    private NotificationCompat.Builder notificationBuilder;
    int stepCount;
    public String carrierName;
    SlidingTabLayout tabLayout;
    private Notification.Builder notificationBuilder2;
    InstallChecker installChecker;
    String fragmentTagPrefix;
    View permissionsContainer;
    Button permissionsButton;
    public List<CellInfo> cellInfoList;
    public List<CellInfo> cellInfoListSecondary;
    boolean dataSimActive;
    int umtsNeighborsDbmType;
    boolean cellInfoSupported;
    boolean scanAlwaysAvailable;
    public int[] thresholdMarks;
    String networkFolderName;
    SharedPreferences preferences;
    int simCount;
    int selectedSim;
    boolean installationVerified;
    public boolean showDetails;
    public List<TelephonyManager> telephonyManagers;
    boolean subscriptionsLoaded;
    private SubscriptionManager.OnSubscriptionsChangedListener subscriptionListener;
    List<SubscriptionInfo> subscriptions;
    public CellInfoReader primaryCell;
    public CellInfoReader secondaryCell;
    boolean adsHidden;
    ArrayList<NeighborCell> neighborCells;
    ArrayList<NeighborCell> neighborCellsSecondary;
    List<NeighboringCellInfo> neighboringInfo;
    ArrayList<CellRecord> cellRecords;
    ArrayList<CellRecord> cellRecordsSecondary;
    ArrayList<CellRecord> cellRecordsTertiary;
    ArrayList<CellSample> cellSamples;
    ArrayList<CellSample> cellSamplesSecondary;
    boolean levelRefreshed;
    boolean signalTracking;
    public boolean simOrderReversed;
    boolean recountSamples;
    int tabCount;
    boolean restartNeeded;
    boolean preferencesChanged;
    int currentTabIndex;
    boolean[] changedFlags;
    int rawViews;
    public int notifyId;
    String sim1NotificationText;
    String sim2NotificationText;
    boolean destroyed;
    public int lteThresholdType;
    public int[] thresholdLevels;
    public int sampleCount;
    public int neighborSampleCount;
    public int[] neighborSampleCounts;
    public int[] sampleCounts;
    public double[] neighborSamplePercents;
    public double[] samplePercents;
    public int primarySimSlot;
    public ArrayList<SimSlot> simInfos;
    boolean swapSlots;
    PackageInfo packageInfo;
    int menuId;
    int extraItemId;
    int third_item;
    int routerId;
    int first_item;
    int extraItemOrder;
    int third_item_order;
    int routerOrder;
    int second_item;
    public boolean hasPhoneStatePermission;
    boolean hasLocationPermission;
    int initialSelection;
    boolean introPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);

        setTheme(R.style.AppTheme);

        ActionBar actionBar = getActionBar();
        ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(Arxikh.this, R.color.color_ab_bg1));
        if (actionBar != null)
            actionBar.setBackgroundDrawable(colorDrawable);

        initConnectivity(this);
        Resources res = getResources();

        this.networkFolderName = getString(R.string.networkcellinfolite_folder);
        this.sdkVersion = Build.VERSION.SDK_INT;

        checkPhonePermissions();
        checkPhoneStatePermission();
        checkFineLocationPermission();
        checkCoarseLocationPermission();
        restoreState(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(this);

        loadReflectionSettings();
        initRemoveAds();
        initTelephony(res);
        initWifi();
        loadPreferences();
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

        // tabFragmentIds and tabTitles must be populated by this point, because the adapter takes
        // them as they are.
        this.pagerAdapter = new CellPagerAdapter(getSupportFragmentManager(), this, tabFragmentIds, tabTitles);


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
        createNotificationChannels(notificationManager);

        loadActiveSubscriptionsAndFinish();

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
                DialogFragment noTelephonyDialog = MessageDialog.newInstance(getString(R.string.notelephony),
                        getString(R.string.notelephonytitle), false);
                noTelephonyDialog.setCancelable(true);
                noTelephonyDialog.show(getFragmentManager(), "d1");
            }
        }

        initializeApp();

        @SuppressWarnings("UnusedDeclaration") int initSelection = initialSelection;
        installChecker = new InstallChecker(this, packageInfo);
        if (installChecker.check())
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
            adView.destroyDrawingCache();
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

        // Errors from release are ignored, and the field is cleared so release never runs twice.
        if (simStateMonitor != null) {
            try {
                simStateMonitor.release();
            } catch (Exception e) {
            }
            simStateMonitor = null;
        }
        // System.exit normally does not return, so killProcess is only a fallback.
        if (exitRequested) {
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
                DialogFragment quitDialog = QuitDialogFragment.newInstance(getResources().getString(R.string.restart_req),
                                                                           getResources().getString(R.string.restart_app)
                );
                // Not cancelable, so the user can only leave through the dialog's quit button.
                quitDialog.setCancelable(false);
                quitDialog.show(getFragmentManager(), "dASQ");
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
            // For this code the result goes to simStateMonitor first. It reaches super only when
            // the monitor does not consume it. With no monitor the result is dropped.
            if (simStateMonitor == null) {
                return;
            }
            if (!simStateMonitor.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == RES_INFO_FRAGMENT_REQUEST_CODE) {
            int currentSelectedTabId = viewPager.getCurrentItem();
            // Results are forwarded only while the tab recorded in currentTabIndex is still the
            // visible one. The value -1 means no tab is recorded.
            if (currentTabIndex == -1 || currentTabIndex != currentSelectedTabId) return;
            String tag = fragmentTagPrefix + currentSelectedTabId;
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);

            if (fragment == null) {
                return;
            }
            // Only the tab at tabFragmentIds[6] receives the result, and only when it is an
            // InfoFragment. Other tabs drop it.
            if (currentTabIndex == tabFragmentIds[6]) {
                if (fragment instanceof InfoFragment) {
                    ((InfoFragment) fragment).onActivityResult(requestCode, resultCode, data);
                }
            }
        } else if (requestCode == 30011) {
            // Same forwarding rule as the other simStateMonitor request code.
            if (simStateMonitor == null) {
                return;
            }
            if (!simStateMonitor.handleActivityResult(requestCode, resultCode, data)) {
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
                        MenuReflection.showOptionalIcons(menu, getString(R.string.optional_icons_visible));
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
            editor.putBoolean(getString(R.string.reflection_sysinfo_settings_key), reflectionSysInfoEnabled);
        }
        editor.putString(getString(R.string.sim_mode_key), String.valueOf(simMode));
        editor.putString(getString(R.string.lte_thres_type_key), String.valueOf(lteThresholdType));
        editor.putString(getString(R.string.umts_neighbors_dBm_type_key), String.valueOf(umtsNeighborsDbmType));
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
            simInfos.get(0).refreshLabels(getResources(), telephonyManager, multiSimManager, subscriptionManager,
                    dataSimActive, carrierName);
        }
        if (simCount > 1 && size > 1) {
            simInfos.get(1).refreshLabels(getResources(), telephonyManager, multiSimManager, subscriptionManager,
                    dataSimActive, carrierName);
        }
    }

    public void refreshSimSlots() {
        int size = simInfos.size();
        if (size > 0) {
            simInfos.get(0).refresh(getResources(), telephonyManager, multiSimManager, subscriptionManager,
                    dataSimActive, hasPhoneStatePermission);
        }
        if (simCount > 1 && size > 1) {
            simInfos.get(1).refresh(getResources(), telephonyManager, multiSimManager, subscriptionManager,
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
        // screenInfo.screenSize is under 6.5.
        if ((screenWidthDp < 480.0F || screenInfo.screenSize < 6.5) && sdkVersion >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(uiVisibilityFlags);
        }
    }

    public void updateNotification(int activeSims) {
        // On API 26 and later only notificationBuilder2 is used and the method returns before the
        // compat path. If that builder is null, nothing is posted.
        if (Build.VERSION.SDK_INT >= 26) {
            Notification.Builder builder = this.notificationBuilder2;
            if (builder != null) {
                // Exactly one active SIM gives a single-line notification. Any other value,
                // including 0, takes the two-SIM layout.
                if (activeSims == 1) {
                    builder.setContentTitle(getString(R.string.app_name));
                    this.notificationBuilder2.setContentText(sim1NotificationText);
                    this.notificationBuilder2.setStyle(null);
                } else {
                    String firstLine = getString(R.string.sim) + String.valueOf(primarySimSlot) + " :: " + sim1NotificationText;
                    // 3 - primarySimSlot is the other slot of a two-slot pair: 1 gives 2 and 2
                    // gives 1. This holds only while primarySimSlot is 1 or 2.
                    String secondLine = getString(R.string.sim) + String.valueOf(3 - primarySimSlot) + " :: " + sim2NotificationText;
                    Notification.BigTextStyle style = new Notification.BigTextStyle();
                    if (simOrderReversed) {
                        this.notificationBuilder2.setContentTitle(firstLine);
                        this.notificationBuilder2.setContentText(secondLine);
                        style.setBigContentTitle(firstLine);
                        style.bigText(secondLine);
                    } else {
                        this.notificationBuilder2.setContentTitle(firstLine);
                        this.notificationBuilder2.setContentText(secondLine);
                        style.setBigContentTitle(firstLine);
                        style.bigText(secondLine);
                    }
                    this.notificationBuilder2.setStyle(style);
                }
                NotificationManager manager = notificationManager;
                if (manager != null) {
                    try {
                        // A failing notify is ignored, so the previously posted notification stays
                        // as it was.
                        manager.notify(notifyId, this.notificationBuilder2.build());
                    } catch (Exception e) {
                    }
                }
            }
            return;
        }
        NotificationCompat.Builder compatBuilder = notificationBuilder;
        if (compatBuilder != null) {
            if (activeSims == 1) {
                compatBuilder.setContentTitle(getString(R.string.app_name));
                notificationBuilder.setContentText(sim1NotificationText);
                notificationBuilder.setStyle((NotificationCompat.Style) null);
            } else {
                String firstLine = getString(R.string.sim) + String.valueOf(primarySimSlot) + " :: " + sim1NotificationText;
                String secondLine = getString(R.string.sim) + String.valueOf(3 - primarySimSlot) + " :: " + sim2NotificationText;
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                if (simOrderReversed) {
                    notificationBuilder.setContentTitle(firstLine);
                    notificationBuilder.setContentText(secondLine);
                    style.setBigContentTitle(firstLine);
                    style.bigText(secondLine);
                } else {
                    notificationBuilder.setContentTitle(firstLine);
                    notificationBuilder.setContentText(secondLine);
                    style.setBigContentTitle(firstLine);
                    style.bigText(secondLine);
                }
                notificationBuilder.setStyle(style);
            }
            NotificationManager manager = notificationManager;
            if (manager != null) {
                try {
                    manager.notify(notifyId, notificationBuilder.build());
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
        thresholdLevels = ThresholdTables.levels(thresholdType);
        CellInfoReader reader = primaryCell;
        if (reader != null) {
            reader.setThresholds(thresholdType, thresholdLevels);
        }
        CellInfoReader secondReader = secondaryCell;
        if (secondReader != null) {
            secondReader.setThresholds(thresholdType, thresholdLevels);
        }
        thresholdMarks = ThresholdTables.marks(thresholdType);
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
        hasHardwareKeys = hasHomeKey && hasPermanentMenu && hasBackKey;
    }

    /**
     * Title, message, items and choice index live in static fields, so every instance shows the
     * values from the most recent newInstance call.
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
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(title).setMessage(message).setPositiveButton(getString(R.string.ok_button),
                                                                          new ChoiceOkListener(this)
            ).setNegativeButton(getString(R.string.cancel_button), new ChoiceCancelListener(this));

            return builder.create();
        }
    }

    /**
     * Title and message are static, as in ChoiceDialog. The only button is the negative quit
     * button.
     */
    public static class QuitDialogFragment extends DialogFragment {

        static String message;
        static String title;

        static QuitDialogFragment newInstance(String localTitle, String localMessage) {
            QuitDialogFragment f = new QuitDialogFragment();

            message = localMessage;
            title = localTitle;
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title).setMessage(message).setNegativeButton(getString(R.string.quit_button),
                                                                          new QuitListener(this)
            );
            return builder.create();
        }
    }

    /**
     * Runs off the main thread and only sets useVpn. Any exception leaves it false, and a null
     * manager leaves it unchanged.
     */
    private class ConnectivityCheckTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            if (connectivityManager != null) {
                try {
                    useVpn = ConnectivityUtils.isVpnActive(connectivityManager);
                } catch (Exception e) {
                    useVpn = false;
                }
            }
            return null;
        }
    }



}
