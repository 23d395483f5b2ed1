package com.melrotia.cellinfolite.utility;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.pelmelix.sdk.M2Sdk;
import com.pelmelix.sdk.vo.DeviceInfo;
import com.melrotia.cellinfolite.R;
import com.melrotia.cellinfolite.app.Global1;

public class SdkHelper {

    /**
     * Get the UUID from the SDK
     */
    public static String getUuid(Context context) {
        // Loads the stored device info. If no GUID is present, update() is called, and the GUID is
        // read again afterwards.
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.load(context);
        if (deviceInfo.getDeviceGuid() == null) {
            deviceInfo.update(context);
        }
        Log.i("SdkUtil", "UUID: " + deviceInfo.getDeviceGuid());
        return deviceInfo.getDeviceGuid();
    }

    public static void updateSdkPermissions(Activity activity) {
        // When the SDK is not monitoring, data collection is re-synced with the
        // crowdsourced-sharing choice before the SDK hears of the permission change.
        if(!M2Sdk.isMonitoring()){
            Global1 global1 = ((Global1) activity.getApplication());
            global1.setDataCollection(global1.isCrowdsourcedSharing());
        }
        M2Sdk.permissionsUpdated(activity.getApplicationContext());
    }

    // Init SDK
    public static void initSdk(Context context){
        // The SDK key and the backend's API root come from string resources. The root is set
        // first, since the SDK verifies its key with the backend when it sets up.
        String key = context.getResources().getString(R.string.m2sdk_key);
        M2Sdk.setApiRoot(context.getResources().getString(R.string.m2sdk_api_root));
        M2Sdk.initialize(context, key);
    }
}
