/*
 * Holds one long timestamp, set at construction, in a public field.
 */
package app.timing;

public class TimeSpan {

    public long timestamp;

    public TimeSpan(long time) {
        timestamp = time;
    }
}
