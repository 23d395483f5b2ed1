package com.pelmelix.sdk.vo;

/**
 * Round-trip times of a latency test, in milliseconds.
 */
public class LatencyTestResults {
    public Double min;
    public Double max;
    public Double average;
    public Double mdev;
    public Double jitter;
}
