// Stand-in for Google Maps' TileOverlay: an overlay the stand-in GoogleMap keeps until it is
// removed or the map is cleared; its tiles are asked of its provider on demand.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
    private final List<TileOverlay> owner;
    private final TileProvider tileProvider;
    private float zIndex;
    private float transparency;
    private boolean visible;
    private boolean fadeIn;
    private int cacheGeneration;

    /** Made by the stand-in GoogleMap.addTileOverlay, which passes the list the map keeps them in. */
    public TileOverlay(TileOverlayOptions options, List<TileOverlay> owner) {
        this.owner = owner;
        tileProvider = options.getTileProvider();
        zIndex = options.getZIndex();
        transparency = options.getTransparency();
        visible = options.isVisible();
        fadeIn = options.getFadeIn();
    }

    public void remove() { owner.remove(this); }
    public TileProvider getTileProvider() { return tileProvider; }
    public float getZIndex() { return zIndex; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public float getTransparency() { return transparency; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean getFadeIn() { return fadeIn; }
}
