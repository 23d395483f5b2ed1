package events;

/**
 * Posted when the map's panels are shown.
 */
public class PanelsShownEvent {
}
