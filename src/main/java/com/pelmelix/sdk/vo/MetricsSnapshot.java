/*
 * Mutable holder of counts, rates, a ratio and a timestamp, with every field starting at zero and
 * no behaviour of its own.
 */
package com.pelmelix.sdk.vo;

public class MetricsSnapshot {
    public double totalRate = 0.0f;
    public int sampleCount = 0;
    public long timestamp = 0;
    public int downlinkCount = 0;
    public double averageRate = 0.0f;
    public float ratio = 0.0f;
    public double peakRate = 0;
    public int uplinkCount = 0;
}
