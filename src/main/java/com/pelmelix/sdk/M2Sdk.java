/*
 * Static entry point that apps call to start, stop and query the SDK. Most calls delegate to the
 * shared appMonitorAgent field or to SdkController.requireInstance. Several return a default such
 * as false when the agent is null, and the controller calls report exceptions rather than throw
 * them. startDataCollection drives a lifecycle state held in M2SDKModel: it proceeds only from
 * STOPPED, INITIALIZED or SETUP and moves to STARTING. If initial setup is not done, it registers
 * a listener that removes itself and calls startDataCollection again once setup completes.
 * stopDataCollection turns off the switches that startDataCollection turns on and sets STOPPED.
 */
package com.pelmelix.sdk;

import android.content.Context;
import android.os.Bundle;

import app.monitor.SdkServiceHelper;
import app.signal2.SdkController;
import com.pelmelix.sdk.interfaces.listener.InitialSetupListener;
import com.pelmelix.sdk.interfaces.listener.Listener;
import com.pelmelix.sdk.model.M2SDKModel;
import com.pelmelix.sdk.utility.AnalyticsCrashReporter;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.utility.MonitoringStats;
import com.pelmelix.sdk.utility.PermissionChecker;
import com.pelmelix.sdk.vo.DeviceInfo;
import com.pelmelix.sdk.vo.InitialSetupNotification;
import com.pelmelix.sdk.vo.M2SdkLifeCycleInfo;

import config.ApiConfig;

/**
 * Class responsible to initiate all the process of SDK
 */
public class M2Sdk {

    /**
     * Also returned by getTag for the listener created in startDataCollection.
     */
    private static String TAG = "M2Sdk";

    /**
     * The methods here read this field, and several of them fall back to a default value when it
     * is null.
     */
    public static AppMonitorAgent appMonitorAgent;

    /**
     * Optional: start and stop record stats on it only when it is non-null.
     */
    public static MonitoringStats monStats;


    public static boolean getOptOutDataCollection() {
        M2SdkLogger.getLogger().v(TAG, "App monitor agent: " + appMonitorAgent);
        if (appMonitorAgent != null) {
            return appMonitorAgent.getOptOutDataCollection();
        }

        return false;
    }

    /**
     * When the controller cannot be obtained, the exception is reported and the answer defaults to
     * true.
     */
    public static boolean getSubmitData() {
        try {
            SdkController sdkController = SdkController.requireInstance();
            return sdkController.isSubmitData();
        } catch (Exception e) {
            e.printStackTrace();

            AnalyticsCrashReporter.getInstance().recordException(e, null);
            return true;
        }
    }

    /**
     * Each call loads a new DeviceInfo from the context and returns only its device GUID.
     */
    public static String getUuid(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.load(context);
        return deviceInfo.getDeviceGuid();
    }

    /**
     * The logger gets the context before the first log line, and SdkController gets it before the
     * crash reporter and the service helper are started. The returned reporter is not kept, and
     * the method always returns true.
     */
    public static boolean initialize(Context context, String apiKey) {
        M2SdkLogger.setContext(context);
        M2SdkLogger.getLogger().d(TAG, "Initialize");
        SdkController.setAppContext(context);

        AnalyticsCrashReporter.getInstance(context);

        SdkServiceHelper.initialize(context, apiKey);

        return true;
    }

    public static boolean isMonitoring() {
        if (appMonitorAgent != null) {
            return appMonitorAgent.isMonitoring();
        }

        return false;
    }

    public static boolean isPersistentMonitoringMode() {
        if (appMonitorAgent != null) {
            return appMonitorAgent.isPersistentMonitoringMode();
        }

        return false;
    }

    /**
     * Call this method when the permissions of the app using the SDK have been updated.
     * The cached permissions are refreshed and data collection is started again
     * when monitoring is automatic.
     *
     * @param context activity/application context
     */
    public static void permissionsUpdated(Context context) {
        // Refresh the cached permission state
        PermissionChecker.refreshAllPermissions(context);
        // The flag is set on the model before collection restarts. Collection restarts only when
        // monitoring is automatic, and controller errors are reported, not thrown.
        M2SDKModel.getInstance().permissionsUpdated = true;
        try {
            SdkController sdkController = SdkController.requireInstance();

            if (sdkController.isMonitoringAutomatic()) {
                sdkController.startDataCollection(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsCrashReporter.getInstance().recordException(e, null);
        }
    }


    public static void registerListener(Listener listener) {
        try {
            SdkController sdkController = SdkController.requireInstance();
            sdkController.addListener(listener);
        } catch (Exception e) {
            e.printStackTrace();

            AnalyticsCrashReporter.getInstance().recordException(e, null);
        }
    }

    /**
     * Restarts the agent in place, then takes the normal start path, which acts only if the
     * model's state allows it.
     */
    public static void restartSDK(Context context) {
        appMonitorAgent.restart();
        startDataCollection(context);
    }

    public static void setApiRoot(String sdkApiRoot) {
        ApiConfig.setApiRoot(sdkApiRoot);
        // The model keeps the value read back from ApiConfig rather than the argument, so
        // getApiRoot returns whatever ApiConfig holds after setting.
        M2SDKModel.SDK_API_ROOT = ApiConfig.getApiRoot();
    }

    public static void setPersistentMonitoringMode(boolean persistenceCheck) {
        M2SdkLogger.getLogger().v(TAG, "Set persistent monitoring - " + persistenceCheck);
        // With a null agent the call does nothing, so the chosen mode is not kept anywhere.
        if (appMonitorAgent != null) {
            appMonitorAgent.setAutomaticMonitoring(persistenceCheck);
        }
    }

    public static void setSubmitData(boolean submitData) {
        try {
            SdkController sdkController = SdkController.requireInstance();
            sdkController.setSubmitData(submitData);
        } catch (Exception e) {
            e.printStackTrace();

            AnalyticsCrashReporter.getInstance().recordException(e, null);
        }
    }

    public static void startDataCollection(final Context context) {
        final M2SdkLogger logger = M2SdkLogger.getLogger();
        logger.v(TAG, "startDataCollection");
        final M2SDKModel model = M2SDKModel.getInstance();

        // Only start from the stopped, initialized or setup state
        if (!model.getCurrentState().equals(M2SdkLifeCycleInfo.STATE_STOPPED) &&
                !model.getCurrentState().equals(M2SdkLifeCycleInfo.STATE_INITIALIZED) &&
                !model.getCurrentState().equals(M2SdkLifeCycleInfo.STATE_SETUP)) {
            // For example, once a call has left the state at STARTING, or at OFF because the agent
            // was null, every later call returns here at once.
            return;
        }

        if (appMonitorAgent != null) {
            // These switches are turned on before the checks below, so they stay on even when this
            // method returns early.
            appMonitorAgent.setAutomaticMonitoring(true);
            // If the user is opting in, we need to set opt out to false
            appMonitorAgent.setOptOutDataCollection(false);
        }

        // Goes through the static setter, which reports rather than throws when the controller is
        // missing.
        setSubmitData(true);

        // Set before the agent checks; the null-agent branch below moves it on to OFF.
        model.setCurrentState(M2SdkLifeCycleInfo.STATE_STARTING);

        if (monStats != null) {
            monStats.recordCount(MonitoringStats.StatKey.START);
            monStats.setMonitoringEnabled(true);
        }

        if (appMonitorAgent == null) {
            logger.i(TAG, "App monitor agent is null");
            model.setCurrentState(M2SdkLifeCycleInfo.STATE_OFF);
            return;
        }

        // Returning here leaves the state at STARTING.
        if (appMonitorAgent.isMonitoring()) {
            logger.i(TAG, "Start Monitoring called but the SDK is already monitoring - return");

            return;
        }

        //Check if the initial setup is complete.
        if (!appMonitorAgent.isInitialSetupComplete()) {
            // SETUP is one of the states the guard accepts, so the listener's nested call to
            // startDataCollection passes the guard again.
            model.setCurrentState(M2SdkLifeCycleInfo.STATE_SETUP);
            logger.i(TAG, "Initial Setup");

            final InitialSetupListener initialSetupListener = new InitialSetupListener() {
                M2SdkLogger logger = M2SdkLogger.getLogger();

                @Override
                public void onInitialSetupCompleted(InitialSetupNotification initialSetupNotification) {
                    logger.v(getTag(), "Initial Setup Complete... start Monitoring");

                    // The listener removes itself before starting collection again, so any later
                    // setup completion does not reach it.
                    unregisterListener(this);

                    startDataCollection(context);
                }

                // Errors are ignored, so the state stays SETUP and the listener stays registered.
                @Override
                public void onInitialSetupError(InitialSetupNotification errorMessage) {
                }

                @Override
                public void onInitialSetupStarted(InitialSetupNotification initialSetupNotification) {
                    logger.v(getTag(), "Initial setup started");
                }

                @Override
                public void onInitialSetupUpdated(InitialSetupNotification initialSetupNotification) {
                    logger.v(getTag(), "Initial setup " + " " + initialSetupNotification.percentage);
                }
            };

            appMonitorAgent.startInitialSetup(context, initialSetupListener);
            return;
        }

        logger.i(TAG, "Initial Setup - Confirmed");

        appMonitorAgent.startMonitoring(context);
    }

    /**
     * There is no state guard here: the method always ends with STOPPED. The agent's stop is only
     * posted to its thread, so monitoring may still be running when this returns.
     */
    public static void stopDataCollection() {
        M2SdkLogger.getLogger().v(TAG, "stopDataCollection");

        if (monStats != null) {
            monStats.recordCount(MonitoringStats.StatKey.STOP);
            monStats.setMonitoringEnabled(false);
            monStats.cancelAlarms();
        }

        if (appMonitorAgent != null) {
            appMonitorAgent.setAutomaticMonitoring(false);
            appMonitorAgent.setOptOutDataCollection(true);
            appMonitorAgent.stopSdk();
        }

        setSubmitData(false);

        M2SDKModel model = M2SDKModel.getInstance();
        model.setCurrentState(M2SdkLifeCycleInfo.STATE_STOPPED);
    }

    public static void unregisterListener(Listener listener) {
        try {
            SdkController sdkController = SdkController.requireInstance();
            sdkController.removeListener(listener);
        } catch (Exception e) {
            e.printStackTrace();

            AnalyticsCrashReporter.getInstance().recordException(e, null);
        }
    }

    static String getTag () {
        return TAG;
    }

    public static String copyDatabase(String targetPath) {
        return appMonitorAgent.copyDatabase(targetPath);
    }

    public static String getApiRoot() {
        return M2SDKModel.SDK_API_ROOT;
    }

    public static String getCurrentState() {
        return M2SDKModel.getInstance().getCurrentState();
    }

    public static int getDeviceId() {
        return M2SDKModel.getInstance().getDeviceId();
    }

    public static String getVersion() {
        return "8.2.1.18";
    }

    /**
     * Reads the model's flag directly, whereas getSubmitData asks the controller.
     */
    public static boolean isSubmittingData() {
        return M2SDKModel.getInstance().submitData;
    }

    public static void setControllerContext(Context context) {
        SdkController.setAppContext(context);
    }

    public static void transmitData(Context context) {
        appMonitorAgent.transmitData(context);
    }

    public void onReceiveResult(int resultCode, Bundle resultData) {}
}
