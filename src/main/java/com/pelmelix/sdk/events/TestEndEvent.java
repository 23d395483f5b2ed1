package com.pelmelix.sdk.events;

/**
 * A test or one of its parts has ended; testType 0 is the end of the whole test.
 */
public class TestEndEvent extends TestBaseEvent {
}
