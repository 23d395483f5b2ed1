package com.melrotia.cellinfolite;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.cellinfo.CellInfoUtils;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.ads.AdView;

import com.melrotia.cellinfolite.monitor.Callbacks;
import com.melrotia.cellinfolite.monitor.SimStateMonitor;
import com.melrotia.cellinfolite.monitor.SubscriptionState;

import ext.telephony.compat.PhoneListenerCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Arxikh extends FragmentActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback, SharedPreferences.OnSharedPreferenceChangeListener,
        Callbacks.CellUpdateListener {
    private static String[] securityNames = {"No Security", "WPA2-PSK-AES", "WPA/WPA2-PSK-TKIP/AES", "WPA-EAP-TKIP", "WPA-EAP-AES", "WPA/WPA2-EAP-TKIP/AES"};
    static String kodexExt = "kodex";
    static String apkExtension = "apk";
    CellGroup groupSim1;
    public boolean dualSimEnabled;
    CellGroup groupSim2;
    int[] tabPositions;
    public boolean[] cellFlags;
    CellStats statsSim1;
    CellStats statsSim2;
    boolean tableFlag;
    public TelephonyManager telephonyManager;
    boolean tableDetail;
    public PhoneListenerCompat adHelper;
    boolean rawOption;
    SubscriptionManager subscriptionManager;
    int sdkVersion;
    private NotificationManager notificationManager;
    private ConnectivityManager connectivityManager;
    AdView adView;
    boolean reflectionEnabled;
    public boolean mapOptionEnabled;
    boolean reflectionSysinfoEnabled;
    SimStateMonitor billingHelper;
    public int fontSizeIndex;
    ViewPager viewPager;
    boolean dualSimAvailable;
    public int languageIndex;
    private androidx.core.app.NotificationCompat.Builder compatBuilder;
    String fragmentTagPrefix;
    public int sim1Type;
    public int sim2Type;
    int sim1State;
    int sim2State;
    public CellListAdapter cellListAdapter;
    SharedPreferences preferences;
    int activeSimCount;
    int simCount;
    public List<TelephonyManager> telephonyManagers;
    List<SubscriptionInfo> subscriptionInfos;
    public CellInfoReader primaryCell;
    public CellInfoReader secondaryCell;
    public List<CellInfoReader> cellList;
    boolean listenDsEnabled;
    List<NeighboringCellInfo> neighboringCells;
    ArrayList<CellRecord> primaryCells;
    ArrayList<CellRecord> secondaryCells;
    ArrayList<CellRecord> cellListThree;
    ArrayList<CellGroup> cellHistoryA;
    ArrayList<CellGroup> cellHistoryB;
    int pendingPage;
    boolean hasLocation;
    boolean subscriptionsLoaded;
    int currentTabIndex;
    boolean[] tabEnabled;
    boolean[] changedFlags;
    boolean mapOptionChanged;
    int tableMode;
    int tableStyle;
    int plotRange;
    public int lteThresholdType;
    public int selectedSim;
    public ArrayList<SimSlot> simInfos;
    String errorLog;
    int[] subscriptionIds;
    int[] cellListIds;
    int[] slotTypes;
    public boolean hasPhoneStatePermission;
    boolean hasLocationPermission;
    String permCoarseLocation;
    String permFineLocation;
    boolean subscriptionValid;
    boolean wifiEnable;
    SimStateMonitor.SimStateCallback simStateCallback;

    private class ConnectivityCheckTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... paras) {
            // Should be run in a thread other than the main app thread.
            if (connectivityManager != null) {
                try {
                    // Any failure of the check counts as no VPN.
                    hasVpn = ConnectivityUtils.isVpnActive(connectivityManager);
                } catch (Exception e) {
                    hasVpn = false;
                }
            }
            return null;
        }
    }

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
        } catch (SimStateMonitor.SimStateException ex) {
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
                adView.setVisibility(View.GONE);
            } else {
                loadAd(buildAdRequest());
                title.setVisibility(View.VISIBLE);
                title2.setVisibility(View.GONE);
                adView.setVisibility(View.VISIBLE);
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
            if (currentTabIndex == tabPositions[0] && fragment instanceof GaugeFragment) {
                ((GaugeFragment) fragment).update(sim1Cells, changedFlags[0]);
                if (changedFlags[0]) {
                    changedFlags[0] = false;
                }
            } else if (currentTabIndex == tabPositions[1] && fragment instanceof RawFragment) {
                // selectedSim decides which SIM's cells are passed first. The other SIM's cells go
                // second, with the numbers 1 and 2 swapped to match.
                if (selectedSim == 1) {
                    ((RawFragment) fragment).update(sim1Cells, sim2Cells, connectivityManager, tableMode, rawOption, 1, 2, changedFlags[1]);
                    // The cell table is filled only in table mode 1; any other mode empties it.
                    if (tableMode == 1) {
                        fillCellTable(cellListAdapter, sim1Cells, sim1Type, sim1State, sim2Cells, sim2Type, sim2State,
                                tableStyle, tableFlag, tableDetail, changedFlags[1]);
                    } else {
                        cellListAdapter.clear();
                    }
                } else {
                    ((RawFragment) fragment).update(sim2Cells, sim1Cells, connectivityManager, tableMode, rawOption, 2, 1, changedFlags[1]);
                    if (tableMode == 1) {
                        fillCellTable(cellListAdapter, sim2Cells, sim2Type, sim2State, sim1Cells, sim1Type, sim1State,
                                tableStyle, tableFlag, tableDetail, changedFlags[1]);
                    } else {
                        cellListAdapter.clear();
                    }
                }
                if (changedFlags[1]) {
                    changedFlags[1] = false;
                }
            } else if (currentTabIndex == tabPositions[2] && fragment instanceof PlotFragment) {
                if (selectedSim == 1) {
                    ((PlotFragment) fragment).update(sim1Cells);
                } else {
                    ((PlotFragment) fragment).update(sim2Cells);
                }
                if (changedFlags[2]) {
                    changedFlags[2] = false;
                }
            } else if (currentTabIndex == tabPositions[3] && fragment instanceof Plot2Fragment) {
                if (selectedSim == 1) {
                    ((Plot2Fragment) fragment).update(cellHistoryA, groupSim1, statsSim1, plotRange, changedFlags[3]);
                } else {
                    ((Plot2Fragment) fragment).update(cellHistoryB, groupSim2, statsSim2, plotRange, changedFlags[3]);
                }
                if (changedFlags[3]) {
                    changedFlags[3] = false;
                }
            } else if (currentTabIndex == tabPositions[4] && fragment instanceof SummaryFragment) {
                if (selectedSim == 1) {
                    ((SummaryFragment) fragment).update(cellHistoryA, groupSim1, statsSim1, plotRange, changedFlags[4]);
                } else {
                    ((SummaryFragment) fragment).update(cellHistoryB, groupSim2, statsSim2, plotRange, changedFlags[4]);
                }
                if (changedFlags[4]) {
                    changedFlags[4] = false;
                }
            } else if (currentTabIndex == tabPositions[5] && fragment instanceof StatsFragment) {
                ((StatsFragment) fragment).refreshStats();
                if (changedFlags[5]) {
                    changedFlags[5] = false;
                }
            } else if (currentTabIndex == tabPositions[6] && fragment instanceof CellMapFragment) {
                // The map option is pushed only when it changed, and a reload happens only once
                // per flag. updateMap runs on every refresh.
                if (mapOptionChanged) {
                    ((CellMapFragment) fragment).applyOption(mapOptionEnabled);
                    mapOptionChanged = false;
                }
                if (changedFlags[6]) {
                    ((CellMapFragment) fragment).reloadMap();
                    changedFlags[6] = false;
                }
                ((CellMapFragment) fragment).updateMap();
            } else if (currentTabIndex == tabPositions[7] && fragment instanceof DeviceSimFragment && changedFlags[7]) {
                ((DeviceSimFragment) fragment).refreshInfo();
                changedFlags[7] = false;
            }
        }
    }

    public void initCellReaders(Resources r) {
        int[] ids = SimSlot.readSimStates(r, telephonyManager, simCount);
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
                if (hasLocation && cellList.size() > 0)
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
            if (hasLocation) {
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
        throw null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private void loadActiveSubscriptions(SubscriptionManager subMgr) {
        if (subMgr != null) {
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
                ret = ReflectionSubIds.getActiveSubIds(r, subMgr, simCount);
            }
        } else if (!reflectionEnabled) {
            ret = null;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                ret = ReflectionSubIds.getActiveSubIds(r, subMgr, simCount);
            } else {
                String st_cls = getString(R.string.sm_class);
                String m_name = getString(R.string.getActiveSubIdList);
                ret = ReflectionSubIds.invokeForIntArray(st_cls, m_name, -1);
                // The int-array call returned the -1 given as its default, so it is treated as
                // failed and the long-array variant is tried. Ids are narrowed to int.
                if (ret.length > 0 && ret[0] == -1) {
                    long[] baseIds = ReflectionSubIds.invokeForLongArray(st_cls, m_name, -1L);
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

        boolean wifi = preferences.getBoolean(getString(R.string.wifienable_key), wifiEnable);
        if (wifi != wifiEnable) {
            prefsChanged = true;
            wifiEnable = wifi;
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

        int lang = Integer.valueOf(preferences.getString(getString(R.string.language_key), String.valueOf(languageIndex)));
        if (lang != languageIndex) {
            prefsChanged = true;
            languageIndex = lang;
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
        builder.setTitle(R.string.rate_app);
        builder.setMessage(R.string.rate_app_msg);
        builder.setPositiveButton(R.string.rate_now, new RateNowListener(this));
        builder.setNeutralButton(R.string.rate_later, new RateLaterListener(this));
        builder.setNegativeButton(R.string.rate_nothanks, new RateNoThanksListener(this));
        builder.setOnCancelListener(new RateCancelListener(this));
        builder.setCancelable(true);
        builder.show();
    }

    private void checkSubscriptionState(SubscriptionState state) {
        // A null state is always treated as invalid.
        subscriptionValid = state != null && verifySubscription(state);
    }

    public void setKeepScreenOn(boolean status) {
        if (status) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    void initTelephony(Resources resources) {
        telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        compatCheck:
        {
            if (Build.VERSION.SDK_INT <= SimSlot.MAX_HELPER_SDK) {
                try {
                    new PhoneListenerCompat(this);
                } catch (Exception e) {
                    adHelper = null;
                    dualSimAvailable = isPhoneListenerSupported(adHelper);
                    break compatCheck;
                }
                throw null;
            }
            // Above MAX_HELPER_SDK no compat helper is used and dual SIM via the helper is
            // reported unavailable.
            adHelper = null;
            dualSimAvailable = false;
        }
        // The slot count must be known before the subscription lookup, which pads its result to
        // this length.
        this.simCount = countSimSlots(resources, telephonyManager, adHelper, true);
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
            listenDsEnabled = ReflectionSubIds.supportsMethod(telephonyManager, getString(R.string.listenDs));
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && this.simCount > 1) {
            telephonyManagers = new ArrayList<>();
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
                adHelperLocal.checkSlot(0);
            } catch (Exception e) {
                return false;
            }
            throw null;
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
}
