package com.pelmelix.ndt.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.melrotia.cellinfolite.R;
import com.pelmelix.sdk.M2SdkInterface;
import com.pelmelix.sdk.events.LatencyUpdateEvent;
import com.pelmelix.sdk.events.TestBaseEvent;
import com.pelmelix.sdk.events.TestBeginEvent;
import com.pelmelix.sdk.events.TestEndEvent;
import com.pelmelix.sdk.events.TestErrorEvent;
import com.pelmelix.sdk.events.TestSnifferEvent;
import com.pelmelix.sdk.events.TestStageBeginEvent;
import com.pelmelix.sdk.events.TestStageEndEvent;
import com.pelmelix.sdk.events.ThroughputUpdateEvent;
import com.pelmelix.sdk.network.NetworkUtils;
import com.pelmelix.sdk.utility.LocationCollector;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.utility.NetworkDiagnosticTools;
import com.pelmelix.sdk.vo.NetworkDiagnosticTestConfig;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.timing.TimeMarker;
import app.timing.TimeSpan;

/**
 * Runs the speed test the speed-test screen asks for: one manual, full test of the SDK
 * (M2SdkInterface.runManualThroughputTest) at the best last known location, against the
 * speed-test server the app's settings name. The test's id goes out as a sticky TimeMarker. Each
 * event of the test re-arms a watchdog; a test that reports nothing for TIMEOUT_MS is stopped and
 * reported as a sticky TimeSpan holding its id. A failed test ends the service; after a completed
 * one the screen ends it (SpeedTestFragment stops it on TestEndRequestEvent).
 */
public class SpeedTestService extends Service {
    private static final long TIMEOUT_MS = 60000;
    // Bytes per transfer, as the SDK's own tests use
    private static final int MAX_DATA_SIZE = 2048 * 1000;

    M2SdkLogger logger = M2SdkLogger.getLogger("SpeedTestService");
    Handler handler = new Handler(Looper.getMainLooper());
    long testID = -1;
    boolean testRunning = false;

    final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            logger.d("SpeedTestService", "Test " + testID + " timed out");
            testRunning = false;
            NetworkDiagnosticTools.getInstance().forceStopTest();
            EventBus.getDefault().postSticky(new TimeSpan(testID));
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The server comes from the app's settings unless one is already set.
        if (NetworkDiagnosticTestConfig.serverHost == null) {
            NetworkDiagnosticTestConfig.serverHost = getString(R.string.ndt_server_host);
            NetworkDiagnosticTestConfig.serverPort = getResources().getInteger(R.integer.ndt_server_port);
        }
        Location location = LocationCollector.getInstance().getBestLastKnownLocation(this);
        testID = M2SdkInterface.runManualThroughputTest(this,
                new NetworkDiagnosticTestConfig(0, MAX_DATA_SIZE, 3, 3), location,
                NetworkUtils.getActiveDataNetwork(this));
        logger.d("SpeedTestService", "Started test " + testID);
        if (testID == -1) {
            // No location: the SDK has posted the error, and no test runs.
            stopSelf();
            return START_NOT_STICKY;
        }
        testRunning = true;
        EventBus.getDefault().postSticky(new TimeMarker(testID));
        keepAlive(null);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(timeout);
        EventBus.getDefault().unregister(this);
        // Ended before its test did: the test stops with it.
        if (testRunning) {
            NetworkDiagnosticTools.getInstance().forceStopTest();
        }
        super.onDestroy();
    }

    /**
     * Re-arms the watchdog for an event of this service's test (or, with null, at its start).
     */
    private void keepAlive(TestBaseEvent event) {
        if (event != null && event.testID != testID) {
            return;
        }
        if (testRunning) {
            handler.removeCallbacks(timeout);
            handler.postDelayed(timeout, TIMEOUT_MS);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSniffUpdate(TestSnifferEvent event) {
        keepAlive(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLatencyUpdate(LatencyUpdateEvent event) {
        keepAlive(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTestBegin(TestBeginEvent event) {
        keepAlive(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTestStageBegin(TestStageBeginEvent event) {
        keepAlive(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTestStageEnd(TestStageEndEvent event) {
        keepAlive(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdate(ThroughputUpdateEvent event) {
        keepAlive(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTestComplete(TestEndEvent event) {
        // Only testType 0 ends the whole test; a part's end leaves the watchdog running.
        if (event.testID == testID && event.testType == 0) {
            testRunning = false;
            handler.removeCallbacks(timeout);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTestError(TestErrorEvent event) {
        if (event.testID == testID) {
            testRunning = false;
            stopSelf();
        }
    }
}
