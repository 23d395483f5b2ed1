package com.pelmelix.sdk.vo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.pelmelix.sdk.messages.DeviceInfoMessage;

import java.util.UUID;

/**
 * This device as the SDK reports it to its backend: a GUID that identifies the installation, the
 * device model and the Android API level. load and save keep the values last reported.
 */
public class DeviceInfo {
    private static final String PREFS = "com.pelmelix.m2appinsight.sdk.vo.deviceinfo";

    public String model;
    private int osVersion;
    private String deviceGuid;

    /**
     * Reads the values saved by save; the GUID also when only update has stored it. Missing
     * values stay null or 0.
     */
    public void load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        deviceGuid = preferences.getString("deviceGuid", null);
        model = preferences.getString("model", null);
        osVersion = preferences.getInt("osVersion", 0);
    }

    /**
     * Takes the running device's model and API level. A GUID is made once per installation and
     * stored at once, so every later update and load gives the same one; model and API level are
     * stored only by save.
     */
    public void update(Context context) {
        model = Build.MODEL;
        osVersion = Build.VERSION.SDK_INT;
        if (deviceGuid == null) {
            SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            deviceGuid = preferences.getString("deviceGuid", null);
            if (deviceGuid == null) {
                deviceGuid = UUID.randomUUID().toString();
                preferences.edit().putString("deviceGuid", deviceGuid).apply();
            }
        }
    }

    public void save(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("deviceGuid", deviceGuid)
                .putString("model", model)
                .putInt("osVersion", osVersion)
                .apply();
    }

    public String getDeviceGuid() {
        return deviceGuid;
    }

    public int getOsVersion() {
        return osVersion;
    }

    public String getDeviceType() {
        return model;
    }

    public DeviceInfoMessage toMessage() {
        return new DeviceInfoMessage.Builder()
                .m2_id(deviceGuid)
                .build();
    }
}
