package events;

/**
 * Posted when no carrier list is available for the crowdsourced layer.
 */
public class CarrierListEmptyEvent {
}
