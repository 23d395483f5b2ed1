package com.pelmelix.sdk.interfaces.listener;

import com.pelmelix.sdk.vo.BandwidthTestResults;
import com.pelmelix.sdk.vo.LatencyTestResults;
import com.pelmelix.sdk.vo.NetworkDiagnosticTestResults;

/**
 * Receives the result of each stage of a throughput test. Upload and download results share the
 * type BandwidthTestResults, so implementations tell them apart only by which method was called.
 */
public interface ThroughputTestCompleteListener {

    /**
     * Called when the web socket client has been opened
     */
    void webSocketClientOpened();

    /**
     * Called when the latency test has completed
     *
     * @param latencyResult The result of the Latency test
     */
    void latencyTestComplete(LatencyTestResults latencyResult);

    /**
     * Called when the upload test has completed
     *
     * @param uploadTransfer_v3 The result of the upload test
     */
    void uploadTestComplete(BandwidthTestResults uploadTransfer_v3);

    /**
     * Called when the download test has completed
     *
     * @param downloadTransfer_v3 The result of the download test
     */
    void downloadTestComplete(BandwidthTestResults downloadTransfer_v3);

    /**
     * Called when the throughput test has completed
     *
     * @param throughputResult The result of the throughput test
     */
    void throughputTestComplete(NetworkDiagnosticTestResults throughputResult);
}
