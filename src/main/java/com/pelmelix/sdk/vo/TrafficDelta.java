package com.pelmelix.sdk.vo;

/**
 * Bytes sent and received over one network type since the previous reading.
 */
public class TrafficDelta {
    public int networkType;
    public long txDelta;
    public long rxDelta;

    public TrafficDelta(int networkType, long txDelta, long rxDelta) {
        this.networkType = networkType;
        this.txDelta = txDelta;
        this.rxDelta = rxDelta;
    }
}
