package events;

/**
 * Posted when the user asks the map to move to the current location.
 */
public class MyLocationRequestEvent {
}
