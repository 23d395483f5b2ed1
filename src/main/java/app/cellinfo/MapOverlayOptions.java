package app.cellinfo;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Holder pairing Google Maps marker and polyline options with their b3 objects. Any field may be
 * null: the no-argument constructor sets all four to null, and the two-argument one leaves
 * markerData and overlayData null.
 */
public class MapOverlayOptions {
    private MarkerOptions markerOptions;
    private b3.d_2 markerData;
    private PolylineOptions polylineOptions;
    private b3.f_2 overlayData;

    public MapOverlayOptions() {
        markerOptions = null;
        markerData = null;
        polylineOptions = null;
        overlayData = null;
    }

    public MapOverlayOptions(MarkerOptions makerOptions, b3.d_2 markerData, PolylineOptions polylineOptions, b3.f_2 overlayData) {
        markerOptions = makerOptions;
        this.markerData = markerData;
        this.polylineOptions = polylineOptions;
        this.overlayData = overlayData;
    }

    public MapOverlayOptions(MarkerOptions markerOptions, PolylineOptions polylineOptions) {
        this.markerOptions = markerOptions;
        this.markerData = null;
        this.polylineOptions = polylineOptions;
        this.overlayData = null;
    }

    public b3.d_2 getMarkerData() {
        return markerData;
    }

    public MarkerOptions getMarkerOptions() {
        return markerOptions;
    }

    public b3.f_2 getOverlayData() {
        return overlayData;
    }

    public PolylineOptions getPolylineOptions() {
        return polylineOptions;
    }
}
