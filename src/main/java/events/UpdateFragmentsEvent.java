package events;

/**
 * Posted after a cell poll, so the main activity refreshes its pages.
 */
public class UpdateFragmentsEvent {
}
