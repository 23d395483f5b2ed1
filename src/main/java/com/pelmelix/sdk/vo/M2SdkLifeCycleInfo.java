package com.pelmelix.sdk.vo;

/**
 * Names of the SDK's life-cycle states, as kept in the model's current state.
 */
public class M2SdkLifeCycleInfo {
    public static final String STATE_OFF = "OFF";
    public static final String STATE_INITIALIZED = "INITIALIZED";
    public static final String STATE_SETUP = "SETUP";
    public static final String STATE_STARTING = "STARTING";
    public static final String STATE_START_MONITORING = "START_MONITORING";
    public static final String STATE_STOPPED = "STOPPED";
}
