package com.pelmelix.sdk.events;

/**
 * Early estimate of the download speed.
 */
public class TestSnifferEvent extends TestBaseEvent {
    public Double downloadEstimatedSpeed;

    public Double getDownloadEstimatedSpeed() {
        return downloadEstimatedSpeed;
    }
}
