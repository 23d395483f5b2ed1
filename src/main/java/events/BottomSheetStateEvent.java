package events;

/**
 * Posted when the map's bottom sheet changes state.
 */
public class BottomSheetStateEvent {
}
