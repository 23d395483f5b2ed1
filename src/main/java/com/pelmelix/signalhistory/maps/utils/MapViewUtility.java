package com.pelmelix.signalhistory.maps.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.melrotia.cellinfolite.R;
import com.pelmelix.signalhistory.maps.views.SignalBottomExpandView;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import app.signal.SignalDatabase;
import events.CarrierListEmptyEvent;
import events.CrowdSourceStateEvent;
import events.MapZoomEvent;
import listeners.MapActionListener;
import listeners.SignalInfoListener;
import model.AggregatePoint;
import model.SignalSample;
import signal.SignalRecord;

/**
 * Drives the signal-history map: the user's own signal pins for the visible region (from
 * SignalDatabase, at the zoom's aggregate level), the crowdsourced layer drawn as a tile grid
 * coloured by each tile's overall network type for the chosen carrier, and the picked pin shown
 * in the bottom sheet. Overlay state 0 hides every layer; 2 shows them.
 */
public class MapViewUtility {

    /**
     * Zoom levels at which the crowdsourced tiles are drawn; SignalMapFragment warns outside them.
     */
    static final int CROWD_MIN_ZOOM = 12;
    static final int CROWD_MAX_ZOOM = 16;

    /**
     * Level value MapLevelSelector gives for "all types".
     */
    static final int ALL_LEVELS = Integer.MAX_VALUE;

    ContextThemeWrapper context;
    MapView mapView;
    GoogleMap map;
    int overlayState = 0;

    SignalBottomExpandView bottomExpandView;
    MapActionListener mapActionListener;
    GoogleMap.OnMapClickListener mapClickListener;
    SignalInfoListener signalInfoListener;
    View crowdLayerView;

    boolean interactionEnabled = true;
    boolean signalPinsVisible = true;
    boolean crowdsourcedEnabled = false;
    boolean selectionActive = false;
    boolean crowdShown = false;
    int level = ALL_LEVELS;

    ArrayList<Marker> pins = new ArrayList<>();
    ArrayList<Polygon> tiles = new ArrayList<>();
    Marker selectedPin;
    TileGrid tileGrid = new TileGrid();

    public String currentCarrier;
    public String[] carrierNames;
    public int selectedCarrierIndex = 0;

    public MapViewUtility(ContextThemeWrapper context, LifecycleOwner owner) {
        this.context = context;
        owner.getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            void onDestroy() {
                mapActionListener = null;
                mapClickListener = null;
                signalInfoListener = null;
            }
        });
    }

    /**
     * A new map view, set up once its map is ready.
     */
    public MapView createMapView(int overlayState) {
        this.overlayState = overlayState;
        mapView = new MapView(context, new GoogleMapOptions());
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                setUpMap(googleMap);
            }
        });
        return mapView;
    }

    /**
     * Takes over a map that its owner already holds.
     */
    public void attachMap(MapView mapView, GoogleMap googleMap, int overlayState) {
        this.mapView = mapView;
        this.overlayState = overlayState;
        setUpMap(googleMap);
    }

    public GoogleMap getMap() {
        return map;
    }

    private void setUpMap(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setAllGesturesEnabled(interactionEnabled);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        if (hasLocationPermission()) {
            map.setMyLocationEnabled(true);
        }

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (mapClickListener != null) {
                    mapClickListener.onMapClick(latLng);
                }
            }
        });

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (!(marker.getTag() instanceof SignalRecord)) return false;
                selectPin(marker);
                return true;
            }
        });

        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                MapZoomEvent event = new MapZoomEvent();
                event.zoom = map.getCameraPosition().zoom;
                EventBus.getDefault().post(event);
                refresh();
            }
        });

        refresh();
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    // Sheet and listeners

    public void setBottomExpandView(SignalBottomExpandView view) {
        bottomExpandView = view;
    }

    public void setSignalDetailsView(SignalBottomExpandView view) {
        bottomExpandView = view;
    }

    public void setInfoPanelView(SignalBottomExpandView view) {
        bottomExpandView = view;
    }

    public void registerSignalListener(SignalBottomExpandView view) {
        bottomExpandView = view;
    }

    public void registerMarkerListener(SignalBottomExpandView view) {
        bottomExpandView = view;
    }

    /**
     * The listener also receives the map's taps, as setMapClickListener does.
     */
    public void setMapActionListener(MapActionListener listener) {
        mapActionListener = listener;
        mapClickListener = listener;
    }

    public void setMapClickListener(GoogleMap.OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setSignalInfoListener(SignalInfoListener listener) {
        signalInfoListener = listener;
    }

    public void setCrowdLayerView(View view) {
        crowdLayerView = view;
    }

    // Map state

    public void setMapInteractionEnabled(boolean enabled) {
        interactionEnabled = enabled;
        if (map != null) {
            map.getUiSettings().setAllGesturesEnabled(enabled);
        }
    }

    public void setOverlayState(int state) {
        overlayState = state;
        if (state == 0) clearSelection();
        refresh();
    }

    public void setSignalPinsVisible(boolean visible) {
        signalPinsVisible = visible;
        if (!visible) clearSelection();
        refresh();
    }

    /**
     * level is a network type (0, 3, 4, 5, 6) or Integer.MAX_VALUE for all of them.
     */
    public void showLayer(int level) {
        this.level = level;
        refresh();
    }

    /**
     * While a selection is active the camera follows the picked pin.
     */
    public void setSelectionActive(boolean active) {
        selectionActive = active;
        if (active && selectedPin != null && map != null) {
            map.animateCamera(CameraUpdateFactory.newLatLng(selectedPin.getPosition()));
        }
    }

    public void clearSelection() {
        selectedPin = null;
        if (bottomExpandView != null) {
            bottomExpandView.setSelectedSignal(null);
        }
    }

    public void moveToMyLocation() {
        if (map == null || !hasLocationPermission()) return;

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            return;
        }
        if (best != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(best.getLatitude(), best.getLongitude()), 15));
        }
    }

    private void selectPin(Marker marker) {
        selectedPin = marker;
        if (bottomExpandView != null) {
            bottomExpandView.setSelectedSignal((SignalRecord) marker.getTag());
        }
        if (mapActionListener != null) {
            mapActionListener.onSignalSelected(true);
        }
        setSelectionActive(selectionActive);
    }

    // Carriers and the crowdsourced layer

    /**
     * The carrier of the serving network, named as the telephony service names it.
     */
    public void setCarrier(Integer mnc, Integer mcc) {
        String name = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephonyManager == null ? null : telephonyManager.getNetworkOperator();
        if (operator != null && (operator.equals(String.valueOf(mcc) + String.format("%02d", mnc))
                || operator.equals(String.valueOf(mcc) + String.format("%03d", mnc)))) {
            name = telephonyManager.getNetworkOperatorName();
        }
        if (name == null || name.isEmpty()) {
            name = mcc + " " + mnc;
        }
        currentCarrier = name;
        if (carrierNames == null) {
            carrierNames = new String[]{name};
            selectedCarrierIndex = 0;
        }
    }

    public void selectCarrier(int index) {
        if (carrierNames == null || index < 0 || index >= carrierNames.length) return;
        selectedCarrierIndex = index;
        currentCarrier = carrierNames[index];
        refresh();
    }

    public void setCrowdsourcedEnabled(boolean enabled) {
        crowdsourcedEnabled = enabled;
    }

    /**
     * Shows or hides the crowdsourced layer. force redraws it even when it is already in that
     * state. With no carrier chosen yet, the layer is drawn for the serving network's carrier;
     * without a serving network there is none to draw.
     */
    public void updateCrowdsourcedLayer(boolean enabled, boolean force) {
        crowdsourcedEnabled = enabled;
        if (!force && enabled == crowdShown) return;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephonyManager == null ? null : telephonyManager.getNetworkOperator();
        if (enabled && currentCarrier == null && operator != null && operator.matches("\\d{5,6}")) {
            setCarrier(Integer.parseInt(operator.substring(3)), Integer.parseInt(operator.substring(0, 3)));
        }
        if (enabled && currentCarrier == null) {
            EventBus.getDefault().post(new CarrierListEmptyEvent());
            return;
        }
        refresh();
    }

    /**
     * Redraws the pins and the tiles for the visible region.
     */
    void refresh() {
        if (map == null) return;

        for (Marker pin : pins) pin.remove();
        pins.clear();
        for (Polygon tile : tiles) tile.remove();
        tiles.clear();

        crowdShown = false;
        if (overlayState != 0) {
            LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
            float zoom = map.getCameraPosition().zoom;
            ArrayList<SignalRecord> records = SignalDatabase.getInstance(context).getSignalsInBoundsForZoom(
                    bounds.southwest.latitude, bounds.southwest.longitude,
                    bounds.northeast.latitude, bounds.northeast.longitude, (int) zoom);

            if (signalPinsVisible) {
                drawPins(records);
            }
            if (crowdsourcedEnabled && currentCarrier != null) {
                crowdShown = true;
                if ((int) zoom >= CROWD_MIN_ZOOM && (int) zoom <= CROWD_MAX_ZOOM) {
                    drawTiles(records, zoom);
                }
            }
        }

        CrowdSourceStateEvent event = new CrowdSourceStateEvent();
        event.state = crowdShown ? 0 : 1;
        EventBus.getDefault().post(event);
    }

    private boolean matchesLevel(SignalRecord record) {
        if (level == ALL_LEVELS) return record.getCount(0, 3, 4, 5, 6) > 0;
        return record.getCount(level) > 0;
    }

    private void drawPins(ArrayList<SignalRecord> records) {
        for (SignalRecord record : records) {
            if (!matchesLevel(record)) continue;
            Marker pin = map.addMarker(new MarkerOptions()
                    .position(new LatLng(record.getLatitude(), record.getLongitude()))
                    .icon(BitmapDescriptorFactory.defaultMarker(hueOf(overallType(record)))));
            pin.setTag(record);
            pins.add(pin);
        }
    }

    /**
     * One square per grid tile that holds records of the chosen carrier. Raw samples carry their
     * operator's name; aggregates hold every carrier and are drawn for each.
     */
    private void drawTiles(ArrayList<SignalRecord> records, float zoom) {
        // Tiles a little finer than the map's own, so several fit on screen.
        float gridZoom = zoom + 3;
        HashMap<LatLngBounds, int[]> counts = new HashMap<>();
        TreeSet<String> carriers = new TreeSet<>();
        carriers.add(currentCarrier);

        for (SignalRecord record : records) {
            if (record instanceof SignalSample) {
                String operator = ((SignalSample) record).networkOperatorName;
                if (operator != null && !operator.isEmpty()) carriers.add(operator);
                if (operator != null && !operator.equals(currentCarrier)) continue;
            }
            if (!matchesLevel(record)) continue;

            LatLngBounds tile = tileGrid.getTileBounds(new LatLng(record.getLatitude(), record.getLongitude()), gridZoom);
            int[] tileCounts = counts.get(tile);
            if (tileCounts == null) {
                tileCounts = new int[SignalRecord.SIGNAL_TYPES.length];
                counts.put(tile, tileCounts);
            }
            for (int type : new int[]{0, 3, 4, 5, 6}) tileCounts[type] += record.getCount(type);
        }

        carrierNames = carriers.toArray(new String[0]);
        for (int i = 0; i < carrierNames.length; i++) {
            if (carrierNames[i].equals(currentCarrier)) selectedCarrierIndex = i;
        }

        for (HashMap.Entry<LatLngBounds, int[]> entry : counts.entrySet()) {
            LatLngBounds tile = entry.getKey();
            int type = 0;
            for (int t : new int[]{3, 4, 5, 6}) {
                if (entry.getValue()[t] > entry.getValue()[type]) type = t;
            }
            int color = ContextCompat.getColor(context, colorOf(type));
            tiles.add(map.addPolygon(new PolygonOptions()
                    .add(tile.southwest,
                            new LatLng(tile.southwest.latitude, tile.northeast.longitude),
                            tile.northeast,
                            new LatLng(tile.northeast.latitude, tile.southwest.longitude))
                    .strokeWidth(0)
                    .fillColor(Color.argb(0x80, Color.red(color), Color.green(color), Color.blue(color)))));
        }
    }

    static int overallType(SignalRecord record) {
        if (record instanceof AggregatePoint) return ((AggregatePoint) record).getOverallType();
        if (record instanceof SignalSample) return ((SignalSample) record).getNetworkType();
        return 0;
    }

    static float hueOf(int type) {
        switch (type) {
            case 6: return BitmapDescriptorFactory.HUE_GREEN;
            case 5: return BitmapDescriptorFactory.HUE_AZURE;
            case 4: return BitmapDescriptorFactory.HUE_YELLOW;
            case 3: return BitmapDescriptorFactory.HUE_ORANGE;
            default: return BitmapDescriptorFactory.HUE_RED;
        }
    }

    static int colorOf(int type) {
        switch (type) {
            case 6: return R.color.type6_color;
            case 5: return R.color.type5_color;
            case 4: return R.color.type4_color;
            case 3: return R.color.type3_color;
            default: return R.color.type0_color;
        }
    }
}
