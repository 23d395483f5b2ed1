/*
 * Mirrors five SDK options to the SharedPreferences file named SDKSettings. load copies the stored
 * values into the fields, save writes the fields back, and clear empties the file without touching
 * the fields. The defaults that load uses match the field initialisers, so loading when nothing is
 * stored leaves the defaults in place.
 */
package com.pelmelix.sdk.vo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings specific to the SDK
 */
public class SdkSettings {
    //Should the SDK run the monitoring service?
    public boolean runMonitoringService = true;

    public String deviceName = "";
    public int flaggingSensitivityMultiplier = 1;
    public boolean canIncludeManufacturerApps = false;
    public boolean canMonitorGlobalStats = false;

    /**
     * Mode 0 is Context.MODE_PRIVATE, and a missing key falls back to the same default the field
     * starts with.
     */
    public void load(Context c) {
        SharedPreferences sdkSettings = c.getSharedPreferences("SDKSettings", 0);

        runMonitoringService = sdkSettings.getBoolean("runMonitoringService", true);
        deviceName = sdkSettings.getString("deviceName", "");
        canIncludeManufacturerApps = sdkSettings.getBoolean("canIncludeManufacturerApps",
                false);
        canMonitorGlobalStats = sdkSettings.getBoolean("canMonitorGlobalStats", false);
        flaggingSensitivityMultiplier = sdkSettings.getInt("flaggingSensitivityMultiplier", 1);
    }

    /**
     * Only the stored file is emptied and the fields keep their current values, so calling save
     * afterwards writes them all back.
     */
    public void clear(Context c) {
        SharedPreferences sdkSettings = c.getSharedPreferences("SDKSettings", 0);
        SharedPreferences.Editor editor = sdkSettings.edit();
        editor.clear();
        editor.apply();
    }

    public void save(Context c) {
        SharedPreferences sdkSettings = c.getSharedPreferences("SDKSettings", 0);
        SharedPreferences.Editor editor = sdkSettings.edit();
        editor.putBoolean("runMonitoringService", runMonitoringService);
        editor.putString("deviceName", deviceName);
        editor.putBoolean("canIncludeManufacturerApps", canIncludeManufacturerApps);
        editor.putBoolean("canMonitorGlobalStats", canMonitorGlobalStats);
        editor.putInt("flaggingSensitivityMultiplier", flaggingSensitivityMultiplier);
        editor.apply();
    }
}
