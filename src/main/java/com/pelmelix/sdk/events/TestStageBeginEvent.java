package com.pelmelix.sdk.events;

/**
 * A stage of the test has started; testType is the stage (1 ping, 2 download, 3 upload).
 */
public class TestStageBeginEvent extends TestBaseEvent {
}
