package sdk.network;

import android.content.Context;

import com.pelmelix.sdk.messages.ApiResponseMessage;
import com.pelmelix.sdk.network.HttpConnectionUtils;
import com.pelmelix.sdk.utility.M2SdkLogger;

import config.ApiConfig;

import java.io.IOException;
import java.net.URL;

/**
 * Submits a stored monitoring stats report, an encoded ApiRequestMessage, to the server
 */
public class StatsSubmitter extends BaseApiTask {

    private String endpointUrl = ApiConfig.getBaseUrl() + "process_monitoring_stats";
    M2SdkLogger logger = M2SdkLogger.getLogger();

    /**
     * Never returns null; a failed post gives a response with success false.
     */
    public ApiResponseMessage submit(Context context, byte[] message) {
        try {
            ApiResponseMessage response = HttpConnectionUtils.postBytes(new URL(endpointUrl), message);
            ApiResponseMessage basicErrorResponse = handleResponse(response);
            return basicErrorResponse != null ? basicErrorResponse : response;
        } catch (IOException e) {
            logger.e("StatsSubmitter", "Error Submitting Monitoring Stats", endpointUrl + " - " + e.getMessage());
            return new ApiResponseMessage.Builder().success(false)
                    .details(e.getMessage())
                    .build();
        }
    }
}
