/*
 * Listens to a throughput test and keeps three outcomes in fields: whether the web socket opened,
 * the download results once the download finishes, and the failure message if the test fails. All
 * other callbacks do nothing. No flag is ever cleared, so one instance serves one test run.
 */
package com.pelmelix.sdk.utility;

import com.pelmelix.sdk.interfaces.listener.ThroughputTestSystemListener;
import com.pelmelix.sdk.vo.BandwidthTestResults;
import com.pelmelix.sdk.vo.LatencyTestResults;
import com.pelmelix.sdk.vo.NetworkDiagnosticTestResults;

/**
 * Helper class for monitoring throughput test progress
 */
public class ThroughputTestListenerAdapter implements ThroughputTestSystemListener {
    /**
     * These fields are package-private, so code in this package can read them while the test runs.
     */
    boolean                     webSocketOpened = false;
    boolean                     downloadComplete = false;
    boolean                     testFailed = false;
    BandwidthTestResults        downloadResults;
    String                      failureMessage;

    @Override
    public void downloadTestComplete(BandwidthTestResults results) {
        downloadResults = results;
        downloadComplete = true;
    }

    @Override
    public void downloadTestUpdate(int currentThreadCount, long bytesDownloadedOnCurrentThread, long totalBytesDownloaded, double currentSpeed) {

    }

    @Override
    public void latencyTestComplete(LatencyTestResults latencyTestResults) {

    }

    @Override
    public void latencyUpdate(double timeSinceStart, int sampleSent, int sampleReceive, double rtt) {

    }

    @Override
    public void setTestFailedCalledFalse() {

    }

    @Override
    public void testFailed(String errorMessage, int errorCode, boolean shouldRetry) {
        // errorCode and shouldRetry are dropped, and only the message is kept.
        testFailed = true;
        failureMessage = errorMessage;
    }

    @Override
    public void throughputTestComplete(NetworkDiagnosticTestResults testResults) {

    }

    @Override
    public void uploadTestComplete(BandwidthTestResults results) {

    }

    @Override
    public void uploadTestUpdate(double bytesUploaded, double bytesToUpload, double currentSpeed, double previousUploadRate) {

    }

    @Override
    public void webSocketClientOpened() {
        webSocketOpened = true;
    }
}
