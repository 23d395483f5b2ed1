package com.pelmelix.signalhistory.maps.utils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Square grid of map tiles in degrees: at zoom z a tile spans 360 / 2^z degrees, as a map tile
 * does in longitude. Tiles start at latitude and longitude 0.
 */
public class TileGrid {

    public double tileSizeAt(float zoomLevel) {
        return 360.0 / Math.pow(2, zoomLevel);
    }

    /**
     * The tile that holds the point. Points of one tile get equal bounds, so its southwest corner
     * can key the tile.
     */
    public LatLngBounds getTileBounds(LatLng point, float zoomLevel) {
        double size = tileSizeAt(zoomLevel);
        double south = Math.floor(point.latitude / size) * size;
        double west = Math.floor(point.longitude / size) * size;
        return new LatLngBounds(new LatLng(south, west), new LatLng(south + size, west + size));
    }
}
