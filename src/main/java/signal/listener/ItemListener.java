package signal.listener;

import model.CustomArea;

/**
 * Told by ZoneManager when a zone was added or removed, and when the zone list changed.
 */
public interface ItemListener {
    void onZoneAdded(CustomArea zone);

    void onZoneRemoved(CustomArea zone);

    void onZonesChanged();
}
