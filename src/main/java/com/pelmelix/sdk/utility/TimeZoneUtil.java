/*
 * Returns the short daylight-time display name of the default time zone. If the lookup throws
 * AssertionError, it reports the error and returns an empty string.
 */
package com.pelmelix.sdk.utility;

import java.util.TimeZone;

/**
 * Wrapper to get the time zone
 */
public class TimeZoneUtil {
    public static String getTimeZoneName() {
        String timeZoneName;
        try {
            TimeZone timeZone = TimeZone.getDefault();
            timeZoneName = timeZone.getDisplayName(true, TimeZone.SHORT);
        } catch (java.lang.AssertionError e) {
            AnalyticsCrashReporter.getInstance().recordException(null, "AssertionError");
            timeZoneName ="";
        }
        return timeZoneName;
    }
}
