package events;

/**
 * Asks the signal history to show a time given by a deep link.
 */
public class HistoryTimeEvent {
}
