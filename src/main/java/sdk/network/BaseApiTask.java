package sdk.network;

import com.pelmelix.sdk.messages.ApiResponseMessage;

/**
 * Base of the tasks that post to the SDK backend.
 */
public abstract class BaseApiTask {

    /**
     * Handles the error conditions common to every endpoint. HttpConnectionUtils gives null when
     * the server answered with an error code or an unreadable body; that becomes a failed
     * response. Null is returned when the response can be handled by the task.
     */
    protected ApiResponseMessage handleResponse(ApiResponseMessage response) {
        if (response == null) {
            return new ApiResponseMessage.Builder().success(false)
                    .details("No valid response from server")
                    .build();
        }
        return null;
    }
}
