/*
 * A lazily created singleton that wraps the TrafficStats byte counters, so callers work with an
 * instance instead of static calls.
 */
package com.pelmelix.sdk.utility;

import android.net.TrafficStats;

/**
 * Wrapper for TrafficStats calls
 */
public class TrafficStatsReader {

    private static TrafficStatsReader instance;

    public static TrafficStatsReader getInstance() {
        if (instance == null) {
            instance = new TrafficStatsReader();
        }
        return instance;
    }

    /**
     * Counts bytes the whole device has received since boot, not only the bytes of this app.
     */
    public long getTotalRxBytes() {
        return TrafficStats.getTotalRxBytes();
    }

    public long getTotalTxBytes() {
        return TrafficStats.getTotalTxBytes();
    }
}
