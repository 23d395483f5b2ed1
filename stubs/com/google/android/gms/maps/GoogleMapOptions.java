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

    public GoogleMapOptions mapType(int mapType) { this.mapType = mapType; return this; }
    public GoogleMapOptions camera(CameraPosition camera) { this.camera = camera; return this; }
    public GoogleMapOptions liteMode(boolean liteMode) { this.liteMode = liteMode; return this; }
    public GoogleMapOptions zoomControlsEnabled(boolean enabled) { this.zoomControlsEnabled = enabled; return this; }
    public GoogleMapOptions compassEnabled(boolean enabled) { this.compassEnabled = enabled; return this; }
    public GoogleMapOptions mapToolbarEnabled(boolean enabled) { this.mapToolbarEnabled = enabled; return this; }

    public int getMapType() { return mapType; }
    public CameraPosition getCamera() { return camera; }
    public Boolean getLiteMode() { return liteMode; }
    public Boolean getZoomControlsEnabled() { return zoomControlsEnabled; }
    public Boolean getCompassEnabled() { return compassEnabled; }
    public Boolean getMapToolbarEnabled() { return mapToolbarEnabled; }
}
