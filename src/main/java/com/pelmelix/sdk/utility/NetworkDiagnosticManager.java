package com.pelmelix.sdk.utility;

import android.content.Context;
import android.location.Location;
import android.net.Network;

import org.greenrobot.eventbus.EventBus;

import app.stats.db.AppSession;

import com.pelmelix.sdk.events.LatencyUpdateEvent;
import com.pelmelix.sdk.events.TestBaseEvent;
import com.pelmelix.sdk.events.TestBeginEvent;
import com.pelmelix.sdk.events.TestEndEvent;
import com.pelmelix.sdk.events.TestErrorEvent;
import com.pelmelix.sdk.events.TestSnifferEvent;
import com.pelmelix.sdk.events.TestStageBeginEvent;
import com.pelmelix.sdk.events.TestStageEndEvent;
import com.pelmelix.sdk.events.ThroughputUpdateEvent;
import com.pelmelix.sdk.interfaces.listener.ThroughputTestSystemListener;
import com.pelmelix.sdk.network.NetworkUtils;
import com.pelmelix.sdk.vo.BandwidthTestResults;
import com.pelmelix.sdk.vo.LatencyTestResults;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;
import com.pelmelix.sdk.vo.NetworkDiagnosticTestConfig;
import com.pelmelix.sdk.vo.NetworkDiagnosticTestResults;

import java.util.ArrayList;

/**
 * Runs the SDK's speed tests through NetworkDiagnosticTools. Each test posts its progress as the
 * test events on EventBus.getDefault(): TestBeginEvent, then per stage (1 latency, 2 download,
 * 3 upload) TestStageBeginEvent, its updates and TestStageEndEvent, then TestEndEvent once it is
 * stored in AppSession; a test that fails posts a TestErrorEvent and stores nothing. A test's id
 * is its start time, its startTest in the store.
 */
public class NetworkDiagnosticManager {
    private static final String TAG = "NetworkDiagnosticManager";

    // By test type: 0 full, 1 latency, 2 download, 3 upload
    private static final MonitoringStats.StatKey[] START_KEYS = {
            MonitoringStats.StatKey.NDT_START_TEST_FULL, MonitoringStats.StatKey.NDT_START_TEST_LATENCY,
            MonitoringStats.StatKey.NDT_START_TEST_DOWNLOAD, MonitoringStats.StatKey.NDT_START_TEST_UPLOAD};
    private static final MonitoringStats.StatKey[] COMPLETED_KEYS = {
            MonitoringStats.StatKey.NDT_TEST_COMPLETED_FULL, MonitoringStats.StatKey.NDT_TEST_COMPLETED_LATENCY,
            MonitoringStats.StatKey.NDT_TEST_COMPLETED_DOWNLOAD, MonitoringStats.StatKey.NDT_TEST_COMPLETED_UPLOAD};

    private static NetworkDiagnosticManager instance;

    private Context context;
    private M2SdkLogger logger = M2SdkLogger.getLogger();
    // The current or last test
    private TestRun currentRun;
    private TestBaseEvent lastEvent;

    private NetworkDiagnosticManager(Context context) {
        this.context = context;
    }

    public static synchronized NetworkDiagnosticManager getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkDiagnosticManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The running test's config, null when no test runs.
     */
    public synchronized NetworkDiagnosticTestConfig getCurrentTestConfig() {
        return currentRun != null && NetworkDiagnosticTools.getInstance().isTestRunning() ? currentRun.config : null;
    }

    /**
     * The current or last test's results, filled in as its stages end; null before the first test.
     */
    public synchronized NetworkDiagnosticTestResults getCurrentTestResults() {
        return currentRun != null ? currentRun.results : null;
    }

    public synchronized TestBaseEvent getLastEvent() {
        return lastEvent;
    }

    /**
     * The test started at startTime is now at location; its locationDiff is stored as the metres
     * from the location it started at.
     */
    public synchronized void updateTestLocation(long startTime, Location location) {
        if (currentRun != null && currentRun.testID == startTime) {
            currentRun.location = location;
        }
    }

    /**
     * Starts a test against the server in NetworkDiagnosticTestConfig and returns its id. info is
     * the signal record taken for it, stored with it when that record has a row id; location is
     * where it runs (null when not known).
     */
    public long runTest(NetworkDiagnosticTestConfig config, MobileNetworkSignalInfo info, Location location, Network network) {
        TestRun run = new TestRun(config, info, location);
        synchronized (this) {
            currentRun = run;
        }
        logger.d(TAG, "Run test " + run.testID + " type " + config.testType + " trigger " + config.getTrigger());
        MonitoringStats.getInstance(context).recordCount(START_KEYS[config.testType]);
        run.post(new TestBeginEvent(), config.testType);
        NetworkDiagnosticTools.getInstance().startTest(config, network, run.results, run);
        return run.testID;
    }

    /**
     * One test: turns what NetworkDiagnosticTools reports into results and events. Once another
     * test has replaced it, it posts nothing.
     */
    private class TestRun implements ThroughputTestSystemListener {
        final long testID = System.currentTimeMillis();
        final NetworkDiagnosticTestConfig config;
        final NetworkDiagnosticTestResults results = new NetworkDiagnosticTestResults();
        final Location startLocation;
        volatile Location location;
        final ArrayList<Double> rtts = new ArrayList<>();
        // The running stage (1 latency, 2 download, 3 upload), 0 before the first
        int stage;
        long stageStart;
        boolean snifferPosted;

        TestRun(NetworkDiagnosticTestConfig config, MobileNetworkSignalInfo info, Location location) {
            this.config = config;
            this.startLocation = location;
            this.location = location;
            results.startTest = testID;
            results.connectionType = NetworkUtils.getActiveDataNetworkType(context);
            results.mobileNetworkSignalInfo = info;
            results.testTrigger = config.getTrigger();
            results.testType = config.testType;
            results.latencyAlgorithm = config.LatencyAlgorithm;
            results.downloadAlgorithm = config.bandwidthAlgorithm;
            results.uploadAlgorithm = config.bandwidthAlgorithm;
        }

        void post(TestBaseEvent event, int testType) {
            event.testID = testID;
            event.testType = testType;
            event.testTrigger = config.getTrigger();
            synchronized (NetworkDiagnosticManager.this) {
                if (currentRun != this) {
                    return;
                }
                lastEvent = event;
            }
            EventBus.getDefault().post(event);
        }

        void beginStage(int stage) {
            this.stage = stage;
            stageStart = System.nanoTime();
            post(new TestStageBeginEvent(), stage);
        }

        // A full test runs the stages in order; a single-stage test ends with its stage.
        void endStage(int stage) {
            post(new TestStageEndEvent(), stage);
            if (config.testType == 0 && stage < 3) {
                beginStage(stage + 1);
            }
        }

        void postThroughput(int testType, long bytes, double currentSpeed) {
            ThroughputUpdateEvent event = new ThroughputUpdateEvent();
            event.runningAverage = bytes * 1e9 / Math.max(1, System.nanoTime() - stageStart);
            event.currentCalculation = currentSpeed;
            post(event, testType);
        }

        @Override
        public void webSocketClientOpened() {
            beginStage(config.testType == 0 ? 1 : config.testType);
        }

        @Override
        public void latencyUpdate(double timeSinceStart, int sampleSent, int sampleReceive, double rtt) {
            rtts.add(rtt);
            LatencyTestResults running = NetworkDiagnosticTools.latencyResults(rtts);
            LatencyUpdateEvent event = new LatencyUpdateEvent();
            event.runningAverage = running.average;
            event.runningJitter = running.jitter;
            post(event, 1);
        }

        @Override
        public void latencyTestComplete(LatencyTestResults latencyResult) {
            endStage(1);
        }

        // The first update of the download also gives the early estimate of its speed.
        @Override
        public void downloadTestUpdate(int currentThreadCount, long bytesDownloadedOnCurrentThread, long totalBytesDownloaded, double currentSpeed) {
            if (!snifferPosted) {
                snifferPosted = true;
                TestSnifferEvent event = new TestSnifferEvent();
                event.downloadEstimatedSpeed = currentSpeed;
                post(event, 2);
            }
            postThroughput(2, totalBytesDownloaded, currentSpeed);
        }

        @Override
        public void downloadTestComplete(BandwidthTestResults downloadTransfer_v3) {
            endStage(2);
        }

        @Override
        public void uploadTestUpdate(double bytesUploaded, double bytesToUpload, double currentSpeed, double previousUploadRate) {
            postThroughput(3, (long) bytesUploaded, currentSpeed);
        }

        @Override
        public void uploadTestComplete(BandwidthTestResults uploadTransfer_v3) {
            endStage(3);
        }

        @Override
        public void throughputTestComplete(NetworkDiagnosticTestResults throughputResult) {
            results.endTest = System.currentTimeMillis();
            if (startLocation != null && location != null) {
                results.locationDiff = (double) startLocation.distanceTo(location);
            }
            AppSession.getInstance(context).insertNetworkDiagnosticTestResults(results);
            MonitoringStats.getInstance(context).recordCount(COMPLETED_KEYS[config.testType]);
            post(new TestEndEvent(), config.testType);
        }

        // currentStage counts the stages of this test, numberOfStages how many it has.
        @Override
        public void testFailed(String errorMessage, int errorCode, boolean shouldRetry) {
            logger.d(TAG, "Test " + testID + " failed at stage " + stage + ": " + errorMessage);
            int numberOfStages = config.testType == 0 ? 3 : 1;
            int currentStage = config.testType == 0 ? stage : Math.min(stage, 1);
            post(new TestErrorEvent(testID, System.currentTimeMillis(), config.testType, errorCode,
                    errorMessage, currentStage, numberOfStages, config.getTrigger()), config.testType);
        }

        // Each test is reported by one run of NetworkDiagnosticTools, which fails at most once.
        @Override
        public void setTestFailedCalledFalse() {
        }
    }
}
