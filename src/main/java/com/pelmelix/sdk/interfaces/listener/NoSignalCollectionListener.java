package com.pelmelix.sdk.interfaces.listener;

import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;

/**
 * Receives each record the SDK collects while there is no mobile service.
 */
public interface NoSignalCollectionListener extends Listener {

    void noSignalCollected(MobileNetworkSignalInfo info);
}
