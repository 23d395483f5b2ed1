package com.pelmelix.sdk.vo;

/**
 * Progress of the SDK's initial setup, passed to initial setup listeners.
 */
public class InitialSetupNotification {
    public int percentage;
}
