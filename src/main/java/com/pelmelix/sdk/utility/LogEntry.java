/*
 * Holds a single message string; the level and detail arguments are accepted but not stored.
 */
package com.pelmelix.sdk.utility;

class LogEntry {
    String value;

    LogEntry(int level, String value, String detail) {
        this.value = value;
    }
}
