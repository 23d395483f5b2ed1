package events;

/**
 * Posted when a drawn zone is cleared from the map.
 */
public class DrawingClearedEvent {
}
