package events;

/**
 * Posted when a map toggle is switched; checked is its new state.
 */
public class ToggleEvent {

    public final MapToggleType type;
    public final boolean checked;

    public ToggleEvent(MapToggleType type, boolean checked) {
        this.type = type;
        this.checked = checked;
    }
}
