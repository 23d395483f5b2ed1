package events;

/**
 * Posted when the Wi-Fi state has been refreshed.
 */
public class UpdateWifiEvent {
}
