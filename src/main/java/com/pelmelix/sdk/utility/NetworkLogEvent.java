package com.pelmelix.sdk.utility;

/**
 * Names of the analytics events SubmitNetworkLogsTask logs.
 */
public final class NetworkLogEvent {
    public static final String ERROR_RESPONSE = "network_logs_error_response";
    public static final String SUBMISSION_DISABLED = "network_logs_submission_disabled";
    public static final String INVALID_URL = "network_logs_invalid_url";
    public static final String DECODE_ERROR = "network_logs_decode_error";
    public static final String BAD_RESPONSE = "network_logs_bad_response";
    public static final String SUBMIT_ERROR = "network_logs_submit_error";
}
