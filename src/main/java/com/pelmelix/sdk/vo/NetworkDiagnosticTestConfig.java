package com.pelmelix.sdk.vo;

/**
 * Settings of one speed test. testType: 0 full, 1 latency, 2 download, 3 upload. The trigger
 * says what started it: 0 the SDK on its own, 1 a manual request (the speed-test screen follows
 * only trigger 1).
 */
public class NetworkDiagnosticTestConfig {
    public int testType;
    public int maxDataSize;
    public int LatencyAlgorithm;
    public int bandwidthAlgorithm;
    private int trigger;

    /**
     * The speed-test server every test runs against, a setting like the backend's
     * M2Sdk.setApiRoot; while no host is set, tests fail as unreachable. It is not part of one
     * test's settings, so a rebuilt config keeps it.
     */
    public static String serverHost;
    public static int serverPort;

    /**
     * A full test started by the SDK itself.
     */
    public NetworkDiagnosticTestConfig(int maxDataSize, int latencyAlgorithm, int bandwidthAlgorithm) {
        this.testType = 0;
        this.maxDataSize = maxDataSize;
        this.LatencyAlgorithm = latencyAlgorithm;
        this.bandwidthAlgorithm = bandwidthAlgorithm;
        this.trigger = 0;
    }

    /**
     * A test of the given type requested manually.
     */
    public NetworkDiagnosticTestConfig(int testType, int maxDataSize, int latencyAlgorithm, int bandwidthAlgorithm) {
        this.testType = testType;
        this.maxDataSize = maxDataSize;
        this.LatencyAlgorithm = latencyAlgorithm;
        this.bandwidthAlgorithm = bandwidthAlgorithm;
        this.trigger = 1;
    }

    public int getTrigger() {
        return trigger;
    }
}
