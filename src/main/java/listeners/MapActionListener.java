package listeners;

import com.google.android.gms.maps.GoogleMap;

/**
 * Told by MapViewUtility when the map is tapped and when a signal on the map is selected or
 * cleared.
 */
public interface MapActionListener extends GoogleMap.OnMapClickListener {
    /**
     * A selection that needs the views updated at once, as onSignalSelectionChanged(selected, true).
     */
    void onSignalSelected(boolean selected);

    /**
     * selected tells whether a signal is now selected; the views follow only when update is true.
     */
    void onSignalSelectionChanged(boolean selected, boolean update);
}
