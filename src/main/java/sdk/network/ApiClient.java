package sdk.network;

import android.content.Context;

import com.pelmelix.sdk.messages.ApiRequestMessage;
import com.pelmelix.sdk.messages.ApiResponseMessage;
import com.pelmelix.sdk.model.M2SDKModel;
import com.pelmelix.sdk.network.HttpConnectionUtils;
import com.pelmelix.sdk.utility.M2SdkLogger;

import config.ApiConfig;

import java.io.IOException;
import java.net.URL;

/**
 * Verifies the SDK's API key with the server, which answers with the key's company id
 */
public class ApiClient extends BaseApiTask {

    private static ApiClient instance;
    M2SdkLogger logger = M2SdkLogger.getLogger();

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * Posts the model's API key. On success the model's company id is the server's; otherwise it
     * is left as it was, so device syncs stay refused until a key is verified.
     */
    public void verifyApiKey(Context context) {
        String endpointUrl = ApiConfig.getBaseUrl() + "verify_api_key";
        ApiRequestMessage message = HttpConnectionUtils.createRequestBuilder(context).build();
        try {
            ApiResponseMessage response = HttpConnectionUtils.postMessage(new URL(endpointUrl), message);
            ApiResponseMessage basicErrorResponse = handleResponse(response);
            if (basicErrorResponse != null) {
                logger.w("ApiClient", "API key not verified", basicErrorResponse.details);
            } else if (response.success && response.company_id != null) {
                M2SDKModel.getInstance().company_id = response.company_id;
            } else {
                logger.w("ApiClient", "API key refused", response.details);
            }
        } catch (IOException e) {
            logger.e("ApiClient", "Error Verifying API Key", endpointUrl + " - " + e.getMessage());
        }
    }
}
