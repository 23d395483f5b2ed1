package com.pelmelix.sdk.vo;

/**
 * Throughput of an upload or download test and the bytes it used.
 */
public class BandwidthTestResults {
    public Double min;
    public Double max;
    public Double avg;
    public Long dataUsed;
}
