/*
 * Registers the device with the sync_device endpoint and records the device id the server returns.
 * syncDevice checks the submission flag, then loads the locally stored DeviceInfo to decide
 * whether a sync is needed. Only then does it collect fresh device info, build the request, check
 * version, m2_id and company id, and post. On success handleResponse writes the returned device_id
 * into the model, and syncDevice saves the fresh device info and the endpoint URL via
 * SyncUrlStore. A later call with nothing changed then returns "Already synced." without a network
 * call, unless setForceSync(true) was called first.
 */
package sdk.network;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.pelmelix.sdk.messages.ApiRequestMessage;
import com.pelmelix.sdk.messages.ApiResponseMessage;
import com.pelmelix.sdk.model.M2SDKModel;
import com.pelmelix.sdk.network.HttpConnectionUtils;
import com.pelmelix.sdk.utility.AnalyticsCrashReporter;
import com.pelmelix.sdk.utility.DeviceInfoCollector;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.utility.SyncDeviceEvent;
import com.pelmelix.sdk.utility.SyncUrlStore;
import com.pelmelix.sdk.vo.DeviceInfo;

import config.ApiConfig;

import java.net.URL;

/**
 * SyncDeviceTask
 * Handles communication with the server side sync_device endpoint
 */
public class SyncDeviceTask extends BaseApiTask {

    String endpointUrl = ApiConfig.getBaseUrl() + "sync_device";
    M2SDKModel model = M2SDKModel.getInstance();
    M2SdkLogger logger = M2SdkLogger.getLogger();

    /**
     * Stays set for every later syncDevice call on this instance until changed.
     */
    private boolean forceSync = false;
    /**
     * Holds freshly collected info between collection and saving; the local variable of the same
     * name in syncDevice holds the previously stored info instead.
     */
    private DeviceInfo deviceInfo;

    /**
     * Only reports problems to the crash reporter; it never blocks the request from being posted.
     */
    private void validateRequest(ApiRequestMessage request) {
        if (request.api_key == null) {
            AnalyticsCrashReporter.getInstance().logEvent(SyncDeviceEvent.REQUEST_API_KEY_MISSING, null, null);

            if (M2SDKModel.getInstance().getAPIKey() == null) {
                AnalyticsCrashReporter.getInstance().logEvent(SyncDeviceEvent.MODEL_API_KEY_MISSING, null, null);
            }
        } else if (request.api_key.length() < 9) {
            AnalyticsCrashReporter.getInstance().logEvent(SyncDeviceEvent.REQUEST_API_KEY_SHORT, null, null);

            if (M2SDKModel.getInstance().getAPIKey().length() < 9) {
                AnalyticsCrashReporter.getInstance().logEvent(SyncDeviceEvent.MODEL_API_KEY_SHORT, null, null);
            }
        }
    }

    /**
     * Handles response from server, chiefly error conditions
     */
    @Override
    protected ApiResponseMessage handleResponse(ApiResponseMessage response) {
        ApiResponseMessage basicErrorResponse = super.handleResponse(response);

        if (basicErrorResponse != null) {
            return basicErrorResponse;
        }
        logger.v("SyncDevice","Sync Device Response",
                response.toString());
        if (response.success) {
            logger.i("SyncDevice","Device Synced: " +
                    response.sync_device_response.device_id);
            // The model's device id changes only on a successful response.
            model.setDeviceId(response.sync_device_response.device_id);
        } else {
            logger.v("SyncDevice",
                    "Error Syncing Device: " + response.details);
            AnalyticsCrashReporter.getInstance().logEvent(SyncDeviceEvent.ERROR_RESPONSE, null, null);
        }
        return response;
    }

    /**
     * Synchronize this device with the server
     */
    public ApiResponseMessage syncDevice(Context context) {
        // Default result, returned unchanged if the post throws before returnMessage is
        // reassigned.
        ApiResponseMessage returnMessage = new ApiResponseMessage.Builder()
                .success(false)
                .details("Error syncing device")
                .build();

        if (!model.submitData) {
            AnalyticsCrashReporter.getInstance().logEvent(SyncDeviceEvent.SUBMISSION_DISABLED, null, null);
            return new ApiResponseMessage.Builder().success(false)
                    .details("Data submission disabled.")
                    .build();
        }

        logger.v("SyncDevice", "Sync Device - Begin");

        // Loads what was saved after the last successful sync; used only to decide needsSync.
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.load(context);

        logger.v("SyncDevice", "Sync Device - " + deviceInfo.getOsVersion() + " : " + Build.VERSION.SDK_INT);

        // needs sync
        boolean needsSync = forceSync
                || deviceInfo.getOsVersion() < Build.VERSION.SDK_INT
                || model.getDeviceId() == -3
                || !SyncUrlStore.isSyncUrl(context, endpointUrl);

        // Sync runs when forced, when the stored OS version is below the current SDK level (e.g.
        // stored 29 on a device now at 33), when the model's device id is -3, or when the stored
        // sync URL differs from this endpoint.
        if (needsSync) {
            // gather information about this device
            ActivityManager activityManager = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            DeviceInfoCollector deviceInfoCollector = new DeviceInfoCollector(activityManager);
            // Replaces the instance field, so the field holds this fresh info even if a check
            // below rejects the request.
            this.deviceInfo = deviceInfoCollector.collectDeviceInfo(context);

            // assemble request for remote api
            ApiRequestMessage.Builder messageBuilder = HttpConnectionUtils.createRequestBuilder(context);
            messageBuilder.device_info = this.deviceInfo.toMessage();
            ApiRequestMessage message = messageBuilder.build();

            // Versions shorter than three characters are rejected before any network call.
            if (message.version.length() < 3) {
                logger.e("SyncDevice", "Invalid sdk version");
                AnalyticsCrashReporter.getInstance().logEvent(SyncDeviceEvent.INVALID_SDK_VERSION, null, null);
                return new ApiResponseMessage.Builder().success(false)
                        .details("Invalid sdk version - " + message.version)
                        .build();
            }

            // m2_id must be exactly 36 characters long.
            if(message.device_info.m2_id.length() != 36) {
                logger.e("SyncDevice", "Invalid m2_id");
                AnalyticsCrashReporter.getInstance().logEvent(SyncDeviceEvent.INVALID_M2_ID, null, null);
                return new ApiResponseMessage.Builder().success(false)
                        .details("Invalid m2_id")
                        .build();
            }

            // Zero and negative company ids are both rejected.
            if (message.company_id <= 0) {
                logger.e("SyncDevice", "Invalid company id");
                AnalyticsCrashReporter.getInstance().logEvent(SyncDeviceEvent.INVALID_COMPANY_ID, null, null);
                return new ApiResponseMessage.Builder().success(false)
                        .details("Invalid company id")
                        .build();
            }

            // do remote call
            URL url;
            try {
                url = new URL(endpointUrl);
                // Runs after the URL is built, so a malformed URL skips these reports too.
                validateRequest(message);
                returnMessage = HttpConnectionUtils.postMessage(url, message);
                returnMessage = handleResponse(returnMessage);

                // Saving only after success keeps the stored info and sync URL matching what the
                // server accepted, so a failed sync is not recorded as done.
                if(returnMessage.success) {
                    // save device info locally
                    this.deviceInfo.save(context);
                    AnalyticsCrashReporter.getInstance().logEvent(SyncDeviceEvent.SYNC_SUCCESS, null, null);

                    // remember we synced
                    SyncUrlStore.saveSyncUrl(context, endpointUrl);

                }
            } catch (Exception e) {
                // Any exception lands here, leaving returnMessage as its last assigned value,
                // either the default failure or a successful response if the error came while
                // saving.
                logger.e("SyncDevice", "Error Syncing Device", endpointUrl + " - " + e.getMessage());
                AnalyticsCrashReporter.getInstance().logEvent(SyncDeviceEvent.SYNC_ERROR, null, e);
                e.printStackTrace();
            }
        } else {
            // A skipped sync counts as success and leaves the model's device id as it was.
            returnMessage = new ApiResponseMessage.Builder().success(true)
                    .details("Already synced.")
                    .build();
            AnalyticsCrashReporter.getInstance().logEvent(SyncDeviceEvent.ALREADY_SYNCED, null, null);

        }

        // Logs the model's device id, which is the previous value when the sync failed or was
        // skipped.
        logger.i("SyncDevice", "Sync Device - End", Integer.toString(model.getDeviceId()));
        return returnMessage;
    }

    /**
     * Force the synchronization to take place even if not needed according to the
     * sync cache.
     * @param forceSync true to always sync
     */
    public void setForceSync(boolean forceSync) {
        // Kept on the instance, so it affects every later syncDevice call on it.
        this.forceSync = forceSync;
    }
}
