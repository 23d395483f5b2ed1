/*
 * Sends an encoded batch of network log entries and speed test results to the server's
 * process_network_logs endpoint and gives the caller an ApiResponseMessage. submitLogs first
 * checks the model's submission flag and builds the URL. It then decodes the same bytes only to
 * count the four kinds of entries into logCounts and a summary string for verbose logging, and
 * posts the original bytes unchanged. The reply goes through handleResponse, which defers to the
 * base class check first and logs the counts on success. Submission-disabled, URL, decode,
 * response and post failures are each reported to AnalyticsCrashReporter with their own
 * NetworkLogEvent.
 */
package sdk.network;

import android.content.Context;

import com.pelmelix.sdk.messages.ApiRequestMessage;
import com.pelmelix.sdk.messages.ApiResponseMessage;
import com.pelmelix.sdk.messages.MobileNetworkSignalInfoMessage;
import com.pelmelix.sdk.messages.NetworkDiagnosticTestResultsMessage;
import com.pelmelix.sdk.messages.NoNetworkSignalInfoMessage;
import com.pelmelix.sdk.messages.WifiNetworkInfoMessage;
import com.pelmelix.sdk.model.M2SDKModel;
import com.pelmelix.sdk.network.HttpConnectionUtils;
import com.pelmelix.sdk.utility.AnalyticsCrashReporter;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.utility.NetworkLogEvent;

import config.ApiConfig;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * SubmitNetworkLogsTask
 * Submits network information log entries and speed test results to the server
 */
public class SubmitNetworkLogsTask extends BaseApiTask {

    /**
     * Built once per task instance from the base URL as it is when the task is created.
     */
    private String endpointUrl = ApiConfig.getBaseUrl() + "process_network_logs";
    private M2SDKModel model = M2SDKModel.getInstance();
    M2SdkLogger logger = M2SdkLogger.getLogger();

    /**
     * Slots are 0 mobile signal, 1 wifi, 2 no-signal and 3 diagnostic test entries; a slot is
     * written only when its list is non-null, otherwise it keeps its previous value.
     */
    private int[] logCounts = new int[4];

    /**
     * Handles response from server, chiefly error conditions
     */
    @Override
    protected ApiResponseMessage handleResponse(ApiResponseMessage response) {
        // A non-null result from the base class is an error response already prepared there, so it
        // is returned as is and the logging below is skipped.
        ApiResponseMessage basicErrorResponse = super.handleResponse(response);
        if (basicErrorResponse != null) {
            return basicErrorResponse;
        }
        logger.v("SubmitNetworkLogs", "Network Logs Response",
                response.toString());
        if (response.success) {
            // The counts print in slot order, e.g. "[5, 2, 0, 1]" for five mobile, two wifi, no
            // no-signal and one diagnostic entry.
            logger.i("SubmitNetworkLogs", "Network Logs - Submitted",
                    Arrays.toString(logCounts));
        } else {
            logger.v("SubmitNetworkLogs",
                    "Error Submitting Network Logs: " + response.details);
            AnalyticsCrashReporter.getInstance().logEvent(
                    NetworkLogEvent.ERROR_RESPONSE, null, null);
        }
        return response;
    }

    /**
     * Submit network logs protobuf byte array to server
     */
    public ApiResponseMessage submitLogs(Context context, byte[] message) {

        // Checked before any decoding or network work, so a disabled model never contacts the
        // server.
        if (!model.submitData) {
            AnalyticsCrashReporter.getInstance().logEvent(NetworkLogEvent.SUBMISSION_DISABLED, null, null);
            return new ApiResponseMessage.Builder().success(false)
                    .details("Data Submission Disabled")
                    .build();
        }

        URL url;
        try {
            // Only fails if the configured base URL plus the path is not a valid URL.
            url = new URL(endpointUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            AnalyticsCrashReporter.getInstance().logEvent(NetworkLogEvent.INVALID_URL, null, e);
            return new ApiResponseMessage.Builder().success(false)
                    .details("Invalid URL - " + endpointUrl)
                    .build();
        }

        // quick stats on the number of log entries

        String logs = "";
        try {
            // Decoding is only for the statistics; on IOException the summary becomes "message
            // null" but the bytes are still posted below.
            ApiRequestMessage postData = ApiRequestMessage.ADAPTER.decode(message);
            List<MobileNetworkSignalInfoMessage> mobileSignalInfoLogs = postData.network_info.mobileNetworkSignalInfoLogs;
            if (mobileSignalInfoLogs != null) {
                logCounts[0] = mobileSignalInfoLogs.size();
                // Segments append in order, e.g. five mobile and two wifi entries give " MNSI: 5
                // WNI: 2".
                logs += " MNSI: " + logCounts[0];
            }

            List<WifiNetworkInfoMessage> wifiInfoLogs = postData.network_info.wifi_network_info;
            if (wifiInfoLogs != null) {
                logCounts[1] = wifiInfoLogs.size();
                logs += " WNI: " + logCounts[1];
            }

            List<NoNetworkSignalInfoMessage> noNetworkSignalInfoLogs = postData.network_info.noNetworkSignalInfoLogs;
            if (noNetworkSignalInfoLogs != null) {
                logCounts[2] = noNetworkSignalInfoLogs.size();
                logs += " NNSI: " + logCounts[2];
            }

            List<NetworkDiagnosticTestResultsMessage> networkSpeedTestInfoLogs = postData.network_info.networkDiagnosticTestResults;
            if (networkSpeedTestInfoLogs != null) {
                logCounts[3] = networkSpeedTestInfoLogs.size();
                logs += " NDT: " + logCounts[3];
            }

        } catch (IOException e) {
            AnalyticsCrashReporter.getInstance().logEvent(NetworkLogEvent.DECODE_ERROR, null, e);
            logs = "message null";
        }

        logger.v("SubmitNetworkLogs", "Submit Network Logs", logs);

        try {
            // The raw input bytes are sent, not a re-encoding of postData.
            ApiResponseMessage response = HttpConnectionUtils.postBytes(url, message);
            response = handleResponse(response);
            // Any unsuccessful handled response is replaced with a generic "Bad response", so the
            // server's details reach only the verbose log in handleResponse.
            if (!response.success) {
                response = new ApiResponseMessage.Builder().success(false)
                        .details("Bad response")
                        .build();
                AnalyticsCrashReporter.getInstance().logEvent(NetworkLogEvent.BAD_RESPONSE, null, null);
            }

            return response;
        } catch (IOException e) {
            // A transport IOException becomes a failed response whose details are the exception
            // message.
            logger.e("SubmitNetworkLogs", "Error Submitting Network Logs", endpointUrl + " - " + e.getMessage());
            e.printStackTrace();
            ApiResponseMessage response = new ApiResponseMessage.Builder().success(false)
                    .details(e.getMessage())
                    .build();
            AnalyticsCrashReporter.getInstance().logEvent(NetworkLogEvent.SUBMIT_ERROR, null, e);
            return response;
        }

    }
}
