package com.pelmelix.sdk.interfaces.listener;

import com.pelmelix.sdk.vo.DeviceBatteryInfo;

/**
 * Told when the battery level, plugged state or status changes.
 */
public interface DeviceBatteryListener extends Listener {

    void onBatteryLevelChanged(DeviceBatteryInfo info);

    void onBatteryPluggedStateChanged(DeviceBatteryInfo info);

    void onBatteryStatusChanged(DeviceBatteryInfo info);
}
