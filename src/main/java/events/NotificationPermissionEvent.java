package events;

/**
 * Posted when the notification permission stage of the permission flow ends.
 */
public class NotificationPermissionEvent {
}
