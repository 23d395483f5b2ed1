// Stand-in for Google Maps' TileOverlayOptions.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    private TileProvider tileProvider;
    private float zIndex;
    private float transparency;
    private boolean visible = true;
    private boolean fadeIn = true;

    public TileOverlayOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }
    public TileOverlayOptions visible(boolean visible) { this.visible = visible; return this; }
    public TileProvider getTileProvider() { return tileProvider; }
    public float getZIndex() { return zIndex; }
    public float getTransparency() { return transparency; }
    public boolean isVisible() { return visible; }
    public boolean getFadeIn() { return fadeIn; }
}
