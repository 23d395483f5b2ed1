package com.pelmelix.sdk.events;

/**
 * Progress of a download (testType 2) or upload (testType 3) stage, in bytes per second.
 */
public class ThroughputUpdateEvent extends TestBaseEvent {
    public double runningAverage;
    public double currentCalculation;
}
