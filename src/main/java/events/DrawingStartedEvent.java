package events;

/**
 * Posted when the user starts drawing a zone on the map.
 */
public class DrawingStartedEvent {
}
