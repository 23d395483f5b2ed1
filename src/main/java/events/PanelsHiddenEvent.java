package events;

/**
 * Posted when the map's panels are hidden.
 */
public class PanelsHiddenEvent {
}
