/*
 * Moves app settings between the shared SignalMonitor and ScanState singletons and three stores:
 * SharedPreferences for user preferences, bundle files read and written through CellInfoManager,
 * and a saved-instance Bundle. loadPreferences first puts computed defaults into the singletons
 * and then overwrites them from preferences, using each field's current value as the fallback.
 * restoreSettings reads the global, privacy and measurement bundle files on a fresh start; when a
 * saved state exists, it reads all three groups from that one Bundle. The to...Bundle and save
 * methods write the same keys the restore methods read, so renaming a key on one side needs the
 * same change on the other.
 */
package com.melrotia.cellinfolite.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.melrotia.cellinfolite.R;

import java.util.ArrayList;

import app.location.model.ScanState;
import app.location.model.SignalMonitor;
import app.monitor2.CellInfoManager;

public class SettingsLoader {

    /**
     * Shared singletons captured once at construction; every method reads and writes their fields
     * directly.
     */
    SignalMonitor settings;
    CellInfoManager bundleStore;
    ScanState wifiState;

    public SettingsLoader(){
        settings = SignalMonitor.getInstance();
        bundleStore = CellInfoManager.getInstance();
        wifiState = ScanState.getInstance();
    }

    /**
     * Loads settings from the shared preferences, or applies defaults when none are available.
     */
    public void loadPreferences(Context context) {
        // Sets defaultSim from cellCount: 4 when it is 23 or more, else 1. That value is the
        // fallback for the LTE threshold preference read below, so cellCount 25 with no stored
        // preference leaves defaultSim at 4.
        applyLteThresholdType(settings.cellCount);
        // logFormat starts at 1 and becomes the fallback for the map export preference read below.
        settings.logFormat = this.getDefaultExportMode();

        settings.dualSimEnabled = false;
        // maxLevel becomes the fallback for the UMTS neighbors preference: 1 on Nougat or later, 2
        // otherwise.
        settings.maxLevel = (settings.isNougatOrLater) ? 1 : 2;

        // When no preferences object is available, the else branch applies fixed defaults instead.
        SharedPreferences currentPrefs = settings.getPreferences(context);
        if (currentPrefs != null) {
            settings.setAnalyticsSharing(currentPrefs.getBoolean(context.getString(R.string.analytics_sharing_key), true));
            settings.setCrashSharing(currentPrefs.getBoolean(context.getString(R.string.crash_sharing_key), true));

            String refreshFrequencyString = currentPrefs.getString(
                    context.getString(R.string.update_rate_key),
                    String.valueOf(settings.minInterval));
            // Numeric preferences are stored as strings. The fallback is the current minInterval,
            // so an absent key leaves it unchanged, while a stored string that is not an integer
            // makes Integer.valueOf throw NumberFormatException out of this method.
            settings.minInterval = Integer.valueOf(refreshFrequencyString);

            String widgetRefreshFreqString = currentPrefs.getString(
                    context.getString(R.string.update_rate_widget_key),
                    String.valueOf(settings.maxInterval));
            settings.maxInterval = Integer.valueOf(widgetRefreshFreqString);

            String simModeString = currentPrefs.getString(
                    context.getString(R.string.sim_mode_key),
                    "0");
            // An absent key gives sampleIndex 0.
            settings.sampleIndex = Integer.valueOf(simModeString);

            wifiState.setEnabled(currentPrefs.getBoolean(context.getString(R.string.wifienable_key), true));

            // Read through a fresh getPreferences call rather than currentPrefs. An absent key
            // gives a scan interval of 10, which WifiScanUpdater uses as the divisor for
            // settings.pending.
            String wifiStateApString = settings.getPreferences(context).getString(
                    context.getString(R.string.wifi_ap_scan_period_key),
                    "10");
            wifiState.scanInterval = Integer.valueOf(wifiStateApString);
            wifiState.scanInterval = Integer.valueOf(wifiStateApString);

            settings.dualSimEnabled = currentPrefs.getBoolean(context.getString(R.string.dualsim_key), false);

            String lteNeighborsDbmString = currentPrefs.getString(
                    context.getString(R.string.lte_thres_type_key),
                    String.valueOf(settings.defaultSim));
            // Replaces the defaultSim computed from cellCount only when the user has stored a
            // value.
            settings.defaultSim = Integer.valueOf(lteNeighborsDbmString);

            String umtsNeightborsString = currentPrefs.getString(
                    context.getString(R.string.umts_neighbors_dBm_type_key),
                    String.valueOf(settings.maxLevel));
            settings.maxLevel = Integer.valueOf(umtsNeightborsString);

            String rawTabViewsString = currentPrefs.getString(
                    context.getString(R.string.rawtab_views_key),
                    String.valueOf(settings.secondSim));
            settings.secondSim = Integer.valueOf(rawTabViewsString);

            // signalFlag, graphVisible and hasRecords are forced to fixed values on every load and
            // are never read from preferences.
            settings.signalFlag = false;

            String rawTabShowmaxString = currentPrefs.getString(
                    context.getString(R.string.rawtab_showmax_neighbors_key),
                    String.valueOf(settings.maxCells));
            settings.maxCells = Integer.valueOf(rawTabShowmaxString);

            settings.updatePending = currentPrefs.getBoolean(context.getString(R.string.showzeroasucells_key), false);

            settings.graphVisible = true;

            String minMeasTimeString = currentPrefs.getString(
                    context.getString(R.string.min_meas_time_key),
                    "5");
            // Absent keys give an update interval of 5 and a minimum distance of 0.
            settings.updateIntervalSeconds = Integer.valueOf(minMeasTimeString);

            String minMeasDisString = currentPrefs.getString(
                    context.getString(R.string.min_meas_dis_key),
                    "0");
            settings.minDistance = Integer.valueOf(minMeasDisString);

            String mapEcioString = currentPrefs.getString(
                    context.getString(R.string.map_export_db_key),
                    String.valueOf(settings.logFormat));
            // Replaces the starting logFormat of 1 when a value is stored.
            settings.logFormat = Integer.valueOf(mapEcioString);

            settings.hasRecords = false;

            String mapFillColor = currentPrefs.getString(
                    context.getString(R.string.map_bg_color_key),
                    "0");
            settings.backgroundIndex = Integer.valueOf(mapFillColor);

            settings.saveStateInBundle = currentPrefs.getBoolean(context.getString(R.string.map_restore_type_key), false);
            settings.hasData = currentPrefs.getBoolean(context.getString(R.string.map_hide_clear_buttons_key), false);

            settings.notificationsEnabled = currentPrefs.getBoolean(context.getString(R.string.notification_topbar_key), false);

            settings.soundEnabled = currentPrefs.getBoolean(context.getString(R.string.notification_oreo_sound_key), false);

            settings.keepScreenOn = currentPrefs.getBoolean(context.getString(R.string.keep_scr_always_on_key), true);

            // These two exit flags and wifiConnected use the same keys that saveExitSettings
            // writes and setExitOption changes.
            settings.reportedFlag = currentPrefs.getBoolean(context.getString(R.string.exitapp_noshow_powerbtn), false);
            settings.exportFlag = currentPrefs.getBoolean(context.getString(R.string.exitapp_noshow_backbtn), false);

            settings.wifiConnected = currentPrefs.getBoolean(context.getString(R.string.android9locONshowdiagkey), true);

            String maxLocAccString = currentPrefs.getString(
                    context.getString(R.string.max_loc_acc_key),
                    String.valueOf(settings.maxAccuracy));
            // Falls back to the current maxAccuracy, so an absent key leaves it unchanged.
            settings.maxAccuracy = Integer.valueOf(maxLocAccString);

            // Seek bars store ints.
            settings.overlaySizeIndex = currentPrefs.getInt(context.getString(R.string.best_signal_range_key), settings.overlaySizeIndex);
            settings.overlayCountIndex = currentPrefs.getInt(context.getString(R.string.best_signal_locations_count_key), settings.overlayCountIndex);

            // The map's consents are kept in the privacy file.
            Bundle privacyBundle = bundleStore.readBundle(context, context.getString(R.string.settings_privacy));
            // The privacy file may not exist yet; the privacy fields then keep their current
            // values.
            if (privacyBundle != null) {
                restorePrivacyFromBundle(privacyBundle);
            }
        } else {
            // Without preferences, only the fields in this branch get defaults. minInterval,
            // maxInterval, maxCells, maxAccuracy and the others keep their current values, and
            // defaultSim, logFormat and maxLevel keep the values set at the top.
            settings.sampleIndex = 0;


            // Reapplies the current wifiEnabled flag through setEnabled rather than forcing a
            // value.
            wifiState.setEnabled(wifiState.wifiEnabled);
            wifiState.scanInterval = 10;


            settings.signalFlag = false;


            settings.updatePending = false;
            settings.graphVisible = true;

            settings.updateIntervalSeconds = 5;

            settings.minDistance = 0;

            // simCountSeed is set only in this branch, never when preferences exist.
            settings.simCountSeed = 1;
            settings.backgroundIndex = 0;

            // Map
            settings.saveStateInBundle = false;
            settings.hasData = false;

            settings.hasRecords = false;
            settings.notificationsEnabled = false;

            settings.soundEnabled = false;
            settings.keepScreenOn = true;

            settings.reportedFlag = false;
            settings.exportFlag = false;

            settings.wifiConnected = true;
        }
    }


    public void loadReflectionPreferences(Context context) {
        // Both reflection flags default to true and keep that value when preferences are null or
        // the keys are absent.
        settings.enabledG = true;
        settings.startedFlag = true;

        SharedPreferences currentPrefs = settings.getPreferences(context);
        if (currentPrefs != null) {
            settings.enabledG = currentPrefs.getBoolean(context.getString(R.string.reflection_settings_key), settings.enabledG);
            settings.startedFlag = currentPrefs.getBoolean(context.getString(R.string.reflection_sysinfo_settings_key), settings.startedFlag);
        }

    }

    /**
     * Constant 1; loadPreferences uses it as the starting logFormat.
     */
    public int getDefaultExportMode() {
        return 1;
    }

    /**
     * Read stored bundles, or load from default settings
     *
     */
    public void restoreSettings(Context context, Bundle savedInstanceState){

        // A null savedInstanceState means a fresh start. Each settings group then comes from its
        // file, or from its reset method when the file is missing.
        if(savedInstanceState==null){
            //Retrieve stored settings and apply to the singleton
            Bundle globalBundle = bundleStore.readBundle(context, SignalMonitor.settingsGFileName);
            if(globalBundle != null) {
                restoreGlobalFromBundle(globalBundle);
            } else {
                resetGlobalDefaults();
            }

            Bundle privacyBundle = bundleStore.readBundle(context, context.getString(R.string.settings_privacy));
            if(privacyBundle != null){
                restorePrivacyFromBundle(privacyBundle);
            } else {
                resetPrivacyDefaults();
            }

            Bundle measureBundle = bundleStore.readBundle(context, SignalMonitor.settingsMFileName);
            if(measureBundle != null) {
                restoreMeasurementFromBundle(measureBundle);
            } else {
                resetMeasurementDefaults();
            }
            // initSeries receives dataState as it stands at this point. Series setup and the new
            // empty log lists happen only on a fresh start; restoring from saved state keeps the
            // existing lists.
            bundleStore.initSeries(settings.dataState);
            settings.primaryCellLogs = new ArrayList<>();
            settings.secondaryCellLogs = new ArrayList<>();
        } else {
            // All three groups are read from the one saved-state Bundle, which must carry the gl,
            // na and m keys that the to...Bundle methods write.
            restoreGlobalFromBundle(savedInstanceState);
            restorePrivacyFromBundle(savedInstanceState);
            restoreMeasurementFromBundle(savedInstanceState);
        }
    }

    public void restoreGlobalFromBundle(Bundle savedInstanceState) {
        try {

            // dataIndex is not stored in the bundle and is always reset to 1.
            settings.dataIndex = 1;
            // Bundle.getBoolean and getInt return false and 0 for absent keys, so only gl8 is
            // checked explicitly, letting it default to true.
            settings.alertFlag = savedInstanceState.getBoolean("gl3");
            settings.typefaceStyle = savedInstanceState.getInt("gl5");
            settings.sampleLimit = savedInstanceState.getInt("gl6");

            if (savedInstanceState.keySet().contains("gl8")) {
                settings.wifiEnabled = savedInstanceState.getBoolean("gl8");
            } else {
                settings.wifiEnabled = true;    //default
            }
        } catch (Exception e) {
            // Any exception replaces the values already read with the full set of global defaults.
            resetGlobalDefaults();
        }
    }

    public void resetGlobalDefaults() {
        settings.dataIndex = 1;
        settings.alertFlag = true;
        settings.typefaceStyle = 0;
        settings.sampleLimit = 0;

        settings.wifiEnabled = true;    //default
    }

    public void restorePrivacyFromBundle(final Bundle savedInstanceState) {
        try {
            // connected ends up as the stored value AND lowSignalFlag: stored true with
            // lowSignalFlag false gives false. An absent key gives lowSignalFlag itself.
            if (savedInstanceState.keySet().contains("na1")) {
                settings.connected = savedInstanceState.getBoolean("na1");
                if(! settings.lowSignalFlag){
                    settings.connected = settings.lowSignalFlag;
                }
            } else {
                settings.connected = settings.lowSignalFlag;
            }

            if(savedInstanceState.keySet().contains("na2")) {
                settings.saveLocalLogs = savedInstanceState.getBoolean("na2");
            } else {
                // Absent na2, na3 and n1 default to true, matching resetPrivacyDefaults.
                settings.saveLocalLogs = true;
            }

            if(savedInstanceState.keySet().contains("na3")) {
                settings.agreeToRequestMls = savedInstanceState.getBoolean("na3");
            } else {
                settings.agreeToRequestMls = true;
            }

            if(savedInstanceState.keySet().contains("n1")) {
                settings.resumed = savedInstanceState.getBoolean("n1");
            } else {
                settings.resumed = true;
            }
        } catch (Exception e){
            resetPrivacyDefaults();
        }

        // foreground always mirrors connected after a restore, including after the fallback to
        // defaults.
        settings.foreground = settings.connected;
    }

    public void restoreMeasurementFromBundle(final Bundle savedInstanceState) {

        // Only m7 is checked for presence. Any other absent key reads as 0, unlike the defaults in
        // resetMeasurementDefaults, such as sampleLimitB 100000 and cellTotal 1.
        settings.offset = savedInstanceState.getInt("m2");
        settings.window = savedInstanceState.getInt("m6");
        settings.sampleLimitB = savedInstanceState.getInt("m4");
        settings.cellTotal = savedInstanceState.getInt("m5");

        if(savedInstanceState.keySet().contains("m7")) {
            settings.hour = savedInstanceState.getInt("m7");
        } else {
            settings.hour = 0;
        }

        settings.zeroCount = savedInstanceState.getInt("m8");
        settings.lastSlot = savedInstanceState.getInt("m9");
    }

    public void resetMeasurementDefaults() {
        settings.offset = 0;
        settings.window = 0;
        settings.sampleLimitB = 100000;
        settings.cellTotal = 1;
        settings.hour = 0;

        settings.zeroCount = 4;
        settings.lastSlot = 10;
    }


    public void resetPrivacyDefaults() {
        // Chained assignment: connected and foreground both take lowSignalFlag.
        settings.foreground = settings.connected = settings.lowSignalFlag;
        settings.saveLocalLogs = true;
        settings.agreeToRequestMls = true;
        settings.resumed = true;
    }

    public void saveGlobalSettings(Context context){
        // Each save method builds a new Bundle and writes it under the same file name that
        // restoreSettings reads.
        Bundle globalBundle = this.toGlobalBundle(new Bundle());
        bundleStore.writeBundle(context, globalBundle, SignalMonitor.settingsGFileName);
    }

    public void savePrivacySettings(Context context) {
        Bundle globalBundle = this.toPrivacyBundle(new Bundle());
        bundleStore.writeBundle(context, globalBundle, context.getString(R.string.settings_privacy));
    }

    public void saveMeasurementSettings(Context context) {
        Bundle globalBundle = this.toMeasurementBundle(new Bundle());
        bundleStore.writeBundle(context, globalBundle, SignalMonitor.settingsMFileName);
    }

    public void applyLteThresholdType(int cellCount) {
        // For example, cellCount 22 gives 1 and cellCount 23 gives 4.
        if(cellCount >= 23) {
            settings.defaultSim = 4;
        } else {
            settings.defaultSim = 1;
        }
    }

    public boolean saveExitSettings(Context context) {
        // commit writes synchronously and returns whether the write succeeded.
        SharedPreferences.Editor editor = settings.getPreferences(context).edit();

        editor.putBoolean(context.getString(R.string.exitapp_noshow_powerbtn), settings.reportedFlag);
        editor.putBoolean(context.getString(R.string.exitapp_noshow_backbtn), settings.exportFlag);
        editor.putBoolean(context.getString(R.string.android9locONshowdiagkey), settings.wifiConnected);

        return editor.commit();
    }

    public boolean saveDefaultPreferences(Context context) {
        SharedPreferences.Editor editor = settings.getPreferences(context).edit();

        // The three boolean keys are written only when absent, so existing user choices survive.
        // The three string keys below are always overwritten with the current values.
        if (! settings.getPreferences(context).contains(context.getString(R.string.dualsim_key))) {
            editor.putBoolean(context.getString(R.string.dualsim_key), settings.dualSimEnabled); //dual sim
        }

        if (! settings.getPreferences(context).contains(context.getString(R.string.reflection_settings_key))) {
            editor.putBoolean(context.getString(R.string.reflection_settings_key), settings.enabledG);
        }

        if (! settings.getPreferences(context).contains(context.getString(R.string.reflection_sysinfo_settings_key))) {
            editor.putBoolean(context.getString(R.string.reflection_sysinfo_settings_key), settings.startedFlag);
        }

        editor.putString(context.getString(R.string.sim_mode_key), String.valueOf(settings.sampleIndex));
        editor.putString(context.getString(R.string.lte_thres_type_key), String.valueOf(settings.defaultSim));
        editor.putString(context.getString(R.string.umts_neighbors_dBm_type_key), String.valueOf(settings.maxLevel));
        return editor.commit();
    }

    public boolean saveRawTabViews(Context context) {
        SharedPreferences.Editor editor = settings.getPreferences(context).edit();
        // Stored as a string to match the Integer.valueOf parse in loadPreferences.
        editor.putString(context.getString(R.string.rawtab_views_key), String.valueOf(settings.secondSim));
        return editor.commit();
    }

    public Bundle toGlobalBundle(Bundle base) {
        // dataIndex is left out; restoreGlobalFromBundle forces it to 1.
        base.putBoolean("gl3", settings.alertFlag);
        base.putInt("gl5", settings.typefaceStyle);
        base.putInt("gl6", settings.sampleLimit);

        base.putBoolean("gl8", settings.wifiEnabled);
        return base;
    }

    public Bundle toMeasurementBundle(Bundle base) {
        base.putInt("m2", settings.offset);
        base.putInt("m6", settings.window);
        base.putInt("m4", settings.sampleLimitB);
        base.putInt("m5", settings.cellTotal);
        base.putInt("m7", settings.hour);

        base.putInt("m8", settings.zeroCount);
        base.putInt("m9", settings.lastSlot);
        return base;
    }

    public void refreshUpdateCode() {
        // dataState and scanInterval both take the code derived from minInterval.
        settings.dataState = mapUpdateRateToCode(settings.minInterval);
        settings.scanInterval = settings.dataState;
    }

    public int mapUpdateRateToCode(final int updateRateMillis) {
        int updateCode;
        // Only 2000 and 4000 give distinct codes, 61 and 31; 1000, 10000 and any other rate give
        // 121. Every branch sets lastLevel to 5, so 2000 returns 61 and leaves lastLevel at 5.
        switch (updateRateMillis) {
            case 1000:
                updateCode = 121;
                settings.lastLevel = 5;
                break;
            case 2000:
                updateCode = 61;
                settings.lastLevel = 5;
                break;
            case 4000:
                updateCode = 31;
                settings.lastLevel = 5;
                break;
            case 10000:
                updateCode = 121;
                settings.lastLevel = 5;
                break;
            default:
                updateCode = 121;
                settings.lastLevel = 5;
                break;
        }
        return (updateCode);
    }

    public Bundle toPrivacyBundle(Bundle base) {
        // foreground is not stored, because restorePrivacyFromBundle derives it from connected.
        base.putBoolean("na1", settings.connected);
        base.putBoolean("na2", settings.saveLocalLogs);
        base.putBoolean("na3", settings.agreeToRequestMls);
        base.putBoolean("n1", settings.resumed);
        return base;
    }

    public void setExitOption(final Context context, final boolean preference, final int exitOption){
        // Option 1 sets reportedFlag and option 2 sets exportFlag. Any other value stores the
        // inverse of preference in wifiConnected, so preference true with option 3 gives false.
        if(exitOption == 1){
            settings.reportedFlag = preference;
        } else if(exitOption == 2){
            settings.exportFlag = preference;
        } else{
            settings.wifiConnected = !preference;
        }
        // Persists all three exit values; the commit result is not returned to the caller.
        saveExitSettings(context);
    }

}
