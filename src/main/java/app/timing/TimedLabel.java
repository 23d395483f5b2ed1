/*
 * Pairs a public long timestamp with a label that starts out empty.
 */
package app.timing;

public class TimedLabel {

    public String label = "";
    public long timestamp;

    public TimedLabel(long time) {
        timestamp = time;
    }
}
