package com.pelmelix.sdk.events;

/**
 * The test failed; currentStage of numberOfStages is where it stopped.
 */
public class TestErrorEvent extends TestBaseEvent {
    public int errorCode;
    public String reason;
    public int currentStage;
    public int numberOfStages;

    // the time argument is not stored
    public TestErrorEvent(long testID, long time, int testType, int errorCode, String reason,
                          int currentStage, int numberOfStages, int testTrigger) {
        this.testID = testID;
        this.testType = testType;
        this.errorCode = errorCode;
        this.reason = reason;
        this.currentStage = currentStage;
        this.numberOfStages = numberOfStages;
        this.testTrigger = testTrigger;
    }
}
