package com.pelmelix.sdk.interfaces.listener;

import android.location.Location;

/**
 * Told of each location the SDK collects and of how many it has saved.
 */
public interface LocationCollectionListener extends Listener {

    void onLocationCollected(Location location);

    void onLocationsSaved(int savedLocations);
}
