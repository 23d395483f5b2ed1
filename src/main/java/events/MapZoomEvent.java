package events;

/**
 * The map's new zoom level.
 */
public class MapZoomEvent {

    public float zoom;
}
