/*
 * Holds one long timestamp, set at construction, in a public field.
 */
package app.timing;

public class TimeMarker {

    public long timestamp;

    public TimeMarker(long time) {
        timestamp = time;
    }
}
