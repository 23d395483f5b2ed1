package app.cellinfo;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Holder pairing Google Maps marker and polyline options with their Marker and Polyline objects. Any field may be
 * null: the no-argument constructor sets all four to null, and the two-argument one leaves
 * markerData and overlayData null.
 */
public class MapOverlayOptions {
    private MarkerOptions markerOptions;
    private Marker markerData;
    private PolylineOptions polylineOptions;
    private Polyline overlayData;

    public MapOverlayOptions() {
        markerOptions = null;
        markerData = null;
        polylineOptions = null;
        overlayData = null;
    }

    public MapOverlayOptions(MarkerOptions makerOptions, Marker markerData, PolylineOptions polylineOptions, Polyline overlayData) {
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

    public Marker getMarkerData() {
        return markerData;
    }

    public MarkerOptions getMarkerOptions() {
        return markerOptions;
    }

    public Polyline getOverlayData() {
        return overlayData;
    }

    public PolylineOptions getPolylineOptions() {
        return polylineOptions;
    }
}
