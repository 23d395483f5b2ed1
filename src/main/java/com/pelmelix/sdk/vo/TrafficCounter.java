package com.pelmelix.sdk.vo;

import android.net.TrafficStats;

/**
 * Stores the current network usage count.
 */
public class TrafficCounter {
    /**
     * All fields are static, so every instance shares one set of counters.
     */
    public static int sampleIndex = 0;

    public static long txBaseline = 0; //Baseline is the total data transferred since boot
    public static long rxBaseline = 0; //at the time the counter was created or last reset

    public static long txDelta = 0;
    public static long rxDelta = 0;

    public static long txTotal = 0;
    public static long rxTotal = 0;

    /**
     * Creating an instance resets the shared counters and baselines, the same as reset().
     */
    public TrafficCounter() {
        txDelta = 0;
        rxDelta = 0;
        txTotal = 0;
        rxTotal = 0;

        txBaseline = TrafficStats.getTotalTxBytes();
        rxBaseline = TrafficStats.getTotalRxBytes();
    }

    public void reset() {
        txDelta = 0;
        rxDelta = 0;
        txTotal = 0;
        rxTotal = 0;

        txBaseline = TrafficStats.getTotalTxBytes();
        rxBaseline = TrafficStats.getTotalRxBytes();
    }

}
