package events;

/**
 * Posted when a permission request ends; type tells which grant it reports.
 */
public class LocationPermissionEvent {

    public final int type;

    public LocationPermissionEvent(int type) {
        this.type = type;
    }
}
