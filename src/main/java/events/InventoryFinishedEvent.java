package events;

/**
 * Posted when the inventory query has finished.
 */
public class InventoryFinishedEvent {
}
