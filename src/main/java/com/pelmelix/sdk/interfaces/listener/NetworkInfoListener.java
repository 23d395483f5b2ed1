package com.pelmelix.sdk.interfaces.listener;

import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;

/**
 * Receives each mobile signal record the SDK collects.
 */
public interface NetworkInfoListener extends Listener {

    void signalStrengthChanged(MobileNetworkSignalInfo info);
}
