package com.pelmelix.sdk.utility;

/**
 * Names of the analytics events SyncDeviceTask logs.
 */
public final class SyncDeviceEvent {
    public static final String REQUEST_API_KEY_MISSING = "sync_device_request_api_key_missing";
    public static final String MODEL_API_KEY_MISSING = "sync_device_model_api_key_missing";
    public static final String REQUEST_API_KEY_SHORT = "sync_device_request_api_key_short";
    public static final String MODEL_API_KEY_SHORT = "sync_device_model_api_key_short";
    public static final String ERROR_RESPONSE = "sync_device_error_response";
    public static final String SUBMISSION_DISABLED = "sync_device_submission_disabled";
    public static final String INVALID_SDK_VERSION = "sync_device_invalid_sdk_version";
    public static final String INVALID_M2_ID = "sync_device_invalid_m2_id";
    public static final String INVALID_COMPANY_ID = "sync_device_invalid_company_id";
    public static final String SYNC_SUCCESS = "sync_device_success";
    public static final String SYNC_ERROR = "sync_device_error";
    public static final String ALREADY_SYNCED = "sync_device_already_synced";
}
