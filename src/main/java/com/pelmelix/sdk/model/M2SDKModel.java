package com.pelmelix.sdk.model;

import com.pelmelix.sdk.vo.DeviceBatteryInfo;
import com.pelmelix.sdk.vo.DeviceInfo;
import com.pelmelix.sdk.vo.M2SdkLifeCycleInfo;
import com.pelmelix.sdk.vo.SdkSettings;

/**
 * The SDK's state, held in memory by one shared instance.
 */
public class M2SDKModel {
    private static M2SDKModel instance;

    public static String SDK_API_ROOT;

    private String apiKey;
    public int company_id;
    /**
     * -3 means the server has not yet given this device an id.
     */
    private int deviceId = -3;
    private String currentState = M2SdkLifeCycleInfo.STATE_INITIALIZED;
    private boolean monitoring = false;
    private boolean nciCrowdsourceSharing = false;

    public boolean submitData = false;
    public boolean permissionsUpdated = false;
    public boolean isWifiConnected = false;
    public DeviceInfo device;
    public SdkSettings sdkSettings = new SdkSettings();

    public long freeStorageSpace;
    public long totalStorageSpace;
    public long timeOfLastStorageCheck;

    // Battery figures, rates in levels per minute
    public DeviceBatteryInfo deviceBatteryInfo = new DeviceBatteryInfo();
    public DeviceBatteryStats deviceBatteryStats = new DeviceBatteryStats();
    public double avgChargeRate;
    public double avgDrainRate;
    public double curChargeRate;
    public double curDrainRate;
    public double avgBatteryDelta;
    public int curBatteryPercentage = -1;
    /**
     * 0 on AC or USB power, 1 otherwise, -1 before the first battery broadcast.
     */
    public byte currentChargingState = -1;

    /**
     * Battery statistics gathered while no plugged state is stored; -1 marks a level or time not
     * yet seen.
     */
    public static class DeviceBatteryStats {
        public int pluggedState = 0;
        public int lastLevel = -1;
        public int totalDrop = 0;
        public long lastRealtime = -1;
        public long totalElapsed = 0;
    }

    public static synchronized M2SDKModel getInstance() {
        if (instance == null) {
            instance = new M2SDKModel();
        }
        return instance;
    }

    public String getAPIKey() {
        return apiKey;
    }

    public void setAPIKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public String getCurrentState() {
        return currentState;
    }

    public void setCurrentState(String currentState) {
        this.currentState = currentState;
    }

    public boolean isMonitoring() {
        return monitoring;
    }

    public void setMonitoring(boolean monitoring) {
        this.monitoring = monitoring;
    }

    public double getAvgDrainRate() {
        return avgDrainRate;
    }

    public void setNCICrowdsourceSharing(boolean sharing) {
        this.nciCrowdsourceSharing = sharing;
    }
}
