/*
 * Pairs a Location with an int fixType, but each constructor sets only one of them and leaves the
 * other null or zero.
 */
package com.pelmelix.sdk.vo;

import android.location.Location;

/**
 * A stored location
 */
public class LocationFix {
    public Location location;
    public int fixType;

    public LocationFix(Location location) {
        this.location = location;
    }

    public LocationFix(int fixType) {
        this.fixType = fixType;
    }
}
