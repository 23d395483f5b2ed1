// Stand-in for Google Maps' GoogleMapOptions: the options a MapView starts with.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions {
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;
    private CameraPosition camera;
    private boolean liteMode;
    private boolean zoomControlsEnabled = true;
    private boolean compassEnabled = true;
    private boolean mapToolbarEnabled = true;

    public int getMapType() { return mapType; }
    public CameraPosition getCamera() { return camera; }
    public Boolean getZoomControlsEnabled() { return zoomControlsEnabled; }
    public Boolean getCompassEnabled() { return compassEnabled; }
    public Boolean getMapToolbarEnabled() { return mapToolbarEnabled; }
}
