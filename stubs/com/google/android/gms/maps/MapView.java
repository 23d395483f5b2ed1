// Stand-in for Google Maps' MapView (the real one loads the renderer from Play services, which
// this host lacks, so its map never becomes ready). This one is an empty FrameLayout that fills
// the space it is offered and, once onCreate has run, hands each getMapAsync callback its
// GoogleMap stand-in on the main thread.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final GoogleMap map;
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean created;

    public MapView(Context context) {
        this(context, (GoogleMapOptions) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new GoogleMap(this);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        map = new GoogleMap(this);
    }

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        map = new GoogleMap(this);
        if (options != null) {
            map.setMapType(options.getMapType());
            CameraPosition camera = options.getCamera();
            if (camera != null)
                map.moveCamera(CameraUpdateFactory.newCameraPosition(camera));
            map.getUiSettings().setZoomControlsEnabled(options.getZoomControlsEnabled());
            map.getUiSettings().setCompassEnabled(options.getCompassEnabled());
            map.getUiSettings().setMapToolbarEnabled(options.getMapToolbarEnabled());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Like the real map, it takes all the space it is offered, even without layout
        // parameters, so the stand-in map's projection and visible region are not empty.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (created)
            post(callback);
        else
            pending.add(callback);
    }

    private void post(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    public final void onCreate(Bundle savedInstanceState) {
        created = true;
        for (OnMapReadyCallback callback : pending)
            post(callback);
        pending.clear();
    }

    public final void onStart() {
    }

    public final void onResume() {
    }

    public final void onPause() {
    }

    public final void onStop() {
    }

    public final void onDestroy() {
        created = false;
        pending.clear();
    }

    public final void onLowMemory() {
    }

    public final void onSaveInstanceState(Bundle outState) {
    }
}
