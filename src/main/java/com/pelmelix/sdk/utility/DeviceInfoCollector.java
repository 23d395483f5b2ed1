package com.pelmelix.sdk.utility;

import android.app.ActivityManager;
import android.content.Context;

import com.pelmelix.sdk.vo.DeviceInfo;

public class DeviceInfoCollector {

    /**
     * Each call returns a new DeviceInfo filled by its own update from the given context.
     */
    public DeviceInfo collectDeviceInfo(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo();

        deviceInfo.update(context);

        return deviceInfo;
    }

    public DeviceInfoCollector(ActivityManager activityManager) {
    }
}
