package com.pelmelix.sdk.events;

/**
 * Common part of the speed-test events. testID identifies the test run, testType the test or
 * stage it reports on, testTrigger what started it (the speed-test screen follows only trigger 1).
 */
public class TestBaseEvent {
    public long testID;
    public int testType;
    public int testTrigger;
}
