package com.pelmelix.sdk.interfaces.listener;

import com.pelmelix.sdk.vo.InitialSetupNotification;

/**
 * Follows the SDK's initial setup.
 */
public interface InitialSetupListener extends Listener {

    void onInitialSetupStarted(InitialSetupNotification notification);

    void onInitialSetupUpdated(InitialSetupNotification notification);

    void onInitialSetupCompleted(InitialSetupNotification notification);

    void onInitialSetupError(InitialSetupNotification notification);
}
