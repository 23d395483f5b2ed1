package events;

/**
 * Asks the running speed test to end.
 */
public class TestEndRequestEvent {
}
