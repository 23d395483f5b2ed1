package events;

/**
 * Asks the host to request the named permission.
 */
public class PermissionRequestEvent {

    public final String permission;

    public PermissionRequestEvent(String permission) {
        this.permission = permission;
    }
}
