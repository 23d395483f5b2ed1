package com.pelmelix.sdk.events;

/**
 * A test run has started.
 */
public class TestBeginEvent extends TestBaseEvent {
}
