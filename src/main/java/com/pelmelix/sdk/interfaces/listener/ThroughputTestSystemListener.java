package com.pelmelix.sdk.interfaces.listener;

/**
 * Follows a throughput test as it runs: the stage results of ThroughputTestCompleteListener,
 * progress updates and failure.
 */
public interface ThroughputTestSystemListener extends ThroughputTestCompleteListener {

    void downloadTestUpdate(int currentThreadCount, long bytesDownloadedOnCurrentThread, long totalBytesDownloaded, double currentSpeed);

    void uploadTestUpdate(double bytesUploaded, double bytesToUpload, double currentSpeed, double previousUploadRate);

    void latencyUpdate(double timeSinceStart, int sampleSent, int sampleReceive, double rtt);

    void testFailed(String errorMessage, int errorCode, boolean shouldRetry);

    void setTestFailedCalledFalse();
}
