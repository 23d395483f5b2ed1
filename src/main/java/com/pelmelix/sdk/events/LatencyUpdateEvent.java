package com.pelmelix.sdk.events;

/**
 * Progress of the latency (ping) stage: the running ping average and jitter.
 */
public class LatencyUpdateEvent extends TestBaseEvent {
    public double runningAverage;
    public double runningJitter;
}
