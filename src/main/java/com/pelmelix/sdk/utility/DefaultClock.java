package com.pelmelix.sdk.utility;

import timing.Clock;

/**
 * Default implementation of {@link Clock} that returns the system time
 */
public enum DefaultClock implements Clock {
    /**
     * Single shared instance. The time is wall-clock, so it jumps if the system clock is changed.
     */
    INSTANCE;

    @Override
    public long currentTime() {
        return System.currentTimeMillis();
    }
}
