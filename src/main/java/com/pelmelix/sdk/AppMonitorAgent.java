/*
 * Builds the single agent that connects the SDK controller, the database session and the model,
 * and runs controller work on a background thread of its own. The constructor calls setUp, which
 * sets up the controller. If that fails, setUp wipes the "appMonitor" database and the settings
 * and tries exactly once more before throwing; getInstance turns that throw into a null result and
 * reports it. After setUp, public calls either act on the controller directly or post runnables to
 * the handler created at the end of setUp. restart tears the controller and thread down and runs
 * setUp again on the same agent.
 */
package com.pelmelix.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import app.signal2.SdkController;
import app.stats.db.AppSession;

import com.pelmelix.sdk.interfaces.listener.InitialSetupListener;
import com.pelmelix.sdk.model.M2SDKModel;
import com.pelmelix.sdk.utility.AnalyticsCrashReporter;
import com.pelmelix.sdk.utility.CellInfoCard;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.utility.MonitoringStats;

import crash.CrashHandler;

import java.io.IOException;

/**
 * Agent responsible for SDK related operations.
 * It also sets up the SDK controller and Database handler
 */
public class AppMonitorAgent {

    private M2SDKModel model;
    private SdkController sdkController;
    private AppSession databaseHandler;
    /**
     * Assigned only by getInstance after the constructor returns; the constructor refuses to run
     * while it is non-null.
     */
    private static AppMonitorAgent instance;
    private String apiKey;
    private M2SdkLogger logger;

    // Handler to run all Agent/Controller work off the main thread
    private Handler handler;
    /**
     * Owns the Looper behind handler. It is created and started in setUp and stopped by
     * quitHandlerThread, so restart replaces both with new ones.
     */
    private HandlerThread handlerThread;

    private MonitoringStats monitoringStats;

    private AppMonitorAgent(Context context, String apiKey) throws Exception {
        logger = M2SdkLogger.getLogger();

        // The singleton check runs before any side effect, so a refused second construction leaves
        // the app context and stats untouched.
        if (instance != null) {
            throw new Exception("This is a singleton.  Only one instance should be created.");
        }
        // The context must be stored before setUp, whose reset path reads it back through
        // SdkController.getAppContext.
        SdkController.setAppContext(context);

        this.apiKey = apiKey;

        // Assigned before setUp because the reset path in setUp records counts on it.
        monitoringStats = MonitoringStats.getInstance(context);

        setUp();
    }

    /**
     * Returns a single instance of itself
     *
     * @return the agent, or null if it could not be created
     */
    public static AppMonitorAgent getInstance(Context context, String apiKey) {
        // On failure instance stays null, so the caller gets null and the next call tries
        // construction again. Once set, later arguments are ignored: a second call with another
        // apiKey still returns the agent built with the first.
        if (instance == null) {
            try {
                instance = new AppMonitorAgent(context, apiKey);
            } catch (Exception e) {
                M2SdkLogger.getLogger().e("M2SdkAgent", "M2SdkAgent creation failed", e);
                e.printStackTrace();
                AnalyticsCrashReporter.getInstance().logEvent(CellInfoCard.AGENT_CREATION_FAILED, null, e);
                AnalyticsCrashReporter.getInstance().recordException(e, null);
            }
        }
        return instance;
    }

    /**
     * Instantiates M2SdkAgent object
     *
     * @throws Exception exception to be thrown out if the controller could not be created
     */
    private void setUp() throws Exception {
        logger.v("M2SdkAgent", "init");

        // Database handler
        databaseHandler = AppSession.getInstance();

        // Creating sdk model.
        model = M2SDKModel.getInstance();

        // Any exception thrown from here on leaves setUp and reaches either the constructor or
        // restart.
        sdkController = SdkController.requireInstance();

        logger.i("M2SdkAgent", "Initialize database handler, sdk model and sdk controller in Agent success.");

        // First attempt; a false result starts the recovery below, which runs at most once.
        if (!sdkController.setUpController()) {
            // Reset the database and settings, then try to set up the controller once more

            monitoringStats.recordCount(MonitoringStats.StatKey.RESET_CONTROLLER);
            logger.d("M2SdkAgent", "Problem setting up the controller");

            // Runs while the database and settings still exist, ahead of the wipe that follows.
            sdkController.saveDeviceGuid();

            // The session is closed and its singleton released before the file is deleted, so this
            // session no longer holds the deleted database.
            databaseHandler.close();
            AppSession.releaseInstance();

            SdkController.getAppContext().deleteDatabase("appMonitor");

            model.sdkSettings.clear(SdkController.getAppContext());

            sdkController.setInitialSetupComplete(false);

            AnalyticsCrashReporter.getInstance().logEvent(CellInfoCard.CONTROLLER_RESET, null, null);

            // Second and last attempt. Failing again throws; getInstance reports that as a null
            // agent, and restart catches it and logs RESTART_FAILED.
            if (!sdkController.setUpController()) {
                monitoringStats.recordCount(MonitoringStats.StatKey.RESET_CONTROLLER_FAILED);
                AnalyticsCrashReporter.getInstance().logEvent(CellInfoCard.CONTROLLER_RESET_FAILED, null, null);

                logger.i("M2SdkAgent", "Failed to create controller.");
                throw new Exception("Error setting up the controller for the 2nd time.");
            }
        }

        // The key is set only once a controller has been set up, and verifyApiKey runs on the
        // calling thread.
        model.setAPIKey(apiKey);
        // The answer gives the key's company id, which device syncs need.
        sdkController.verifyApiKey();

        AnalyticsCrashReporter.getInstance().logEvent(CellInfoCard.AGENT_SETUP_SUCCESS, null, null);

        logger.v("M2SdkAgent", "SDK Agent Setup Success");

        // The thread is created last, so a setUp that throws starts no thread; restart quits the
        // previous thread before calling setUp.
        this.handlerThread = new HandlerThread("SdkAgent");
        this.handlerThread.start();

        this.handler = new Handler(handlerThread.getLooper());

        // Exception handler for uncaught exceptions on all threads
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
    }

    public void setOptOutDataCollection(boolean optOutDataCollection) {
        logger.d("M2SdkAgent", "Set opt out data collection: " + optOutDataCollection);
        sdkController.setOptOutDataCollection(optOutDataCollection);
    }

    /**
     * The steps run in order: stop monitoring, release the session and the controller, then quit
     * the thread. Only then does setUp build a new controller, session and thread. An exception
     * from setUp is reported and not rethrown.
     */
    public void restart() {
        // Stop the current controller
        sdkController.stopMonitoring();
        AppSession.releaseInstance();

        // Clear the existing instance
        sdkController.clearInstance();

        quitHandlerThread();

        try {
            setUp();
            AnalyticsCrashReporter.getInstance().logEvent(CellInfoCard.RESTART_SUCCESS, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsCrashReporter.getInstance().logEvent(CellInfoCard.RESTART_FAILED, null, e);
            AnalyticsCrashReporter.getInstance().recordException(e, null);
        }
    }

    public boolean getOptOutDataCollection() {
        logger.d("M2SdkAgent", "Get opt out data collection");
        return SdkController.isDataCollectionOptedOut();
    }

    /**
     * Sends the pending reports on the agent's handler thread.
     */
    public void transmitData(final Context context) {
        // The context is handed to SdkController on the caller's thread before the work is posted.
        SdkController.setAppContext(context);

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The controller is fetched again when the runnable runs. Any exception is caught
                // on the handler thread and reported, so it never reaches the default uncaught
                // handler.
                try {
                    // Send the pending reports
                    SdkController sdkController = SdkController.requireInstance();
                    sdkController.sendPendingReports();
                } catch (Exception e) {
                    e.printStackTrace();
                    AnalyticsCrashReporter.getInstance().logEvent(CellInfoCard.TRANSMIT_DATA_FAILED, null, e);
                    AnalyticsCrashReporter.getInstance().recordException(e, null);
                }
            }
        });
    }

    public void quitHandlerThread() {
        // Dropping queued work first means runnables from transmitData, startInitialSetup,
        // startMonitoring or stopSdk that have not started never run.
        handler.removeCallbacksAndMessages(null);

        try {
            handlerThread.quit();
            // Waits at most 5000 ms for the thread to end, then goes on either way.
            handlerThread.join(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
            AnalyticsCrashReporter.getInstance().logEvent(CellInfoCard.HANDLER_THREAD_QUIT_FAILED, null, e);
            AnalyticsCrashReporter.getInstance().recordException(e, null);
        }
    }

    /**
     * Starts Initial Setup
     */
    public void startInitialSetup(final Context context, InitialSetupListener initialSetupListener) {
        // The listener is added on the calling thread before the setup is posted, so it is
        // registered before the setup starts on the handler thread.
        sdkController.addListener(initialSetupListener);

        handler.post(new Runnable() {
            SdkController sdkController;

            @Override
            public void run() {
                // Reads the field when the runnable executes, not when it was posted.
                sdkController = getSdkController(AppMonitorAgent.this);
                sdkController.startInitialSetup(context);
            }
        });
    }

    /**
     * Start SDK to monitor
     *
     * @param context context passed to the controller
     */
    public void startMonitoring(final Context context) {
        handler.post(new Runnable() {
            SdkController sdkController;

            @Override
            public void run() {
                sdkController = getSdkController(AppMonitorAgent.this);
                sdkController.startDataCollection(context);
            }
        });
    }

    public void setAutomaticMonitoring(boolean isPersistentMonitoringMode) {
        logger.d("M2SdkAgent", "Set automatic monitoring: " + isPersistentMonitoringMode);
        sdkController.setMonitoringAutomatic(isPersistentMonitoringMode);
    }

    /**
     * Copies the SDK database through the controller
     *
     * @return the controller's result, or an empty string if the copy failed
     */
    public String copyDatabase(String dbName) {
        // An IOException is reported and turned into an empty string; other exceptions reach the
        // caller.
        try {
            return sdkController.exportDatabase(dbName);
        } catch (IOException e) {
            e.printStackTrace();
            AnalyticsCrashReporter.getInstance().logEvent(CellInfoCard.COPY_DATABASE_FAILED, null, e);
            AnalyticsCrashReporter.getInstance().recordException(e, null);
        }
        return "";
    }

    /**
     * Lets the posted runnables read the agent's current sdkController field.
     */
    static SdkController getSdkController(AppMonitorAgent agent) {
        return agent.sdkController;
    }

    public boolean isInitialSetupComplete() {
        return sdkController.isInitialSetupComplete();
    }

    public boolean isMonitoring() {
        return model.isMonitoring();
    }

    public boolean isPersistentMonitoringMode() {
        return sdkController.isMonitoringAutomatic();
    }

    /**
     * Stops monitoring on the agent's handler thread
     */
    public void stopSdk() {
        // Posting keeps the stop in queue order, after any start work already posted to the same
        // thread.
        handler.post(new Runnable() {
            SdkController sdkController;

            @Override
            public void run() {
                sdkController = getSdkController(AppMonitorAgent.this);
                sdkController.stopMonitoring();
            }
        });
    }
}
