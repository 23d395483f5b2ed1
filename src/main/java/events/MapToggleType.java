package events;

/**
 * The map toggles a ToggleEvent reports.
 */
public enum MapToggleType {
    MY_CURRENT_SIGNAL,
    CARRIERS,
    CROWDSOURCED,
    MY_LOCATION,
    MY_SIGNAL_PINS
}
