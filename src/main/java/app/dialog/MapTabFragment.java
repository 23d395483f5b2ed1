package app.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.melrotia.cellinfolite.R;
import com.melrotia.cellinfolite.Arxikh;
import com.melrotia.cellinfolite.app.Global1;
import com.melrotia.cellinfolite.utility.KmlWriter;
import com.melrotia.cellinfolite.utility.PermissionChecker;
import com.melrotia.cellinfolite.utility.SignalHistoryMapUtility;
import com.melrotia.cellinfolite.view.MyGauge;
import com.melrotia.cellinfolite.Opsi1;

import app.teldarix.TeldaRixMapManager;
import app.teldarix.NetworkTypeInfo;
import app.cellinfo.AppConstants;
import app.cellinfo.CellInfoUtils;
import app.cellinfo.CellMeasurement;
import app.cellinfo.CellRecord;
import app.cellinfo.CellSignalInfo;
import app.cellinfo.MapOverlayOptions;
import events.UpdateDataEvent;
import events.ViewConfigEvent;
import app.location.model.SignalMonitor;
import app.chart.AnalyticsTracker;
import app.monitor2.CellInfoManager;
import events.PreferenceChangeEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is its own map-ready callback, accelerometer listener, API-client connection
 * callback and location listener, so getMapAsync, registerSensors, buildApiClient and
 * startLocationUpdates all pass this.
 */
public class MapTabFragment extends Fragment implements OnMapReadyCallback,
        SensorEventListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    /**
     * Static, so one value is shared by every instance; onCreateView sets it from a string
     * resource each time a view is built.
     */
    static String folderName;
    protected LinearLayout mapButtonsLayout;
    TextView servingCellTypeView;
    String installerPackage;
    /**
     * Two gauges, created in onCreateView when gaugeStyle is below 3 and filled by bindViews for
     * styles 1 and 2; resetGauges, applyTheme and refreshGauges index it directly.
     */
    MyGauge[] gauges;
    /**
     * Two-slot holder that bindViews fills only for gaugeStyle 3, used there in place of gauges.
     */
    Opsi1[] opsiViews;
    boolean userVisible;
    RelativeLayout headerLayout;
    /**
     * Pixel width of the line between consecutive measurement markers, scaled from textSizeSp in
     * onCreateView.
     */
    int measurementLineWidth;
    /**
     * Background batch drawer that refreshMapState starts for more than 20 markers; an unfinished
     * one is cancelled before a new one starts, and in onPause, clearMap and clearMarkers.
     */
    MarkerBuildTask cellLoadTask;
    /**
     * The running cell-position lookup, if any; updateServingCellLabel cancels an unfinished one
     * before it starts another.
     */
    MlsLookupTask mlsLookupTask;
    ImageButton layerButton;
    /**
     * Pixel width of the link line from the newest marker to its cell, scaled from linkWidthDp in
     * onCreateView.
     */
    int linkLineWidth;
    /**
     * Speed in metres per second: the location's own speed, the value formatSpeed derives from two
     * locations, or 0 while no motion is seen. New measurements store it and onSensorChanged shows
     * it.
     */
    double speedMps;
    View rootView;
    /**
     * Minimum metres between accepted locations, copied from SignalMonitor in onCreateView and on
     * every location; 0 turns the distance test off.
     */
    int minDistanceThreshold;
    SignalHistoryMapUtility mapUtility;
    /**
     * Largest accepted accuracy radius in metres, copied from SignalMonitor; the value 100000 is
     * shown as unlimited ("inf") in labels and file names.
     */
    int accuracyThreshold;
    private Dialog teldaRixDialog;
    SpannableString spannableLabel;
    /**
     * Created in initializeSettings; listenPhoneState starts it for signal strengths and onPause
     * stops it with LISTEN_NONE.
     */
    PhoneStateListener signalListener;
    /**
     * Holds signalMonitor.overlaySizeIndex as last applied by applyMapType; a change re-runs
     * applyZoomSettings.
     */
    public int lastSourceTag;
    /**
     * Holds signalMonitor.overlayCountIndex as last applied by applyMapType; a change re-runs
     * applyZoomSettings and applyTheme.
     */
    public int lastGaugeStyle;
    /**
     * -1 from onCreateView until the first location copies signalMonitor.motionLevel; 0 disables
     * motion gating, 1 to 3 pick a threshold in updateSpeedThreshold, and any value of 0 or more
     * adds a quality name to the count label.
     */
    int motionLevel;
    /**
     * Compared with the squared linear acceleration in onSensorChanged; set by
     * updateSpeedThreshold.
     */
    float motionThreshold;
    /**
     * Set by onSensorChanged or by a long jump between locations, and cleared after each location
     * while motionLevel is above 0, so each location needs fresh motion to count as moving.
     */
    boolean motionDetected;
    /**
     * Metres from the measurement point to its linked cell, computed only in extendedMode.
     */
    float lastDistance;
    /**
     * 0 means metres and km/h; any other value means feet and mph.
     */
    int unitSystem;
    /**
     * The location behind the newest marker; the fused callback also writes every raw location
     * here before onLocationUpdate runs, and updateCamera moves the map only once it is set.
     */
    protected Location lastLocation;
    ContextThemeWrapper themedContext;
    /**
     * The location of the last accepted measurement; the minimum-distance test measures from it,
     * and it feeds previousLatLng and the overlay manager.
     */
    protected Location previousLocation;
    boolean pendingRestore;
    /**
     * The location seen just before the current one, accepted or not; its accuracy joins the
     * accuracy test and formatSpeed uses it to derive a speed.
     */
    protected Location previousFix;
    /**
     * Milliseconds between updates: fastestInterval is updateIntervalSeconds × 1000 and interval
     * twice that, so 5 seconds gives 5000 and 10000.
     */
    int fastestInterval;
    int interval;
    /**
     * Passed to updateGauges; {0, 0} when the first SIM is selected and {1, 1} otherwise, rebuilt
     * in bindViews and onStart.
     */
    int[] simIndexes;
    private ConnectivityManager connectivityManager;
    protected ToggleButton teldaRixToggle;
    private LocationManager locationManager;
    private SensorManager sensorManager;
    private LinearLayout topLayout;
    protected ToggleButton updatesToggle;
    private LinearLayout bottomLayout;
    protected ToggleButton centerLockToggle;
    private RelativeLayout latLngLayout;
    protected Button clearButton;
    /**
     * Manages the TeldaRix overlay; it is created before any map exists and bound to the map in
     * configureMap through setMapController.
     */
    TeldaRixMapManager overlayManager;
    protected Button clearMarkersButton;
    protected Button saveLogButton;
    /**
     * Holds describe() of the newest measurement; drawLinkedCell draws only for a cell whose
     * getCellId() equals it.
     */
    String selectedCellId;
    protected Button uploadButton;
    /**
     * Marker of the newest measurement and start of the link line; null without a map or after a
     * reset.
     */
    private Marker lastMarker;
    protected Button myLocationButton;
    /**
     * The only link line on the map; each new link removes the previous one first.
     */
    private Polyline trailPolyline;
    protected Button zoomInButton;
    /**
     * Result of createMeasurement for the latest location; null when no measurement was made.
     */
    CellMeasurement currentMeasurement;
    /**
     * Location handed to overlayManager: getLastLocation in configureMap, then previousLocation
     * after each location.
     */
    Location overlayLocation;
    protected Button zoomOutButton;
    private MapView mapView;
    protected TextView latLngLabel;
    private GoogleMap googleMap;
    protected TextView speedLabel;
    private GoogleApiClient apiClient;
    protected TextView btsFoundLabel;
    /**
     * The record being looked up or last looked up; MlsLookupTask.onPreExecute creates it, and a
     * new lookup starts only when it is null or not sameCell as pendingCell. It is cleared when a
     * stored cell matches, when offline, and in resetLocation.
     */
    CellRecord mlsCell;
    protected TextView measCountLabel;
    /**
     * Record built from the serving cell when no stored cell matches; null when the technology has
     * just changed.
     */
    CellRecord pendingCell;
    private FusedLocationProviderClient fusedClient;
    protected TextView uploadLabel;
    private SettingsClient settingsClient;
    protected TextView mlsUploadLabel;
    private LocationRequest locationRequest;
    TextView simLabel;
    private LocationSettingsRequest settingsRequest;
    TextView centerMessage;
    private LocationCallback locationCallback;
    protected LinearLayout gaugesLayout;
    /**
     * Labels for signalMonitor.logFormat 0 to 7, used in export messages; index 6 is the KML
     * format, in line with buildLogFileName and mimeTypeFor.
     */
    public String[] logFormatNames = {"Legacy", "CMWF", "CLF", "OpenCellID", "MLS", "SUB1", "KML", "SUB2"};
    boolean stateSaved = false;
    /**
     * Number of SIMs and the one shown (1 or 2), refreshed in bindViews and onStart from
     * SignalMonitor.
     */
    int simCount = 1;
    int selectedSim = 1;
    /**
     * signalMonitor holds the settings and stored data shared beyond this fragment; widgetStore
     * reads, writes and deletes the saved-state file.
     */
    SignalMonitor signalMonitor = SignalMonitor.getInstance();
    CellInfoManager widgetStore = CellInfoManager.getInstance();
    /**
     * When true, state goes into the Bundle as JSON (if saveStateInBundle is also set), link
     * distances are computed, and a cell whose displayName equals networkTypeName(-1) still counts
     * as valid.
     */
    public boolean extendedMode = false;
    NetworkTypeInfo signalInfo = new NetworkTypeInfo();
    /**
     * Chooses the GoogleApiClient path when true; it is private and stays false here, so
     * onCreateView sets up the FusedLocationProviderClient path.
     */
    private boolean useFusedApi = false;
    private boolean permissionDenied = false;
    /**
     * Set on the first location-settings failure; later failures then request updates directly
     * instead of prompting again.
     */
    private boolean locationError = false;
    /**
     * When true, onDestroyView writes no saved-state file; onPause sets it back to false.
     */
    boolean skipStateSave = false;
    /**
     * Set in initMapView after getMapAsync and cleared in onPause; onResume asks for a new map
     * while it is false.
     */
    boolean mapReady = false;
    /**
     * currentLatLng is the newest marker point and previousLatLng the one before it;
     * lastKnownLatLng keeps the last current point across resetLocation so the center-lock toggle
     * can still pan.
     */
    LatLng currentLatLng = null, previousLatLng = null, lastKnownLatLng = null;
    int sampleCount = 0;
    int sampleIndex = 0;
    long lastSampleTime = 0;
    long lastUpdateTime = 0;
    /**
     * Saved under kL or in SignalMonitor.storedTime, and zeroed whenever the map or markers are
     * cleared.
     */
    long storedTime = 0;
    /**
     * Last map type and background index applied by applyMapType, starting at 1 and 0;
     * applyMapType compares the current settings with them to skip repeated work.
     */
    int lastSourceMode = 1;
    int lastSourceCount = 0;
    /**
     * Technology and cell id of the previous location's serving cell; a difference lets a location
     * make a measurement even inside the minimum distance. -1 means none yet, and the id is saved
     * under oci.
     */
    String previousTechnology = "";
    long previousCellId = -1;
    protected boolean locationRequested = false;
    /**
     * Zoom kept across pauses and saved under g; the zoom buttons keep it a whole number.
     */
    float zoomLevel = 15.0f;
    /**
     * Length of the camera pan animation in milliseconds.
     */
    int cameraDuration = 400;
    /**
     * 1 selects the regular marker icons and 2 the light ones; applyTheme sets 2 for map types 2
     * and 4 (satellite and hybrid in GoogleMap).
     */
    int iconStyle = 1;
    boolean overlayAdded = false;
    boolean centerLocked = true;
    int textSizeSp = 13;
    /**
     * ARGB colour of the link line, at first half-transparent black; drawMeasurementLine replaces
     * it with the measurement's colour.
     */
    int circleColor = 0x7f000000;
    int linkWidthDp = 2;
    private CameraPosition lastCameraPosition = null;
    /**
     * Caps: 200 measurements and markers, 40 cell records; trimMeasurements, restoreMeasurements,
     * storeMeasurements and the lookup apply them.
     */
    int maxMeasurements = 8 * 25;
    int maxCellHistory = 8 * 5;
    int mapTypeStyle = 1;
    /**
     * Blue bold spans that the info-window adapter reuses for text before a "|" separator.
     */
    private final ForegroundColorSpan blueSpan = new ForegroundColorSpan(
            Color.BLUE);
    private final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
    /**
     * Low-pass estimate of gravity for onSensorChanged, starting mostly on the z axis; saved and
     * restored under gr.
     */
    float gravityFilter[] = {0f, 0f, 9.78f};
    /**
     * Acceleration with gravityFilter taken out, recomputed on every sensor event.
     */
    float linearAccel[] = new float[3];
    /**
     * Indexed by motionLevel 0 to 3 for the count label.
     */
    String[] qualityNames = {"none",
            "low", "med", "high"};
    /**
     * Measurements in time order, oldest first; markerPairs holds the options and drawn objects
     * for the same index, so adds, trims and clears touch both lists.
     */
    ArrayList<CellMeasurement> measurements = new ArrayList<>();
    ArrayList<MapOverlayOptions> markerPairs = new ArrayList<>();
    boolean hasPolyline = false;
    /**
     * Cell records with positions, oldest first; the lookup keeps the list at maxCellHistory.
     */
    ArrayList<CellRecord> cells = new ArrayList<>();
    /**
     * True while a MlsLookupTask runs, so updateServingCellLabel starts no second one.
     */
    boolean mlsInProgress = false;
    boolean overlayAttached = false;
    PermissionChecker permissionHelper = PermissionChecker.getInstance();
    /**
     * Bundle kept from onDestroyView to the next onCreateView, or read from the state file; it is
     * restored once and then cleared.
     */
    private Bundle savedState = null;
    /**
     * True during the layer button's fade so that taps in between are ignored.
     */
    boolean layerToggling = false;
    private boolean toastsEnabled = true;
    /**
     * Copy of signalMonitor.fastMarkerDrawing taken on each redraw.
     */
    boolean drawImmediately = false;
    /**
     * true shows the measurement markers, lines and map controls; false hides them and shows
     * mapUtility's overlays. Saved under tower_map.
     */
    boolean showMarkers = true;
    /**
     * Set when an export picker opens so that the next "updates off" toast from showUpdateStatus
     * is skipped once.
     */
    boolean savingFile = false;

    /**
     * Redraws stored state onto a fresh map. Markers are drawn at once when fast drawing is on or
     * when there are at most 20; otherwise a MarkerBuildTask draws them in batches. limit is the
     * shorter of the two parallel lists, so 150 measurements with 150 empty pairs give limit 150
     * and the background task.
     */
    private void refreshMapState(boolean drawMarkers, boolean drawCells, boolean resetLink) {

        // Without a map nothing is drawn and installerPackage keeps its old value.
        if (googleMap == null)
            return;

        if (drawMarkers) {

            drawImmediately = signalMonitor.fastMarkerDrawing;

            int limit = Math.min(measurements.size(), markerPairs.size());

            if (drawImmediately) {

                drawMeasurements(measurements, limit, true);

            } else if (limit <= 20) {

                drawMeasurements(measurements, limit, true);

            } else {

                // Only one batch task runs at a time; an older unfinished one is cancelled so two
                // never fill markerPairs together.
                if (cellLoadTask != null && cellLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
                    cellLoadTask.cancel(true);
                }
                cellLoadTask = new MarkerBuildTask(measurements, limit);
                cellLoadTask.execute("");
            }
        }

        // installerPackage becomes empty when the fragment has no activity.
        if ((Arxikh) getActivity() == null) {

            installerPackage = "";
        } else
            installerPackage = getActivity().getApplicationContext()
                    .getPackageManager()
                    .getInstallerPackageName(getActivity().getPackageName());


        // Adds a tower marker for every stored cell that has a location.
        if (drawCells) {
            redrawCells();
        }

        // resetLink drops the link state; the link line itself is removed only when measurements
        // exist.
        if (resetLink) {

            lastMarker = null;
            hasPolyline = false;

            if (measurements.size() > 0) {

                if (trailPolyline != null) {
                    trailPolyline.remove();
                    trailPolyline = null;
                }
            }
        }
    }

    /**
     * The lat/lng label is refreshed every time; the camera moves only once lastLocation is known.
     */
    private void updateCamera(boolean setZoom, boolean animate, LatLng latLng, boolean centerLock) {

        updateLatLngLabel();

        if (lastLocation != null) {
            moveCamera(setZoom, animate, latLng, centerLock);
        }
    }

    /**
     * Shows the first cell of the list in the header: grey text when it is not registered,
     * otherwise a type label followed by its dBm value coloured by its level. "5G(NSA)" or "LTE+"
     * replace the cell's displayName when SignalMonitor reports that state for firstSim, passed as
     * the 0-based index firstSim - 1.
     */
    private void showServingCell(List<CellSignalInfo> cell) {

        if ((Arxikh) getActivity() == null)
            return;

        // An empty list leaves the previous header text in place.
        if (cell.size() == 0)
            return;

        CellSignalInfo currentCell = cell.get(0);
        String fullType;

        if (!currentCell.registered) {

            servingCellTypeView.setText(CellInfoUtils.colorSpan(getString(R.string.no_connection),
                    Color.LTGRAY));

            return;
        }

        if (signalMonitor.isSimConnected(getActivity(), signalMonitor.firstSim - 1))
            fullType = "5G(NSA)";
        else if (signalMonitor.isSimDataOnly(getActivity(), signalMonitor.firstSim - 1))
            fullType = "LTE+";
        else
            fullType = currentCell.displayName;

        servingCellTypeView.setText(TextUtils.concat(fullType, "   ",
                CellInfoUtils.colorSpanByLevel(String.valueOf(currentCell.signalDbm), currentCell.level)));
    }

    /**
     * Preferences first, then measurement data; both do nothing for a null Bundle.
     */
    void restoreState(Bundle restore) {
        restorePreferences(restore);
        restoreMeasurements(restore);
    }

    /**
     * Reads the keys a, d, g and gr written by putStateFields. A missing key keeps the current
     * field value, and a thrown error is logged and stops the remaining reads.
     */
    private void restorePreferences(Bundle restore) {

        if (restore != null) {

            try {

                if (restore.keySet().contains("a"))
                    locationRequested = restore.getBoolean("a");

                if (restore.keySet().contains("d"))
                    centerLocked = restore.getBoolean("d");

                if (restore.keySet().contains("g"))
                    zoomLevel = restore.getFloat("g");

                if (restore.keySet().contains("gr"))
                    gravityFilter = restore.getFloatArray("gr");

            } catch (Exception e) {

                AnalyticsTracker.getInstance(
                        Global1.instance).logException(e, null);
            }
        }
    }

    /**
     * With extendedMode and saveStateInBundle, data comes from the Bundle as putMeasurementLists
     * wrote it; otherwise it comes from SignalMonitor's stored lists and the Bundle's data keys
     * are ignored.
     */
    void restoreMeasurements(Bundle restore) {

        if (restore != null) {

            if (extendedMode && this.signalMonitor.saveStateInBundle) {

                boolean restoredSessionData = false;

                try {

                    // The camera is rebuilt only when all three keys exist; configureMap applies
                    // it once the map is ready and then drops it.
                    if (restore.keySet().contains("cp1")
                            && restore.keySet().contains("cp2")
                            && restore.keySet().contains("cp3")) {
                            restoredSessionData = true;

                    }

                } catch (RuntimeException e) {

                    AnalyticsTracker.getInstance(
                            Global1.instance).logException(e, null);
                }

                if (restoredSessionData) {

                    this.lastCameraPosition = CameraPosition.fromLatLngZoom(
                            new LatLng(restore.getDouble("cp1"), restore
                                    .getDouble("cp2")), (restore.getFloat("cp3")));
                }

                if (restore.keySet().contains("kL")) {

                    storedTime = restore.getLong("kL");
                }

                if (restore.keySet().contains("oci")) {

                    previousCellId = restore.getLong("oci");
                }

                if (restore.keySet().contains("jB")) {
                    String dataString = restore.getString("jB");

                    try {

                        JSONObject data = new JSONObject(dataString);

                        JSONArray restoredMeasurements = data
                                .getJSONArray("Measurements");

                        // Measurements are replaced, not merged, once the JSON has parsed as far
                        // as the array.
                        clearMeasurements();

                        // Keeps only the newest maxMeasurements entries: 250 saved with a cap of
                        // 200 give start 50 and 200 restored.
                        int start = 0;

                        if (restoredMeasurements.length()
                                > maxMeasurements) {
                            start = restoredMeasurements.length()
                                    - maxMeasurements;

                        }

                        for (int i = start; i < restoredMeasurements.length(); i++) {

                            CellMeasurement cellMeasurement = new CellMeasurement(
                                    false);

                            cellMeasurement.loadFromJson(
                                    restoredMeasurements
                                            .getJSONObject(i), 0);

                            measurements.add(cellMeasurement);
                        }

                        // markerPairs gets one empty entry per measurement so drawMeasurements can
                        // set by index.
                        resizeMeasurementBuffer(measurements.size());

                    } catch (Exception e) {

                        AnalyticsTracker.getInstance(
                                Global1.instance).logException(e, null);
                    }
                }

                if (restore.keySet().contains("jA")) {
                    String dataString = restore.getString("jA");

                    JSONObject js;

                    try {

                        js = new JSONObject(dataString);

                        JSONArray jCells = js
                                .getJSONArray("CellLocations");

                        // Cells are replaced; a failure partway keeps the records read so far.
                        cells.clear();

                        for (int i = 0; i < jCells.length(); i++) {

                            CellRecord cellRec = new CellRecord(false);
                            cellRec.fromJson(jCells.getJSONObject(i), 0);
                            cells.add(cellRec);
                        }

                    } catch (Exception e) {

                        AnalyticsTracker.getInstance(
                                Global1.instance).logException(e, null);
                    }
                }

            } else
                restoreStoredMeasurements();
        }
    }

    /**
     * Called only when motion gating is on: from onResume with motionLevel above 0, or from a
     * location that turns gating on.
     */
    private void registerSensors() {

        if (sensorManager != null) {
            sensorManager.registerListener(
                    this,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Signal-strength callbacks start only with location permission.
     */
    private void listenPhoneState() {

        if (permissionHelper.hasLocationPermission(getActivity())) {
            TelephonyManager Tel = (TelephonyManager) getActivity()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            Tel.listen(signalListener,
                    PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
    }

    /**
     * Maps the motion level to a threshold on squared acceleration: level 1 needs 6.0, level 2
     * needs 1.0 and level 3 only 0.08, so higher levels react to smaller movement; any other level
     * gives 0.
     */
    private void updateSpeedThreshold() {

        if (motionLevel == 1)
            motionThreshold = 6.0f;
        else if (motionLevel == 2)
            motionThreshold = 1.0f;
        else if (motionLevel == 3)
            motionThreshold = 0.08f;
        else
            motionThreshold = 0.0f;
    }

    /**
     * Removes a pair and erases its drawn marker and line from the map; the matching measurement
     * is removed separately by removeOldestMeasurement.
     */
    private void removeMeasurementAt(int index) {
        MapOverlayOptions pair = markerPairs.remove(index);

        Marker marker = pair.getMarkerData();
        if (marker != null)
            marker.remove();

        Polyline polyline = pair.getOverlayData();
        if (polyline != null) {
            polyline.remove();
        }
    }

    /**
     * Nothing happens while apiClient.isConnected() is true. The failure toast needs the toast flag, with
     * both checks still false after apiClient.connect().
     */
    private void ensureApiConnected(boolean toast) {
        if (apiClient != null) {
            if (!apiClient.isConnected()) {
                // connect() works asynchronously, so the check right after it only catches a
                // client that neither connected nor began connecting.
                apiClient.connect();
                if (toast && !apiClient.isConnected()
                        && !apiClient.isConnecting()) {
                    showToast(
                            R.string.maptab_googleapiclientfailedconn,
                            Toast.LENGTH_SHORT);
                }
            }
        } else if (toast) {
            showToast(R.string.maptab_googleapiclientnull,
                    Toast.LENGTH_SHORT);
        }
    }

    /**
     * Disconnects the client once updates are turned off on the GoogleApiClient path; without a
     * client it only shows a toast.
     */
    private void connectApi() {
        if (apiClient != null)
            apiClient.disconnect();
        else {
            showToast(R.string.maptab_googleapiclientnull,
                    Toast.LENGTH_SHORT);
        }
    }

    /**
     * Replaces the link line with one from marker to cell. Nothing happens without a map or
     * marker, or when the cell id differs from selectedCellId. hasPolyline becomes true even when
     * showMarkers keeps the line from being drawn.
     */
    private void drawLinkedCell(CellRecord cell, Marker marker) {

        if (googleMap == null) {

            return;
        }

        if (marker == null) {

            return;
        }

        if (!cell.getCellId().equals(selectedCellId))
            return;

        if (trailPolyline != null) {
            trailPolyline.remove();
        }

        if (showMarkers) {
            trailPolyline = googleMap.addPolyline(
                    new PolylineOptions()
                            .add(marker.getPosition(), cell.location)
                            .width(linkLineWidth).color(circleColor));
        }

        hasPolyline = true;

        if (extendedMode) {
            lastDistance = CellInfoUtils.distanceBetween(marker.getPosition(),
                    cell.location);
        }
    }

    /**
     * Updates are delivered on the calling thread's looper; the callers here are main-thread
     * callbacks.
     */
    private void requestLocationUpdates() {
        if (PermissionChecker.getInstance().hasLocationPermission(getContext()))
            fusedClient.requestLocationUpdates(locationRequest, locationCallback,
                    Looper.myLooper());
    }

    /**
     * Recolours and redraws the link from a point to the newest stored cell that matches the
     * measurement. Cells are searched from the end so the most recent record wins; with no match
     * the old line is removed and hasPolyline is false, while an empty cell list leaves
     * hasPolyline unchanged.
     */
    private void drawMeasurementLine(CellMeasurement measurement, LatLng currentLatLng) {

        if (googleMap == null) {

            return;
        }

        if (measurement == null) {
            return;
        }

        circleColor = measurement.pickColor(getContext(), iconStyle);

        if (trailPolyline != null) {
            trailPolyline.remove();
        }

        if (cells.size() > 0) {

            hasPolyline = false;
            for (int i = cells.size() - 1; i >= 0; i--) {

                if (cells.get(i).matches(measurement)) {
                    if (showMarkers) {
                        trailPolyline = googleMap
                                .addPolyline(new PolylineOptions()
                                        .add(currentLatLng, cells.get(i).location)
                                        .width(
                                                linkLineWidth)
                                        .color(circleColor));
                    }
                    hasPolyline = true;

                    if (extendedMode)
                        lastDistance = CellInfoUtils.distanceBetween(currentLatLng,
                                cells.get(i).location);

                    break;
                }
            }
        }
    }

    private void resetCounters() {
        sampleCount = 0;
        sampleIndex = 0;

        lastSampleTime = 0;
        lastUpdateTime = 0;
    }

    /**
     * Tower marker at the cell location, 70% opaque, titled with the cell id and with coordinates
     * formatted for unitSystem; skipped without a map or while markers are hidden.
     */
    private void drawCellMarker(CellRecord cellRecord) {

        GoogleMap map = googleMap;
        if (map != null && showMarkers) {
            map.addMarker(new MarkerOptions().position(cellRecord.location)
                    .alpha(0.7f).title(cellRecord.getCellId())
                    .snippet(cellRecord.formatCoordinates(unitSystem, false))
                    .icon(cellRecord.getSignalIcon(iconStyle)));

        }
    }

    /**
     * Appends a drawn marker and its pair, then trims both lists to the cap. The line back to
     * previousLatLng is drawn only when the measurement hasLocation. Without a map nothing is
     * drawn or paired, but the lists are still trimmed.
     */
    private Marker addMeasurementMarker(CellMeasurement measurement, LatLng latLng, LatLng previousLatLng) {

        if (googleMap != null) {
            Marker marker = addMapOverlays(measurement, -1, latLng,
                    !measurement.hasLocation ? null : previousLatLng, true, true);

            // selectedCellId records this measurement's cell for drawLinkedCell.
            selectedCellId = measurement.describe();

            trimMeasurements();
            return marker;
        } else {
            trimMeasurements();
            return null;
        }
    }

    /**
     * A drawable measurement gets its marker at currentLatLng and a link to its cell. Otherwise,
     * or with no current point, a link from the measurement's own coordinates is drawn only when
     * no link line exists yet.
     */
    private void placeMeasurement(CellMeasurement cellMeasurement, boolean drawable) {

        if (cellMeasurement == null) {
            return;
        }

        if (currentLatLng != null) {
            if (drawable) {
                lastMarker = addMeasurementMarker(cellMeasurement, currentLatLng, previousLatLng);

                drawMeasurementLine(cellMeasurement, currentLatLng);

            } else {

                if (trailPolyline == null) {
                    drawMeasurementLine(cellMeasurement, new LatLng(cellMeasurement.latitude, cellMeasurement.longitude));
                }
            }
        } else {

            if (trailPolyline == null) {
                drawMeasurementLine(cellMeasurement, new LatLng(cellMeasurement.latitude, cellMeasurement.longitude));
            }
        }
    }

    /**
     * setZoom jumps to zoomLevel at once; the camera pans over cameraDuration milliseconds only
     * when animate, a target and moveToLatLng are all given, so with center lock off the view
     * stays where the user left it.
     */
    private void moveCamera(boolean setZoom, boolean animate, LatLng latLng, boolean moveToLatLng) {
        if (googleMap == null)
            return;

        if (setZoom) {
            googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
        }

        if (animate) {

            if (latLng != null && moveToLatLng)
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng),
                        cameraDuration, null);
        }
    }

    /**
     * Builds a marker and an optional line to the previous point and stores them in markerPairs.
     * With overlayable they are drawn (when showMarkers) and stored with the drawn objects;
     * without it only the options are stored, for MarkerBuildTask to draw later. adding appends;
     * otherwise the pair replaces index rankLimit, which must already exist when overlayable.
     */
    private Marker addMapOverlays(CellMeasurement measurement, int rankLimit, LatLng currentLatLng, LatLng previousLatLng,
                                  boolean adding, boolean overlayable) {

        MarkerOptions baseOptions = new MarkerOptions()
                .position(currentLatLng).alpha(0.7f)
                .title(measurement.toDisplayString(true)).snippet(measurement.formatMeasurement())
                .icon(pickNetworkIcon(measurement.radioType, measurement.radioIndex, iconStyle, measurement.is5gNsa));
        PolylineOptions detailOptions;
        if (previousLatLng == null)
            detailOptions = null;
        else {
            // Clearing the top bit halves the alpha: a level colour 0xFF00C000 becomes 0x7F00C000,
            // a half-transparent line.
            detailOptions = new PolylineOptions().add(currentLatLng, previousLatLng)
                    .width(measurementLineWidth)
                    .color(CellInfoUtils.getLevelColor(measurement.sigl) & 0x7fffffff);
        }

        int listSize = markerPairs.size();

        Marker marker = null;
        Polyline polyline = null;

        if (overlayable) {

            if (baseOptions != null && showMarkers)
                marker = googleMap.addMarker(baseOptions);

            if (detailOptions != null && showMarkers)
                polyline = googleMap.addPolyline(detailOptions);

            if (adding)
                markerPairs.add(new MapOverlayOptions(baseOptions, marker, detailOptions, polyline));
            else
                markerPairs.set(rankLimit, new MapOverlayOptions(baseOptions, marker, detailOptions, polyline));

        } else {

            // Options-only updates beyond the end of the list are dropped rather than appended.
            if (adding)
                markerPairs.add(new MapOverlayOptions(baseOptions, detailOptions));
            else if (rankLimit < listSize)
                markerPairs.set(rankLimit, new MapOverlayOptions(baseOptions, detailOptions));
        }

        // null when nothing was drawn, either because overlayable was false or markers are hidden.
        return marker;
    }

    /**
     * Pads the map so its controls and center clear the header and gauges drawn over it. Portrait
     * styles 1 and 2 pad the top by the distance from the map's top to the bottom of latLngLayout,
     * minus a margin from scaleByDensity(20): map top 200 px, layout bottom 500 px and a 60 px
     * margin give 240 px. Landscape style 1 pads the right by the gauges' width; style 3 gets no
     * padding.
     */
    void updateMapPadding() {

        Rect targetRect = new Rect();
        int margin = (int) CellInfoUtils.scaleByDensity(getResources(), 20.0f);

        int orientation = getOrientation();

        if (signalMonitor.gaugeStyle == 1) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                Rect buttonRect = new Rect();
                mapView.getGlobalVisibleRect(targetRect);
                latLngLayout.getGlobalVisibleRect(buttonRect);

                googleMap.setPadding(0,
                        buttonRect.bottom - targetRect.top - margin,
                        0, 0);
            } else {
                gaugesLayout.getGlobalVisibleRect(targetRect);
                googleMap.setPadding(0,
                        0,
                        targetRect.width(), 0);
            }
        }

        if (signalMonitor.gaugeStyle == 2 && orientation == Configuration.ORIENTATION_PORTRAIT) {
            Rect buttonRect = new Rect();
            mapView.getGlobalVisibleRect(targetRect);
            latLngLayout.getGlobalVisibleRect(buttonRect);

            googleMap.setPadding(0,
                    buttonRect.bottom - targetRect.top - margin,
                    0, 0);
        }
    }

    /**
     * Must run after createLocationRequest, since it wraps the current locationRequest for the
     * settings check.
     */
    private void buildLocationSettings() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();

        builder.addLocationRequest(locationRequest);

        settingsRequest = builder.build();
    }

    /**
     * Asks for a map only when none is held; onMapReady then configures it.
     */
    private void setupMap() {
        if (googleMap == null) {
            if (this.mapView != null)
                mapView.getMapAsync(this);
        }
    }

    /**
     * Formats speed in km/h (×3.6) or mph (×2.236936). With motion gating on and no motion seen,
     * it reports no motion and zeroes speedMps. A zero reported speed is replaced by distance over
     * time between two locations more than 2 m apart and both accurate within 8 m, marked with a
     * bullet: 10 m in 2 s gives 5 m/s, shown as 18.0 km/h.
     */
    String formatSpeed(Location location, Location pFix, double speed,
                       int style) {
        if (this.motionLevel > 0 && !this.motionDetected) {
            speedMps = 0.0;
            return getString(R.string.nomotion);
        }

        String unitName;
        float speedUnitFactor;

        if (unitSystem == 0) {

            unitName = getString(R.string.kph);
            speedUnitFactor = 3.6f;
        } else {

            unitName = getString(R.string.mph);
            speedUnitFactor = 2.236936f;
        }

        String dataSpeed = String.format(Locale.US, "%.1f %s", speed
                * speedUnitFactor, unitName);

        if (speed == 0 && pFix != null) {

            float distance = location.distanceTo(pFix);
            // Moves of 2 m or less keep the plain zero value; larger moves with poorer accuracy
            // keep zero but gain the bullet.
            if (distance > 2) {
                if (location.getAccuracy() < 8
                        && pFix.getAccuracy() < 8) {

                    double deltaTime = (location.getTime() - pFix
                            .getTime()) * 0.001;

                    // A zero or negative time gap leaves the speed at 0 while the bullet is still
                    // added.
                    if (deltaTime > 0) {
                        speed = distance
                                / deltaTime;
                        speedMps = speed;
                    }

                    dataSpeed = String.format(Locale.US, "%.1f %s \u2022", (speed
                            * speedUnitFactor), unitName);

                } else {
                    dataSpeed += " \u2022";
                }
            }
        }
        return dataSpeed;
    }

    /**
     * MapView needs onCreate with the saved state before use; a failing MapsInitializer is only
     * logged, and mapReady is set as soon as the map has been requested.
     */
    private void initMapView(View rootView, Bundle savedInstanceState) {
        mapView = rootView.findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);

        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();

            AnalyticsTracker.getInstance(
                    Global1.instance).logException(e, null);
        }

        mapView.getMapAsync(this);

        mapReady = true;
    }

    /**
     * isExiting decides whether back or a touch outside can cancel the dialog.
     */
    private void showConfirmDialog(int confirmMessageRes, int okButtonText, boolean isExiting,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnClickListener listener2) {
        new AlertDialog.Builder(getActivity()).setCancelable(isExiting)
                .setMessage(this.getString(confirmMessageRes))
                .setPositiveButton(this.getString(okButtonText),
                        listener)
                .setNegativeButton(getString(R.string.cancel_button),
                        listener2).create()
                .show();
    }

    /**
     * Warns on resume: both location providers off with no network, providers off only (centred
     * toast), or network off only.
     */
    private void checkLocationProviders() {
        if (locationManager == null) {
            return;
        }

        boolean gpsStatus;

        gpsStatus = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        boolean b1 = CellInfoUtils.isNetworkConnected(connectivityManager);

        if (!gpsStatus) {
            if (!b1) {

                showToast(R.string.gps_internet_off, Toast.LENGTH_SHORT);
            } else {

                showToastCentered(R.string.gps_off, Toast.LENGTH_SHORT, 1);
            }
        } else if (!b1) {

            showToast(R.string.internet_off, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Checks device settings against settingsRequest before asking for updates. Success starts
     * updates; the first failure with status 6 opens the system resolution dialog under request
     * code 3424, answered in onActivityResult, and status 8502 shows a long message. After one
     * failure, later failures go straight to requestLocationUpdates.
     */
    private void requestLocationSettings() {

        if (!PermissionChecker.getInstance().hasLocationPermission(getContext()))
            return;

        settingsClient.checkLocationSettings(settingsRequest).addOnSuccessListener(getActivity(),
                new OnSuccessListener<LocationSettingsResponse>() {

                    @Override
                    public void onSuccess(
                            LocationSettingsResponse locationSettingsResponse) {

                        requestLocationUpdates();
                    }
                }).addOnFailureListener(getActivity(), new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {

                if (locationError) {

                    requestLocationUpdates();
                    return;
                }

                locationError = true;

                int statusCode = ((ApiException) e).getStatusCode();

                switch (statusCode) {
                    // resolution required
                    case 6:

                        try {

                            ResolvableApiException rae = (ResolvableApiException) e;
                            rae.startResolutionForResult(getActivity(), 3424);
                        } catch (IntentSender.SendIntentException sie) {

                            AnalyticsTracker.getInstance(
                                    Global1.instance)
                                    .logException(e, null);
                        }

                        break;

                    // settings change unavailable
                    case 8502:

                        String errorMessage = getString(R.string.location_settings_inadequate);

                        showMessage(errorMessage, Toast.LENGTH_LONG);

                        break;
                }
            }
        });
    }

    /**
     * Builds a high-accuracy request (priority 100); 5 seconds in SignalMonitor gives 5000 ms
     * fastest and 10000 ms normal intervals.
     */
    private void createLocationRequest() {

        fastestInterval = this.signalMonitor.updateIntervalSeconds * 1000;
        interval = fastestInterval * 2;

        locationRequest = new LocationRequest();
        locationRequest.setInterval(interval);
        locationRequest.setFastestInterval(fastestInterval);
        locationRequest.setPriority(100);
    }

    /**
     * Removal finishes asynchronously; locationRequested and the location fields are reset only in
     * the completion callback.
     */
    private void stopLocationUpdates() {

        fusedClient.removeLocationUpdates(locationCallback)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {

                        locationRequested = false;
                        resetLocation();
                    }
                });
    }

    /**
     * Picks the marker icon by technology; size carries iconStyle, with 1 for the regular set and
     * any other value for the light set. A 5G NSA measurement uses the 5G icon, CDMA picks 2G or
     * 3G through AppConstants.isCdmaNetworkType(mode), and unknown types get the plain pin.
     */
    private BitmapDescriptor pickNetworkIcon(String type, int mode, int size, boolean nsa) {
        BitmapDescriptor pickedIndicator = null;

        if (nsa) {
            type = "5G(SA)";
        }

        if (size == 1) {
            switch (type) {
                case "CDMA":
                    if (AppConstants.isCdmaNetworkType(mode)) {
                        pickedIndicator = BitmapDescriptorFactory
                                .fromResource(R.mipmap.ic_place_blue_2g_24dp);
                    } else {
                        pickedIndicator = BitmapDescriptorFactory
                                .fromResource(R.mipmap.ic_place_blue_3g_24dp);
                    }
                    break;
                case "LTECDMA":
                case "LTE":
                    pickedIndicator = BitmapDescriptorFactory
                            .fromResource(R.mipmap.ic_place_blue_4g_24dp);
                    break;
                case "5G(SA)":
                    pickedIndicator = BitmapDescriptorFactory
                            .fromResource(R.mipmap.ic_place_blue_5g_24dp);
                    break;
                case "UMTS":
                    pickedIndicator = BitmapDescriptorFactory
                            .fromResource(R.mipmap.ic_place_blue_3g_24dp);
                    break;
                case "GSM":
                    pickedIndicator = BitmapDescriptorFactory
                            .fromResource(R.mipmap.ic_place_blue_2g_24dp);
                    break;
                default:
                    pickedIndicator = BitmapDescriptorFactory.fromResource(
                            R.mipmap.ic_place_blue_24dp);
                    break;
            }
        } else {
            switch (type) {
                case "CDMA":
                    if (AppConstants.isCdmaNetworkType(mode)) {
                        pickedIndicator = BitmapDescriptorFactory
                                .fromResource(R.mipmap.ic_place_blue_2g_light_24dp);
                    } else {
                        pickedIndicator = BitmapDescriptorFactory
                                .fromResource(R.mipmap.ic_place_blue_3g_light_24dp);
                    }
                    break;
                case "LTECDMA":
                case "LTE":
                    pickedIndicator = BitmapDescriptorFactory
                            .fromResource(R.mipmap.ic_place_blue_4g_light_24dp);
                    break;
                case "5G(SA)":
                    pickedIndicator = BitmapDescriptorFactory
                            .fromResource(R.mipmap.ic_place_blue_5g_light_24dp);
                    break;
                case "UMTS":
                    pickedIndicator = BitmapDescriptorFactory
                            .fromResource(R.mipmap.ic_place_blue_3g_light_24dp);
                    break;
                case "GSM":
                    pickedIndicator = BitmapDescriptorFactory
                            .fromResource(R.mipmap.ic_place_blue_2g_light_24dp);
                    break;
                default:
                    pickedIndicator = BitmapDescriptorFactory.fromResource(
                            R.mipmap.ic_place_blue_light_24dp);
                    break;
            }
        }
        return pickedIndicator;
    }

    /**
     * Recreates the pair list if it was ever set to null, so later adds and clears have a list.
     */
    private void ensureMeasurementList() {

        if (markerPairs == null)
            markerPairs = new ArrayList<>();

    }

    /**
     * Toasts the updates state after a toggle or a stop, only with location permission. Turning on
     * warns, centred, when both providers are off; turning off stays silent once when an export
     * picker just opened. savingFile is then cleared, except when the on path returns for a
     * missing LocationManager.
     */
    private void showUpdateStatus(boolean showToastMessage) {
        if (!PermissionChecker.getInstance().hasLocationPermission(getContext()))
            return;


        if (showToastMessage) {

            if (locationManager == null) {
                return;
            }

            boolean locationEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (locationEnabled)

                showToast(R.string.updates_on, Toast.LENGTH_SHORT);
            else
                showToastCentered(R.string.updates_gps, Toast.LENGTH_SHORT, 1);

        } else {

            if (!savingFile) {
                showToast(R.string.updates_off, Toast.LENGTH_SHORT);

            }

        }

        savingFile = false;
    }

    /**
     * Recreates the measurement list if it was ever set to null.
     */
    private void ensureCellList() {

        if (measurements == null)
            measurements = new ArrayList<>();

    }

    /**
     * Builds a file name from the format label, the date, prefix, then _a accuracy, _d distance,
     * _n midPart and the extension for kind. Accuracy 50, distance 10 and midPart "120" give the
     * tail "_a50_d10_n120" plus the extension, and accuracy 100000 gives "_ainf". Kinds 5 and 7
     * have no label, and unknown kinds fall back to the legacy text name.
     */
    private String buildLogFileName(int kind, String midPart, String prefix, long millis) {
        String base = null;

        String todayingDate = CellInfoUtils.formatDate(millis, getString(R.string.dateformat1));

        String logFile = "";

        switch (kind) {
            case 0:
                logFile = getString(R.string.logfile_legacy);
                base = getString(R.string.text_ext);

                break;
            case 1:
                logFile = getString(R.string.logfile_cmwf);
                base = getString(R.string.csv_ext);
                break;
            case 2:
                logFile = getString(R.string.logfile_clf);
                base = getString(R.string.csv_ext);
                break;
            case 3:
                logFile = getString(R.string.logfile_opencellid);
                base = getString(R.string.csv_ext);
                break;
            case 4:
                logFile = getString(R.string.logfile_mlsgeo);
                base = getString(R.string.text_ext);
                break;
            case 5:

                base = getString(R.string.csv_ext);
                break;
            case 6:
                logFile = getString(R.string.logfile_kml);
                base = getString(R.string.kml_ext);
                break;
            case 7:

                base = getString(R.string.csv_ext);
                break;
            default:
                logFile = getString(R.string.logfile_legacy);
                base = getString(R.string.text_ext);
                break;

        }

        if (accuracyThreshold != 100000)

            return logFile + todayingDate + prefix + "_a"
                    + accuracyThreshold + "_d"
                    + minDistanceThreshold + "_n"
                    + midPart + base;

        else
            return logFile + todayingDate + prefix + "_ainf" + "_d"
                    + minDistanceThreshold + "_n" + midPart + base;
    }

    /**
     * MIME type per log format, in step with the extension buildLogFileName picks: text for 0, 4
     * and unknown kinds, CSV for 1 to 3, 5 and 7, KML for 6.
     */
    private String mimeTypeFor(int i) {
        String type = null;
        switch (i) {
            case 0:
                type = getString(R.string.text_mime);

                break;
            case 1:
                type = getString(R.string.csv_mime);

                break;
            case 2:
                type = getString(R.string.csv_mime);

                break;
            case 3:
                type = getString(R.string.csv_mime);

                break;
            case 4:
                type = getString(R.string.text_mime);
                break;
            case 5:
                type = getString(R.string.csv_mime);

                break;
            case 6:
                type = getString(R.string.kml_mime);

                break;
            case 7:
                type = getString(R.string.csv_mime);

                break;
            default:
                type = getString(R.string.text_mime);

                break;
        }

        return type;
    }

    private void unregisterSensors() {

        if (sensorManager != null)
            sensorManager.unregisterListener(this);
    }

    /**
     * Makes and appends a measurement only when the cell id is valid, a current point exists and
     * the location was accepted; otherwise it returns null and adds nothing. The measurement takes
     * both locations, speedMps and the metres moved since the last accepted one.
     */
    private CellMeasurement createMeasurement(CellSignalInfo cellSignalInfo, CellSignalInfo bCellSignalInfo, float meters, boolean cellIdChanged, boolean create) {

        CellMeasurement measurement = null;
        if (cellIdChanged && currentLatLng != null && create) {

            measurement = new CellMeasurement(false, cellSignalInfo, bCellSignalInfo,
                    lastLocation, previousLocation, (float) speedMps, meters);
            measurements.add(measurement);
        }

        return measurement;
    }

    /**
     * On API 30 and later, the window height minus the bottom system-bar inset, except for a phone
     * in landscape (orientation 2 with smallest width under 600 dp), which gets the full height;
     * older versions read the display metrics.
     */
    public static int getScreenHeight(@NonNull Activity activity) {
        if (Build.VERSION.SDK_INT >= 30) {
            final WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            final Rect bounds = metrics.getBounds();
            Insets insets = metrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());

            boolean phoneLandscape = activity.getResources().getConfiguration().orientation == 2
                    && activity.getResources().getConfiguration().smallestScreenWidthDp < 600;
            if (phoneLandscape)
                return bounds.height();
            else
                return bounds.height() - insets.bottom;
        } else {
            final DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            return metrics.heightPixels;
        }
    }

    /**
     * Header and gauges refresh only for gauge styles 1 and 2 once gauges exist, using the
     * selected SIM's serving-cell list.
     */
    private void refreshGauges() {

        if (this.signalMonitor.gaugeStyle < 3 && gauges != null) {

            if (selectedSim == 1)
                showServingCell(this.signalMonitor.getPrimaryList(getContext()));
            else
                showServingCell(this.signalMonitor.getSecondaryList(getContext()));

            widgetStore.updateGauges(getActivity(), gauges, simIndexes);
        }
    }

    /**
     * Maps the current rotation to a screen orientation while allowing for devices whose natural
     * orientation is landscape. Rotation 0 or 180 with a tall screen, or 90 or 270 with a wide
     * one, means a portrait-natural device; otherwise rotation 0 counts as landscape, so a tablet
     * held wide at rotation 0 gives SCREEN_ORIENTATION_LANDSCAPE.
     */
    private int getDisplayOrientation() {
        int displayOrientation;
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        int screenWidth = getScreenWidth(getActivity());
        int screenHeight = getScreenHeight(getActivity());

        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                && screenHeight > screenWidth)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && screenWidth > screenHeight)) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    displayOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    displayOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    displayOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    displayOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    displayOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        } else {
            switch (rotation) {
                case Surface.ROTATION_0:
                    displayOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    displayOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    displayOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    displayOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    displayOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }
        return displayOrientation;
    }

    /**
     * Shows lastLocation as "lat, lng (±accuracy unit)", or the empty text when there is none.
     * Feet use 3.28084 per metre, so 12.5 m becomes ±41.
     */
    private void updateLatLngLabel() {
        String label = getString(R.string.empty_tv);

        if (lastLocation != null) {

            String units;
            double accuracy;

            if (unitSystem == 0) {
                units = getString(R.string.meters);
                accuracy = 1.0;
            } else {
                units = getString(R.string.feet);
                accuracy = 3.28084;
            }

            label = lastLocation.getLatitude() + ", "
                    + lastLocation.getLongitude()
                    + String.format(Locale.US, " (\u00B1%.0f",
                    (lastLocation.getAccuracy() * accuracy)) + units
                    + ")";
        }

        latLngLabel.setText(label);
    }

    public static int getScreenWidth(@NonNull Activity activity) {
        if (Build.VERSION.SDK_INT >= 30) {
            final WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            final Rect bounds = metrics.getBounds();
            Insets insets = metrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());

            boolean phoneLandscape = activity.getResources().getConfiguration().orientation == 2
                    && activity.getResources().getConfiguration().smallestScreenWidthDp < 600;
            if (phoneLandscape)
                return bounds.width() - (insets.right + insets.left);
            else
                return bounds.width();
        } else {
            final DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            return metrics.widthPixels;
        }
    }

    /**
     * Same text as updateLatLngLabel, but for a location that made no measurement.
     */
    private void showLocation(Location location) {

        String latLngText = null;

        double accuracy = 1.0;
        String units = null;

        if (location != null) {

            if (unitSystem == 0) {
                units = getString(R.string.meters);
                accuracy = 1.0;
            } else {
                units = getString(R.string.feet);
                accuracy = 3.28084;
            }

            latLngText = location.getLatitude() + ", "
                    + location.getLongitude()
                    + String.format(Locale.US, " (\u00B1%.0f",
                    (location.getAccuracy() * accuracy)) + units
                    + ")";
        } else
            latLngText = getString(R.string.empty_tv);

        latLngLabel.setText(latLngText);
    }

    /**
     * After a valid location, links the newest marker to a known cell or starts a position lookup
     * for an unknown one. A lookup starts only when none runs, the network is up and the cell
     * differs from mlsCell, and an unfinished older task is cancelled first. Offline, the label
     * warns only when no link is drawn.
     */
    private void updateServingCellLabel(CellSignalInfo primaryCell, boolean validCell, boolean technologyChanged, boolean lookupEnabled) {


        if (!validCell)
            return;

        if (lookupEnabled) {
            int existingIndex = findMatchingCell(primaryCell);

            if (existingIndex != -1) {
                drawLinkedCell(new CellRecord(false, cells.get(existingIndex)), lastMarker);

                btsFoundLabel.setText("");
                mlsCell = null;
            } else {
                pendingCell = technologyChanged ? null : new CellRecord(false, primaryCell);

                if (mlsCell == null || !mlsCell.sameCell(pendingCell)) {
                    if (!mlsInProgress) {

                        if (CellInfoUtils.isNetworkConnected(connectivityManager)) {

                            if (mlsLookupTask != null
                                    && mlsLookupTask.getStatus() != AsyncTask.Status.FINISHED) {
                                mlsLookupTask.cancel(true);
                            }

                            mlsLookupTask = new MlsLookupTask(primaryCell);

                            mlsLookupTask.execute("");
                        } else {

                            if (hasPolyline) {
                                btsFoundLabel.setText("");
                            } else {
                                btsFoundLabel
                                        .setText(getString(R.string.internet_off));
                            }

                            mlsCell = null;
                        }
                    }
                }
            }
        } else {
            btsFoundLabel.setText("");
        }

        updateMeasurementCount();
    }

    /**
     * Rebuilds markerPairs as targetSize empty entries so each measurement index has a slot that
     * drawMeasurements and MarkerBuildTask can set.
     */
    private void resizeMeasurementBuffer(int targetSize) {
        if (markerPairs == null)
            markerPairs = new ArrayList<>();
        else
            markerPairs.clear();

        for (int i = 0; i < targetSize; ++i)

            markerPairs.add(new MapOverlayOptions());
    }

    /**
     * Looks a fetched record up among stored cells by country, network, radio type, area and cell
     * id, plus psc for LTE. Returns -2 when the stored copy has the same location and the new
     * accuracy is no better (a number at least as large), the index when it should be replaced, or
     * -1 when absent. A stored cell at the same point with 500 m against a new 800 m gives -2;
     * against a new 300 m it gives its index.
     */
    private int findCellIndex(CellRecord cellInfo) {
        int index = -1;

        for (int i = 0; i < cells.size(); i++) {

            CellRecord cell = cells.get(i);

            if (cell.mobileCountryCode == cellInfo.mobileCountryCode
                    && cell.mobileNetworkCode == cellInfo.mobileNetworkCode
                    && cell.radioType != null && cell.radioType.equals(cellInfo.radioType)
                    && cell.locationAreaCode == cellInfo.locationAreaCode
                    && cell.cellId == cellInfo.cellId) {
                if (!"LTE".equals(cell.radioType)
                        || cell.psc == cellInfo.psc) {

                    if (cell.location != null
                            && cell.location.equals(cellInfo.location)
                            && cellInfo.accuracy >= cell.accuracy) {
                        index = -2;
                        break;
                    }

                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * Fills the count label with the numbers of measurements and cells, the distance limit and,
     * where set, the accuracy limit and motion quality. Eight format strings cover metric or US
     * units, motionLevel 0 or above, and unlimited accuracy (100000).
     */
    private void updateMeasurementCount() {

        String label = null;
        int measurementCount = measurements.size();
        int btsCount = cells.size();

        TextView textView = null;

        textView = measCountLabel;

        if (textView != null) {

            if (unitSystem == 0) {
                if (motionLevel >= 0) {
                    if (accuracyThreshold == 100000) {
                        label = String.format(getString(R.string.number_of_meas_cells_inf_sens),
                                measurementCount, btsCount, minDistanceThreshold,
                                qualityNames[motionLevel]);
                    } else {
                        label = String.format(getString(R.string.number_of_meas_cells_sens),
                                measurementCount, btsCount, minDistanceThreshold,
                                accuracyThreshold, qualityNames[motionLevel]);
                    }

                } else {
                    if (accuracyThreshold == 100000) {
                        label = String.format(getString(R.string.number_of_meas_cells_inf),
                                measurementCount, btsCount, minDistanceThreshold);
                    } else {
                        label = String.format(getString(R.string.number_of_meas_cells),
                                measurementCount, btsCount, minDistanceThreshold, this.accuracyThreshold);
                    }

                }
            } else {
                if (motionLevel >= 0) {
                    if (accuracyThreshold == 100000)
                        label = String.format(getString(R.string.number_of_meas_cells_inf_sens_us),
                                measurementCount, btsCount, minDistanceThreshold,
                                qualityNames[motionLevel]);
                    else
                        label = String.format(getString(R.string.number_of_meas_cells_sens_us),
                                measurementCount, btsCount, minDistanceThreshold,
                                accuracyThreshold, qualityNames[motionLevel]);

                } else {
                    if (accuracyThreshold == 100000) {
                        label = String.format(getString(R.string.number_of_meas_cells_inf_us),
                                measurementCount, btsCount, minDistanceThreshold);
                    } else {
                        label = String.format(getString(R.string.number_of_meas_cells_us),
                                measurementCount, btsCount, minDistanceThreshold,
                                accuracyThreshold);
                    }

                }
            }

            textView.setText(label);
        }
    }

    /**
     * Index of a stored cell matching the serving cell's ids, with psc also compared for LTE, or
     * -1.
     */
    private int findMatchingCell(CellSignalInfo cellInfo2) {
        int index = -1;

        for (int i = 0; i < cells.size(); i++) {

            CellRecord cell = cells.get(i);

            if (cell.mobileCountryCode == cellInfo2.mcc
                    && cell.mobileNetworkCode == cellInfo2.mnc
                    && cell.radioType != null && cell.radioType.equals(cellInfo2.technology)
                    && cell.locationAreaCode == cellInfo2.summaryArea
                    && cell.cellId == cellInfo2.summaryCell) {

                if (!"LTE".equals(cell.radioType)
                        || cell.psc == cellInfo2.psc) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * State fields first, then measurement data, both into the same Bundle.
     */
    private Bundle saveStateBundle(Bundle outState) {
        return putMeasurementLists(putStateFields(outState), measurements);
    }

    /**
     * Drops at most one entry from each list; it runs after each marker is added, so one addition
     * per call keeps both lists at maxMeasurements or below.
     */
    private void trimMeasurements() {

        if (measurements.size() > maxMeasurements)
            removeOldestMeasurement(0);

        if (markerPairs.size() > maxMeasurements)
            removeMeasurementAt(0);
    }

    /**
     * Writes the small fields that restorePreferences reads, plus tower_map, which onCreateView
     * reads directly.
     */
    Bundle putStateFields(Bundle saveState) {

        saveState.putBoolean("a", locationRequested);
        saveState.putBoolean("d", centerLocked);
        saveState.putFloat("g", zoomLevel);
        saveState.putFloatArray("gr", gravityFilter);
        saveState.putBoolean("tower_map", showMarkers);
        return saveState;
    }

    /**
     * Empties cells, measurements and pairs without touching the map; onDestroy calls it.
     */
    private void clearCellData() {

        if (cells != null)
            cells.clear();

        clearMeasurements();
        clearMeasurementBuffers();
        storedTime = 0;
    }

    /**
     * In extendedMode with saveStateInBundle, data goes into the Bundle as JSON under jB
     * (measurements) and jA (cells) along with the camera, kL and oci; empty lists write no key.
     * Otherwise the newest entries go to SignalMonitor through storeMeasurements and the Bundle
     * gets no data.
     */
    Bundle putMeasurementLists(Bundle saveState, ArrayList<CellMeasurement> os) {

        if (extendedMode && this.signalMonitor.saveStateInBundle) {
            if (lastCameraPosition != null) {
                // On restore, cp1 and cp2 become a LatLng again and cp3 becomes the float from
                // lastCameraPosition.zoom. Nothing is written when there is no saved camera position.
                saveState.putDouble("cp1", lastCameraPosition.target.latitude);
                saveState.putDouble("cp2", lastCameraPosition.target.longitude);
                saveState.putFloat("cp3", lastCameraPosition.zoom);

            }

            saveState.putLong("kL", storedTime);
            saveState.putLong("oci", previousCellId);

            if (os != null && os.size() > 0) {
                JSONObject js = CellMeasurement.toMeasurementsJson(os,
                        0);

                if (js != null)
                    saveState.putString("jB",
                            js.toString());
            }

            if (this.cells != null && this.cells.size() > 0) {
                JSONObject jC = CellInfoUtils.cellsToJson(this.cells, 0);

                if (jC != null)
                    saveState.putString("jA",
                            jC.toString());
            }
        } else {
            storeMeasurements(os, maxMeasurements,
                    this.cells, maxCellHistory, storedTime,
                    previousCellId);
        }

        return saveState;
    }

    /**
     * Adds a tower marker for each stored cell with a location.
     */
    public void redrawCells() {

        if (cells.size() > 0) {

            for (int i = 0; i < cells.size(); i++) {

                if (cells.get(i).location != null) {
                    drawCellMarker(cells.get(i));
                }
            }
        }
    }

    /**
     * Walks the first targetSize measurements in order. A null entry breaks the chain, so the next
     * measurement gets no line back. Otherwise a line to the previous point is made only when
     * hasLocation is set.
     */
    public void drawMeasurements(ArrayList<CellMeasurement> measurements, int targetSize, boolean reliable) {

        // A count of 0 or less draws nothing.
        if (targetSize <= 0)
            return;

        LatLng previousEachHolder = null;

        for (int i = 0; i < targetSize; i++) {
            CellMeasurement cellMeasurement = measurements.get(i);

            if (cellMeasurement == null) {
                previousEachHolder = null;
                continue;
            }

            LatLng eachHolder = !cellMeasurement.hasLocation ? null : previousEachHolder;

            previousEachHolder = new LatLng(cellMeasurement.latitude,
                    cellMeasurement.longitude);

            // i is the pair index, so markerPairs must already hold at least targetSize entries
            // when reliable is true.
            addMapOverlays(cellMeasurement, i, previousEachHolder, eachHolder, false, reliable);
        }
    }

    /**
     * Replaces SignalMonitor's store with the newest entries, the same objects rather than copies:
     * 230 measurements with a cap of 200 start at index 30.
     */
    public void storeMeasurements(ArrayList<CellMeasurement> list, int maxMeasurements,
                                  ArrayList<CellRecord> cells, int maxCellHistory, long storedTime, long lastCellId) {

        int start;
        signalMonitor.storedMeasurements.clear();
        signalMonitor.storedCells.clear();


        if (list.size() > maxMeasurements) {
            start = list.size() - maxMeasurements;
        } else {
            start = 0;
        }

        for (int i = start; i < list.size(); i++) {
            signalMonitor.storedMeasurements.add(list.get(i));
        }

        if (cells.size() > maxCellHistory) {
            start = cells.size() - maxCellHistory;
        } else {
            start = 0;
        }

        for (int i = start; i < cells.size(); i++) {
            signalMonitor.storedCells.add(cells.get(i));
        }

        this.signalMonitor.storedTime = storedTime;
        this.signalMonitor.storedCellId = lastCellId;
    }

    /**
     * Empties the SignalMonitor store, with -1 meaning no previous cell.
     */
    public void clearStoredMeasurements() {
        this.signalMonitor.storedTime = 0;
        this.signalMonitor.storedCellId = -1;
        this.signalMonitor.storedMeasurements.clear();
        this.signalMonitor.storedCells.clear();
    }

    /**
     * Replaces the fragment's lists with SignalMonitor's stored data and then empties the store,
     * so the data is restored once. Without an activity the lists end empty and the time and cell
     * id are reset.
     */
    public void restoreStoredMeasurements() {

        clearMeasurements();
        cells.clear();

        if ((Arxikh) getActivity() == null) {
            storedTime = 0;
            previousCellId = -1;
            return;
        }

        storedTime = this.signalMonitor.storedTime;
        previousCellId = this.signalMonitor.storedCellId;

        measurements.addAll(this.signalMonitor.storedMeasurements);
        // Empty entries keep markerPairs as long as measurements.
        resizeMeasurementBuffer(measurements.size());

        cells.addAll(this.signalMonitor.storedCells);
        clearStoredMeasurements();
    }

    /**
     * Reconnects only while updates are wanted and permission is held.
     */
    @Override
    public void onConnectionSuspended(int cause) {

        if (PermissionChecker.getInstance().hasLocationPermission(getContext()) && locationRequested) {
            if (apiClient != null && !apiClient.isConnected())
                apiClient.connect();
        }
    }

    /**
     * Clears the map and redraws everything from the lists: markerPairs is rebuilt as empty
     * entries before refreshMapState fills them, the link is reset, and the location fields are
     * cleared so the next location starts a new track.
     */
    public void refreshMapAfterSwitch() {

        if (googleMap != null) {

            googleMap.clear();
        }

        clearMeasurementBuffers();
        resizeMeasurementBuffer(measurements.size());

        refreshMapState(true, true, true);
        resetLocation();
    }

    /**
     * Rebuilds the location request from the current interval setting and, if updates are on,
     * requests them again on the active path.
     */
    public void restartUpdates() {

        if (useFusedApi)
            setupLocationRequest();
        else
            createLocationRequest();


        if (locationRequested) {

            if (useFusedApi)
                startLocationUpdates();
            else
                requestLocationSettings();

        }
    }

    /**
     * Opens a create-document picker for the cell file under request code 60; onActivityResult
     * then calls saveBts. With no cells it only shows an error message.
     */
    public void exportCellLocations() {

        int logType = signalMonitor.logFormat;

        if (buildCellLogName() != null) {
            showToast(R.string.save_cell_locations, Toast.LENGTH_SHORT);

            Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);

            savingFile = true;

            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(mimeTypeFor(signalMonitor.logFormat));

            i.putExtra(Intent.EXTRA_TITLE, buildCellLogName());

            getActivity().startActivityForResult(i, 60);
        } else {
            StringBuilder result = new StringBuilder();
            showMessage((result.append(logFormatNames[logType])
                    .append(": ").append(getString(R.string.log_save_error)))
                    .toString(), Toast.LENGTH_LONG);
        }
    }

    /**
     * Writes the measurements to a document picked earlier, which must hold a persisted read and
     * write grant. The KML format writes measurements and cells into one file; other formats write
     * the measurements here and, when cells exist, open a second picker through
     * exportCellLocations and return without a message, since saveCellLocationsTo reports later.
     */
    public void saveMeasurementsTo(Uri uri, ArrayList<CellMeasurement> reliable) {
        int i = signalMonitor.logFormat;

        if (!hasUriPermission(uri.toString())) {
            showToast(R.string.log_files_save_error, Toast.LENGTH_SHORT);
            return;
        }

        long fileStartTime = 0;

        fileStartTime = System.currentTimeMillis();

        boolean result = false;
        int rows = reliable.size();

        if (i == 6) {
            if (rows > 0 || cells.size() > 0) {
                result = KmlWriter.exportKml(getActivity(), i, uri, reliable, cells, fileStartTime);
            }

        } else {

            if (rows > 0) {
                result = CellMeasurement.exportToUri(getActivity(), i, uri, reliable);
            }

            if (cells.size() > 0) {

                exportCellLocations();
                return;
            }
        }

        // With measurements but no cells, the message says no cell locations were logged.
        if (rows == 0 && cells.size() == 0) {
            showToast(R.string.no_logs, Toast.LENGTH_LONG);
        } else {

            if (rows > 0 && result && cells.size() == 0) {
                showMessage(
                        logFormatNames[i]
                                + ": " + getString(R.string.no_BTS_logs), Toast.LENGTH_SHORT);

            } else if (result) {
                StringBuilder sb = new StringBuilder();
                sb.append(logFormatNames[i]);
                sb.append(": ");
                sb.append(getString(R.string.log_file_saved));
                showMessage(sb.toString(), Toast.LENGTH_SHORT);
            } else {
                showMessage(logFormatNames[i] + ": "
                        + getString(R.string.log_save_error), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Writes the cells in the current format; a thrown error is logged and counts as failure. The
     * reliable list only decides the message wording.
     */
    public void saveCellLocationsTo(Uri uri, ArrayList<CellMeasurement> reliable) {
        boolean result = false;
        if (cells.size() > 0) {
            try {
                result = CellRecord.writeLog(getActivity(), signalMonitor.logFormat,
                        uri, cells);
            } catch (Exception e) {
                AnalyticsTracker.getInstance(Global1.instance)
                        .logException(e, null);
            }
        }

        if (reliable.size() == 0 && cells.size() > 0
                && result) {
            showMessage(
                    logFormatNames[signalMonitor.logFormat]
                            + ": " + getString(R.string.no_measurement_logs), Toast.LENGTH_SHORT);

        } else if (result) {
            StringBuilder sb = new StringBuilder();
            sb.append(logFormatNames[signalMonitor.logFormat]);
            sb.append(": ");
            sb.append(getString(R.string.log_files_saved));
            showMessage(sb.toString(), Toast.LENGTH_SHORT);
        } else {
            showMessage(logFormatNames[signalMonitor.logFormat] + ": "
                        + getString(R.string.log_save_error), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Finds the views and wires the controls. gaugeStyle 1 uses the side gauges, 2 the header
     * gauges with the top and bottom bars (black in portrait), and 3 the two Opsi1 views; styles 2
     * and 3 fall back to the plain SIM label and cell-type view when the B variants are not in the
     * layout.
     */
    void bindViews(View v) {
        gaugesLayout = v.findViewById(R.id.gauges_layout);
        mapButtonsLayout = v.findViewById(R.id.map_buttons_layout);
        latLngLayout = v.findViewById(R.id.latlng_meas_layout);
        topLayout = v.findViewById(R.id.top_layout);
        bottomLayout = v.findViewById(R.id.bottom_layout);

        int gaugeStyle = signalMonitor.gaugeStyle;
        if (gaugeStyle == 1) {
            gauges[0] = v.findViewById(R.id.mygauge);
            gauges[1] = v.findViewById(R.id.mygauge1);

            simLabel = v.findViewById(R.id.map_header_sim_num);
            servingCellTypeView = v.findViewById(R.id.serving_cell_nw_type_vu);
        } else if (gaugeStyle == 2) {

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                LinearLayout gaugeLayoutParentB = v.findViewById(R.id.gauges_layout_parent);
                RelativeLayout headerTop = v.findViewById(R.id.header_map_top);

                gaugeLayoutParentB.setBackgroundColor(Color.BLACK);
                headerTop.setBackgroundColor(Color.BLACK);
                headerTop.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            }

            gauges[0] = v.findViewById(R.id.mygaugeB);
            gauges[1] = v.findViewById(R.id.mygaugeB1);
            topLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);

            gaugesLayout.setVisibility(View.GONE);
            simLabel = v.findViewById(R.id.map_header_sim_numB);
            if (simLabel == null) {
                simLabel = v.findViewById(R.id.map_header_sim_num);
                servingCellTypeView = v.findViewById(R.id.serving_cell_nw_type_vu);

            } else {

                servingCellTypeView = v.findViewById(R.id.serving_cell_nw_type_vuB);
                servingCellTypeView.setVisibility(View.VISIBLE);
            }
        } else if (gaugeStyle == 3) {
            opsiViews[0] = v.findViewById(R.id.opsi1A);
            opsiViews[1] = v.findViewById(R.id.opsi1B);

            topLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);

            gaugesLayout.setVisibility(View.GONE);
            simLabel = v.findViewById(R.id.map_header_sim_numB);
            if (simLabel == null) {
                simLabel = v.findViewById(R.id.map_header_sim_num);
                servingCellTypeView = v.findViewById(R.id.serving_cell_nw_type_vu);

            } else {

                servingCellTypeView = v.findViewById(R.id.serving_cell_nw_type_vuB);
                servingCellTypeView.setVisibility(View.VISIBLE);
            }
        }

        centerMessage = v.findViewById(R.id.tv_center_message);
        centerMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                centerMessage.setVisibility(View.GONE);
            }
        });

        // SIM settings are read only while attached; otherwise the defaults of one SIM with SIM 1
        // selected remain.
        if (getActivity() != null) {
            simCount = signalMonitor.getSimCount(getActivity());
            selectedSim = signalMonitor.firstSim;
        }

        if (selectedSim == 1) {

            simIndexes = new int[]{0, 0};
        } else {
            simIndexes = new int[]{1, 1};
        }


        teldaRixToggle = v.findViewById(R.id.best_signal_button);
        // Starts checked, so the overlay runs by default; configureMap and toggleLayer read this
        // state.
        teldaRixToggle.setChecked(true);
        teldaRixToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) overlayManager.start2(); else overlayManager.stop();
            }
        });

        updatesToggle = v.findViewById(R.id.startstop_updates_button);
        updatesToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                // The old value decides whether a status toast is due; only a real change shows
                // one.
                boolean locationRequestedOutside = locationRequested;
                locationRequested = z;
                pendingRestore = false;
                // Turning on starts from a clean location, starts updates on the active path and
                // shows the my-location dot when permitted.
                if (z) {
                    resetLocation();
                    if (useFusedApi) {
                        ensureApiConnected(true);
                        startLocationUpdates();
                    } else
                        requestLocationSettings();
                    if (googleMap != null &&
                            PermissionChecker.getInstance().hasLocationPermission(getActivity().getApplicationContext())) {
                        if (!googleMap.isMyLocationEnabled())
                            googleMap.setMyLocationEnabled(true);
                    }

                    if (locationRequestedOutside != locationRequested) {
                        showUpdateStatus(locationRequested);
                    }

                    if (!CellInfoUtils.isNetworkConnected(connectivityManager))
                        showToast(R.string.updates_internet, 0);

                } else {
                    // Turning off clears the speed and gauges, hides the my-location dot, stops
                    // updates and resets the labels.
                    speedLabel.setText(getString(R.string.empty_tv));

                    if (signalMonitor.gaugeStyle < 3) {
                        resetGauges(gauges);
                    }
                    if (googleMap != null &&
                            PermissionChecker.getInstance().hasLocationPermission(getActivity())) {
                        googleMap.setMyLocationEnabled(false);
                    }
                    if (useFusedApi) {
                        stopLocationUpdatesStatic();
                        connectApi();
                    } else {

                        stopLocationUpdates();
                    }

                    resetUi();

                    showToast(R.string.updates_off, Toast.LENGTH_SHORT);
                }
            }
        });

        centerLockToggle = (ToggleButton) v.findViewById(R.id.lock_map_center_button);
        centerLockToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                // A toast only for a real change; locking then pans to the current point, or to
                // the last known one.
                if (centerLocked != z) {
                    if (z)
                        showToast(R.string.center_lock, 0);
                    else
                        showToast(R.string.center_unlock, 0);
                }
                centerLocked = z;
                if (z) {
                    if (currentLatLng != null)
                        updateCamera(false, true, currentLatLng, true);
                    else if (lastKnownLatLng != null)
                        updateCamera(false, true, lastKnownLatLng, true);

                }
            }
        });

        clearButton = v.findViewById(R.id.clear_button);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearMap(true, true);
            }
        });

        clearMarkersButton = (Button) v.findViewById(R.id.clear_markers_button);
        clearMarkersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearMarkers();
            }
        });

        // Visible according to the setting; the click handler checks the same setting again.
        saveLogButton = v.findViewById(R.id.save_log_button);

        if (signalMonitor.saveLocalLogs) {
            saveLogButton.setVisibility(View.VISIBLE);
        } else
            saveLogButton.setVisibility(View.GONE);

        saveLogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (!signalMonitor.saveLocalLogs)
                    return;

                exportMeasurements();
            }
        });


        headerLayout = (RelativeLayout) v.findViewById(R.id.header);

        uploadButton = v.findViewById(R.id.upload_button);
        // Always hidden in this fragment.
        uploadButton.setVisibility(View.GONE);

        myLocationButton = v.findViewById(R.id.btn_my_location);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (googleMap != null) {

                    // Resets zoom to zoomLevel and recenters, only once a current point exists.
                    if (currentLatLng != null) {
                        updateCamera(true, true, currentLatLng, true);
                    }
                }
            }
        });

        zoomInButton = v.findViewById(R.id.zoom_plus);
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (googleMap != null) {
                    // The current zoom is rounded up before stepping, so zoomLevel stays a whole
                    // number. It is kept no higher than googleMap.getMaxZoomLevel() here, and no lower than
                    // googleMap.getMinZoomLevel() when zooming out.
                    zoomLevel = (float) Math.ceil(googleMap.getCameraPosition().zoom);
                    googleMap.moveCamera(CameraUpdateFactory.zoomBy(1.0f));

                    zoomLevel += 1;

                    if (zoomLevel > googleMap.getMaxZoomLevel()) {
                        zoomLevel = googleMap.getMaxZoomLevel();
                    }
                }
            }
        });

        zoomOutButton = v.findViewById(R.id.zoom_minus);
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (googleMap != null) {
                    zoomLevel = (float) Math.ceil(googleMap.getCameraPosition().zoom);
                    googleMap.moveCamera(CameraUpdateFactory.zoomBy(-1.0f));

                    zoomLevel -= 1;

                    if (zoomLevel < googleMap.getMinZoomLevel()) {
                        zoomLevel = googleMap.getMinZoomLevel();
                    }
                }
            }
        });

        latLngLabel = v.findViewById(R.id.latlng_label);
        speedLabel = v.findViewById(R.id.speed_label);
        measCountLabel = v.findViewById(R.id.meas_tv);
        uploadLabel = v.findViewById(R.id.wilysiscell_upload_tv);
        mlsUploadLabel = v.findViewById(R.id.mls_upload_tv);
        btsFoundLabel = v.findViewById(R.id.BTS_found);

        layerButton = v.findViewById(R.id.layer_button);
        layerButton.setImageResource(!showMarkers ? R.drawable.ic_tower_24 : R.drawable.ic_markers_24dp);
        layerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap during the fade is ignored; layerToggling is cleared only when the fade-in
                // ends.
                if (layerToggling) return;
                layerToggling = true;
                showMarkers = !showMarkers;

                toggleLayer(showMarkers);

                // The button fades out over half the animation time, swaps to the icon of the
                // other layer, then fades back in over the other half.
                layerButton.animate().alpha(0.0f).setDuration(SignalHistoryMapUtility.animationDuration / 2L).setListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        layerButton.setImageResource(!showMarkers ? R.drawable.ic_tower_24 : R.drawable.ic_markers_24dp);
                        layerButton.animate().alpha(1.0f).setDuration(SignalHistoryMapUtility.animationDuration / 2L).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);

                                layerToggling = false;
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Opens a create-document picker for the measurement file under request code 50;
     * onActivityResult then calls saveMeasurements. With nothing to save it only shows an error
     * message.
     */
    public void exportMeasurements() {
        StringBuilder result;

        int logType = signalMonitor.logFormat;
        String logName = buildMeasurementFileName(measurements);

        if (logName != null) {
            showToast(R.string.save_measurement, Toast.LENGTH_SHORT);

            savingFile = true;

            Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);

            i.setType(mimeTypeFor(signalMonitor.logFormat));
            i.putExtra(Intent.EXTRA_TITLE, logName);

            getActivity().startActivityForResult(i, 50);
        } else {
            showMessage(
                    (result = new StringBuilder()).append(logFormatNames[logType])
                            .append(": ")
                            .append(getString(R.string.log_save_error))
                            .toString(), Toast.LENGTH_LONG);

        }
    }

    /**
     * Starts updates after the client connects, only with permission and when updates are wanted;
     * a thrown error is toasted and logged.
     */
    @Override
    public void onConnected(Bundle connectionHint) {

        if (!PermissionChecker.getInstance().hasLocationPermission(getContext()))
            return;

        try {
            if (locationRequested)
                startLocationUpdates();

        } catch (Exception e) {
            showToast(R.string.location_updates_failed, Toast.LENGTH_LONG);

            AnalyticsTracker.getInstance(Global1.instance).logException(e, null);
        }
    }

    /**
     * Registers the fragment for connection callbacks and failures, then prepares the request
     * startLocationUpdates uses.
     */
    protected synchronized void buildApiClient() {
        apiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

        if (apiClient == null)
            showToast(R.string.maptab_googleapiclientbuildfailed, Toast.LENGTH_SHORT);

        setupLocationRequest();
    }

    /**
     * Sets up a newly ready map: my-location dot, padding, zoom, built-in controls off except the
     * compass, the overlay manager bound to this map, the theme through applyMapType(true), the
     * info window, and last the camera saved in onPause. applyMapType(true) ends in applyTheme and
     * refreshMapAfterSwitch, which redraws the stored markers and cells on the new map.
     */
    public void configureMap() {
        if (PermissionChecker.getInstance().hasLocationPermission(getContext()) && locationRequested
                && !googleMap.isMyLocationEnabled())
            googleMap.setMyLocationEnabled(true);

        updateMapPadding();

        googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
        googleMap.setBuildingsEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        NetworkTypeInfo.updateFromTelephony(signalInfo, getActivity());
        overlayLocation = overlayManager.getLastLocation(getActivity());

        if (!overlayAttached) {
            overlayManager.setMapController(googleMap);
            overlayAttached = true;
        } else {
            overlayManager.setMapController(googleMap);
        }

        overlayManager.onNetworkInfoChanged(signalInfo);
        overlayManager.onLocationChanged(overlayLocation);

        // The overlay runs only when its toggle is on and markers are shown.
        if (teldaRixToggle.isChecked())
            if (showMarkers) overlayManager.start2(); else overlayManager.stop();

        applyMapType(true);

        // Info-window contents: a centred title and snippet. A title containing "|" gets blue bold
        // text up to one character before it, so "Cell 12 | LTE" (separator at index 8) styles
        // "Cell 12", and the snippet is styled up to its own separator; titles without "|" are
        // bold throughout.
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoContents(Marker marker) {
                LinearLayout layout = new LinearLayout(getActivity());
                layout.setOrientation(LinearLayout.VERTICAL);

                TextView title = new TextView(getActivity());
                title.setTextColor(Color.BLACK);
                title.setGravity(Gravity.CENTER);

                TextView snippet = new TextView(getActivity());
                snippet.setTextColor(Color.GRAY);
                snippet.setGravity(Gravity.CENTER);

                String titleText = marker.getTitle();
                String snippetText = marker.getSnippet();

                int separatorIndex;
                if (titleText != null)
                    separatorIndex = titleText.indexOf("|");
                else
                    separatorIndex = -1;

                if (separatorIndex != -1) {
                    spannableLabel = new SpannableString(titleText);
                    spannableLabel.setSpan(blueSpan, 0, separatorIndex - 1, 0);
                    spannableLabel.setSpan(boldSpan, 0, separatorIndex - 1, 0);
                    title.setText(spannableLabel);

                    if (snippetText != null) {
                        int snippetSeparator = snippetText.indexOf("|");
                        spannableLabel = new SpannableString(snippetText);
                        spannableLabel.setSpan(blueSpan, 0, snippetSeparator, 0);
                        spannableLabel.setSpan(boldSpan, 0, snippetSeparator, 0);
                        snippet.setText(spannableLabel);
                    }
                } else {
                    title.setTypeface(null, Typeface.BOLD);
                    title.setText(titleText);
                    snippet.setText(snippetText);
                }

                layout.addView(title);
                layout.addView(snippet);
                return layout;
            }

            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null keeps the default window frame around getInfoContents.
                return null;
            }
        });

        // The saved camera is applied once and dropped, so later configurations use only
        // zoomLevel.
        if (mapTypeStyle == 1) {
            if (lastCameraPosition != null && googleMap != null) {
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(lastCameraPosition));
                lastCameraPosition = null;
            }
        }
    }

    /**
     * True only when a persisted grant for exactly this URI string allows both reading and
     * writing.
     */
    public boolean hasUriPermission(String path) {

        List<UriPermission> list = getActivity().getContentResolver().getPersistedUriPermissions();
        for (UriPermission permission : list) {
            if (permission.getUri().toString().equals(path) && permission.isWritePermission() && permission.isReadPermission()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reapplies the map type, the overlay zoom settings and the theme when forced or when any of
     * the four SignalMonitor settings changed since the last run; the phone-state listener and
     * each location call it unforced.
     */
    public void applyMapType(boolean isMapInit) {

        if (getActivity() == null)
            return;

        int mapType = signalMonitor.mapType;
        int backgroundIndex = signalMonitor.backgroundIndex;
        int sizeIndex = signalMonitor.overlaySizeIndex;
        int countIndex = signalMonitor.overlayCountIndex;

        if (isMapInit || lastSourceMode != mapType || lastSourceCount != backgroundIndex
                || lastSourceTag != sizeIndex || lastGaugeStyle != countIndex) {

            lastSourceMode = mapType;
            lastSourceCount = backgroundIndex;
            lastSourceTag = sizeIndex;
            lastGaugeStyle = countIndex;

            if (googleMap != null)
                googleMap.setMapType(mapType);

            applyZoomSettings(lastSourceTag,
                    lastGaugeStyle);
            applyTheme(lastSourceMode, lastSourceCount);

        }
    }

    /**
     * Full reset: stops both tasks and empties the map, measurements, pairs and cells, then drops
     * the link and the location. locate also zeroes the counters, and exit shows a toast.
     */
    public void clearMap(boolean exit, boolean locate) {

        if (cellLoadTask != null && cellLoadTask.getStatus() != AsyncTask.Status.FINISHED)
            cellLoadTask.cancel(true);

        if (mlsLookupTask != null && mlsLookupTask.getStatus() != AsyncTask.Status.FINISHED)
            mlsLookupTask.cancel(true);

        if (googleMap != null)
            googleMap.clear();

        clearMeasurements();
        clearMeasurementBuffers();

        storedTime = 0;

        if (locate) {
            resetCounters();
        }

        if (cells != null)
            cells.clear();

        if (trailPolyline != null) {
            trailPolyline.remove();
        }

        lastMarker = null;
        hasPolyline = false;

        resetLocation();

        if (exit)
            showToast(R.string.map_cleared, Toast.LENGTH_SHORT);

        resetUi();
    }

    /**
     * The "teldaRix" preference makes this a one-time popup. teldaRixDialog is never cleared,
     * so it shows at most once per fragment instance.
     */
    public void showTeldaRixPopup()
    {
        final SharedPreferences prefs = Global1.instance.getSharedPreferences("NetworkCellInfoLite", 0);
        if (prefs.getBoolean("teldaRix", false)
                || teldaRixDialog != null) return;

        teldaRixDialog = new Dialog(getActivity());
        teldaRixDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        teldaRixDialog.setCancelable(false);
        teldaRixDialog.setContentView(R.layout.dialog_best_signal_popup);

        Button done = teldaRixDialog.findViewById(R.id.done_button);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("teldaRix", true);
                edit.apply();

                teldaRixDialog.dismiss();
            }
        });
        teldaRixDialog.show();
    }

    /**
     * Like clearMap but keeps the cells: after clearing the map it redraws only the tower markers,
     * and a toast shows only when there were measurements.
     */
    public void clearMarkers() {

        if (cellLoadTask != null && cellLoadTask.getStatus() != AsyncTask.Status.FINISHED)
            cellLoadTask.cancel(true);

        if (mlsLookupTask != null && mlsLookupTask.getStatus() != AsyncTask.Status.FINISHED)
            mlsLookupTask.cancel(true);

        if (googleMap != null)
            googleMap.clear();

        if (measurements.size() > 0)
            showToast(R.string.map_markers_cleared, Toast.LENGTH_SHORT);

        clearMeasurements();
        clearMeasurementBuffers();

        storedTime = 0;

        resetCounters();

        if (trailPolyline != null) {
            trailPolyline.remove();
        }

        lastMarker = null;
        hasPolyline = false;

        resetLocation();

        refreshMapState(false, true, false);

        updateLatLngLabel();

        updateMeasurementCount();
    }

    /**
     * Toasts use the application context and are dropped while toasts are off or the fragment is
     * detached.
     */
    public void showToast(int textResId, int duration) {

        if (!toastsEnabled) return;

        if (getActivity() != null) {
            Toast.makeText(getActivity().getApplicationContext(), textResId, duration).show();
        }
    }

    /**
     * The map arrives here asynchronously after getMapAsync; mapUtility is attached before
     * configureMap redraws.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        this.googleMap = map;

        mapUtility.attachToMap(this.mapView, map);
        configureMap();
    }

    public void resetUi() {
        updateLatLngLabel();
        updateMeasurementCount();

        TextView textView = null;

        textView = btsFoundLabel;
        if (textView != null) {
            textView.setText("");
        }
    }

    /**
     * centered 1 places the toast in the vertical middle of the screen.
     */
    public void showToastCentered(int textResId, int duration, int centered) {

        if (!toastsEnabled) return;

        if (getActivity() != null) {
            Toast toast = Toast.makeText(getActivity().getApplicationContext(), textResId, duration);
            if (centered == 1) {
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            }
            toast.show();
        }
    }

    /**
     * Forgets all location state so the next location starts a new track with no line back;
     * currentLatLng survives as lastKnownLatLng for the center lock. Clearing mlsCell and
     * pendingCell lets the next valid location start a new lookup.
     */
    public void resetLocation() {
        lastLocation = null;
        previousLocation = null;
        previousFix = null;

        lastKnownLatLng = currentLatLng;

        currentLatLng = null;
        previousLatLng = null;
        mlsCell = null;
        pendingCell = null;
    }

    public void showMessage(CharSequence text, int duration) {

        if (!toastsEnabled) return;

        if (getActivity() != null) {
            Toast.makeText(getActivity().getApplicationContext(), text, duration).show();
        }
    }

    /**
     * Returns false, requesting nothing, without location permission or while apiClient.isConnected() is
     * false.
     */
    protected boolean startLocationUpdates() {

        if (PermissionChecker.getInstance().hasLocationPermission(getContext())) {
            if (apiClient != null && apiClient.isConnected()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient,
                        locationRequest, this);

                return true;
            }
        }

        return false;
    }

    /**
     * Same request as createLocationRequest, for the GoogleApiClient path.
     */
    protected void setupLocationRequest() {
        fastestInterval = this.signalMonitor.updateIntervalSeconds * 1000;
        interval = fastestInterval * 2;

        locationRequest = new LocationRequest();
        locationRequest.setInterval(interval);
        locationRequest.setFastestInterval(fastestInterval);
        locationRequest.setPriority(100);
    }

    /**
     * Removes updates on the GoogleApiClient path when connected, then resets the location fields
     * in every case.
     */
    protected void stopLocationUpdatesStatic() {

        if (PermissionChecker.getInstance().hasLocationPermission(getContext())) {
            if (apiClient != null && apiClient.isConnected())

                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient,
                        this);
        }

        resetLocation();
    }

    /**
     * Name for the cell file: midPart is the cell count, and null means there are no cells.
     */
    public String buildCellLogName() {
        long fileStartTime = System.currentTimeMillis();

        if (cells.size() > 0) {
            return buildLogFileName(signalMonitor.logFormat, String.valueOf(cells.size()),
                    getString(R.string.log_file_name2_start), fileStartTime);
        }

        return null;
    }

    /**
     * KML names use "<measurements>_<cells>" and no prefix and need either list non-empty, so 120
     * measurements and 8 cells give "120_8"; other formats use the measurement count with the
     * measurement prefix and need at least one measurement.
     */
    public String buildMeasurementFileName(ArrayList<CellMeasurement> cells) {
        String expectedString = null;
        int logType = signalMonitor.logFormat;
        long fileStartTime = System.currentTimeMillis();
        int value = cells.size();

        if (logType == 6) {

            if (value > 0 || this.cells.size() > 0) {
                expectedString = String.valueOf(value) + "_"
                        + String.valueOf(this.cells.size());
            } else
                return null;

            String logName = buildLogFileName(logType, expectedString, "",
                    fileStartTime);
            return logName;

        } else {
            if (value > 0) {

                expectedString = String.valueOf(cells.size());
            } else
                return null;
        }

        String logName = buildLogFileName(logType, expectedString,
                getString(R.string.log_file_name_start), fileStartTime);

        return logName;
    }

    /**
     * false hides the map buttons and header (portrait) or the bottom bar (landscape) by sliding,
     * stops the overlay and shows mapUtility's overlays; true brings the controls back, restarts
     * the overlay per its toggle, hides those overlays and redraws the markers.
     */
    public void toggleLayer(boolean collapseLayers) {

        if (!collapseLayers) {
            if (getDisplayOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                SignalHistoryMapUtility.hideViewSlideRight(mapButtonsLayout, -mapButtonsLayout.getWidth());

                SignalHistoryMapUtility.hideViewSlideVertical(headerLayout, -headerLayout.getHeight());
            } else {

                SignalHistoryMapUtility.hideViewSlideRight(bottomLayout, bottomLayout.getWidth());
            }

            overlayManager.stop();
            mapUtility.showMapOverlays();
        } else {

            if (getDisplayOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                SignalHistoryMapUtility.showViewFade(mapButtonsLayout);
                SignalHistoryMapUtility.showViewSlideDown(headerLayout);
            } else {

                SignalHistoryMapUtility.showViewFade(bottomLayout);
            }

            if (teldaRixToggle.isChecked()) overlayManager.start2(); else overlayManager.stop();
            mapUtility.hideMapOverlays();

            refreshMapAfterSwitch();
        }

    }

    /**
     * -1000 and "-" put each gauge into an empty state; a null array is ignored.
     */
    public void resetGauges(MyGauge gauges2[]) {
        if (gauges2 == null)
            return;

        for (int i = 0; i < gauges2.length; i++) {
            gauges2[i].setValues(-1000);

            gauges2[i].update(null, "-", null, false);
        }
    }

    /**
     * Events for which appliesTo(7) is false are ignored; others restart location updates with the
     * current settings.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeViewConfigEvent(ViewConfigEvent event) {
        if (!event.appliesTo(7))
            return;

        refreshAll();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initializeSettings();
    }

    /**
     * Runs before a map exists, so overlayManager holds a null map until configureMap binds it.
     * The phone-state listener builds a fresh NetworkTypeInfo on each change, hands it to the
     * overlay and re-checks the map settings.
     */
    private void initializeSettings() {

        themedContext = new ContextThemeWrapper(getActivity(),
                R.style.Theme_History);

        overlayManager = new TeldaRixMapManager(googleMap, getActivity());

        signalListener = new PhoneStateListener() {

            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {

                super.onSignalStrengthsChanged(signalStrength);


                NetworkTypeInfo info = new NetworkTypeInfo();
                NetworkTypeInfo.updateFromTelephony(info, getActivity());

                signalInfo = info;

                if (overlayManager != null) {
                    overlayManager.onNetworkInfoChanged(info);
                }

                applyMapType(false);
            }
        };

        permissionDenied = false;

        locationError = false;
    }

    /**
     * Builds the view and restores state in an order later steps rely on: gauge arrays before
     * bindViews, system services before location setup, the location request before its settings
     * wrapper, clearing before restoring, and showMarkers before mapUtility and toggleLayer.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.pager_map, container, false);

        // Cleared here, so clearMap(false, false) runs below and the restore block is entered.
        pendingRestore = false;

        if (this.signalMonitor.gaugeStyle < 3) {
            if (gauges == null) {
                gauges = new MyGauge[2];
            }
        } else {
            if (opsiViews == null) {
                opsiViews = new Opsi1[2];
            }
            Opsi1[] views = opsiViews;
        }

        bindViews(rootView);

        if (sensorManager == null)
            sensorManager = (SensorManager) getActivity()
                    .getApplicationContext().getSystemService(
                            Context.SENSOR_SERVICE);

        if (connectivityManager == null)
            connectivityManager = (ConnectivityManager) getActivity()
                    .getApplicationContext().getSystemService(
                            Context.CONNECTIVITY_SERVICE);

        if (locationManager == null) {
            locationManager = (LocationManager) getActivity()
                    .getApplicationContext().getSystemService(
                            Context.LOCATION_SERVICE);
        }

        initMapView(rootView, savedInstanceState);

        if (useFusedApi) {

            if (PermissionChecker.getInstance().hasLocationPermission(getContext())) {
                if (apiClient == null)
                    buildApiClient();
            }
        } else {

            fusedClient = LocationServices.getFusedLocationProviderClient(getContext());
            settingsClient = LocationServices.getSettingsClient(getContext());
            registerLocationCallback();

            createLocationRequest();
            buildLocationSettings();
        }

        folderName = getString(R.string.networkcellinfolite_folder);

        if (pendingRestore)
            resetUi();
        else

            clearMap(false, false);

        ensureCellList();
        ensureMeasurementList();

        boolean restoreSession = pendingRestore;

        // Restore sources in order: the framework Bundle, then a Bundle kept since onDestroyView,
        // then the state file.
        if (!restoreSession || (restoreSession && measurements.size() == 0)) {
            if (savedInstanceState != null) {
                restoreState(savedInstanceState);
                showMarkers = savedInstanceState.getBoolean("tower_map", true);

            } else if (savedState != null) {
                restoreState(savedState);
            } else {
                savedState = widgetStore
                        .readBundle(getActivity(),
                                getString(R.string.bundle_savestate_filename));

                if (savedState != null) {
                    restoreState(savedState);
                }
            }
        }

        // The kept Bundle is emptied and the file deleted, so old state is restored only once.
        if (savedState != null)
            savedState.clear();

        widgetStore.deleteFile(getActivity(),
                getString(R.string.bundle_savestate_filename));

        minDistanceThreshold = this.signalMonitor.minDistance;
        accuracyThreshold = this.signalMonitor.maxAccuracy;

        // -1 makes the first location register sensors if gating is on, and keeps the quality name
        // out of the count label until then.
        motionLevel = -1;
        unitSystem = this.signalMonitor.unitSystem;
        motionDetected = true;

        if (updatesToggle != null) {

            if (pendingRestore)
                updatesToggle
                        .setChecked(locationRequested);
            else
                updatesToggle.setChecked(true);
        }

        // The measurement line width is scaled from textSizeSp.
        measurementLineWidth = (int) CellInfoUtils.scaleByDensity(getActivity()
                .getResources(), textSizeSp);

        linkLineWidth = (int) CellInfoUtils.scaleByDensity(getActivity()
                .getResources(), linkWidthDp);

        // mapUtility starts with its overlays shown when markers are hidden, and toggleLayer then
        // sets the controls to match.
        mapUtility = new SignalHistoryMapUtility(themedContext,
                rootView, getViewLifecycleOwner(), !showMarkers);

        toggleLayer(showMarkers);

        return rootView;
    }

    /**
     * When the activity is finishing, the state file is deleted; the map, sensors and client are
     * released and all lists emptied.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        boolean finishing = getActivity() != null && ((Arxikh) getActivity()).isFinishing();

        if (finishing)
            widgetStore.deleteFile(getActivity(),
                    getString(R.string.bundle_savestate_filename));

        if (mapView != null)
            mapView.onDestroy();

        unregisterSensors();

        if (useFusedApi) {
            if (apiClient != null)
                apiClient.disconnect();
        }

        clearCellData();
        System.gc();
    }

    /**
     * Saves state to a file for the next onCreateView unless the activity is finishing or
     * skipStateSave is set; mapView is destroyed and set to null here, so onDestroy skips it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        permissionDenied = false;

        boolean finishing = getActivity() != null && ((Arxikh) getActivity()).isFinishing();

        mapUtility.cleanup();

        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }

        if (!skipStateSave && !finishing) {
            savedState = new Bundle();
            savedState = saveStateBundle(savedState);
            widgetStore.writeBundle(getActivity(), savedState,
                    getString(R.string.bundle_savestate_filename));
        } else {
            savedState = null;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null)
            mapView.onLowMemory();
    }

    /**
     * Keeps the camera and zoom for configureMap, then clears and releases the map, so onResume's
     * setupMap fetches it again and the stored data is redrawn. Running tasks are cancelled and
     * phone-state updates stop.
     */
    @Override
    public void onPause() {

        super.onPause();
        skipStateSave = false;

        mapReady = false;

        if (cellLoadTask != null)
            cellLoadTask.cancel(true);

        if (mlsLookupTask != null)
            mlsLookupTask.cancel(true);

        if (googleMap != null) {
            lastCameraPosition = googleMap.getCameraPosition();
            zoomLevel = googleMap.getCameraPosition().zoom;
        } else
            lastCameraPosition = null;

        if (googleMap != null
                && PermissionChecker.getInstance().hasLocationPermission(getContext())) {
            googleMap.setMyLocationEnabled(false);
        }

        if (mapView != null)
            mapView.onPause();

        if (googleMap != null) {

            overlayManager.stop();
            googleMap.clear();
            googleMap = null;
        }

        ((TelephonyManager) getActivity().getSystemService(
                Context.TELEPHONY_SERVICE)).listen(signalListener,
                PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Shows or hides the save button (INVISIBLE keeps its space) and copies the lookup consent
     * into SignalMonitor.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPreferenceChangeEvent(PreferenceChangeEvent event) {
        if (event.key.equals(getString(R.string.map_save_local_logs_key)))
            saveLogButton
                    .setVisibility((((Boolean) event.value).booleanValue()) ? View.VISIBLE
                            : View.INVISIBLE);

        if (event.key.equals(getString(R.string.map_agree_to_request_mls_key)))
            signalMonitor.agreeToRequestMls = ((Boolean) event.value).booleanValue();
    }

    /**
     * For request 9357 with at least two results, the first grant decides; when granted, updates
     * restart if the toggle is on, and when denied, a dialog offers the app settings screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        int numberOfPermissions = grantResults.length;

        PermissionChecker.getInstance();

        if (requestCode == 9357 && numberOfPermissions > 0 && numberOfPermissions > 1) {

            boolean LOC = grantResults[0] == PackageManager.PERMISSION_GRANTED,
                    FINE = grantResults[1] == PackageManager.PERMISSION_GRANTED;
            if ((LOC && FINE) || (LOC)) {

                locationRequested = updatesToggle.isChecked();

                if (locationRequested) {
                    if (useFusedApi) {
                        ensureApiConnected(true);

                        startLocationUpdates();
                    } else {
                        requestLocationSettings();
                    }
                }

                showToast(R.string.permission_granted, Toast.LENGTH_SHORT);

            } else {

                permissionDenied = true;

                showConfirmDialog(R.string.permission_denied_explanation, R.string.settings, true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", "com.example.cellinfolite", null);
                        intent.setData(uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }, null);
            }
        }
    }

    /**
     * Resume order: sensors when gated, a map if none is held, MapView, center-lock toggle,
     * location updates on the active path, the my-location dot, provider warnings, labels and
     * phone state, then a location restart and a data refresh.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (motionLevel > 0)
            registerSensors();

        if (!mapReady)
            setupMap();

        if (mapView != null)
            mapView.onResume();

        if (centerLockToggle != null)
            centerLockToggle.setChecked(centerLocked);

        if (useFusedApi) {
            if (apiClient != null && apiClient.isConnected() && locationRequested)
                startLocationUpdates();
        } else if (locationRequested && permissionHelper.hasLocationPermission(getContext())) {
            requestLocationSettings();
        }

        if (maxMeasurements > 210 || maxCellHistory > 42) {
            try {
                throw new Exception("Kill app from FragmentMap onResume()");

            } catch (Exception e) {

                e.printStackTrace();

                AnalyticsTracker.getInstance(
                        Global1.instance).logException(e, null);

                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        }

        if (googleMap != null && locationRequested
                && PermissionChecker.getInstance().hasLocationPermission(getContext()))

            if (!googleMap.isMyLocationEnabled())
                googleMap.setMyLocationEnabled(true);

        checkLocationProviders();
        updateLatLngLabel();
        updateMeasurementCount();
        listenPhoneState();

        refreshAll();
        refreshData();
    }

    /**
     * The framework Bundle gets the MapView's state plus the same data saveStateBundle writes for
     * onDestroyView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mapView != null)
            mapView.onSaveInstanceState(outState);

        if (outState != null) {
            saveStateBundle(outState);
        }
    }

    /**
     * Detects motion between locations from the accelerometer. A low-pass filter (0.7 old, 0.3
     * new) tracks gravity, the remainder is linear acceleration, and its squared length is
     * compared with motionThreshold: (0.5, 0.5, 0.5) gives 0.75, enough at level 3 (0.08) but not
     * at level 2 (1.0). Once motion is seen, events are ignored until the next location clears the
     * flag.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        if (this.motionLevel == 0 || this.motionDetected)
            return;

        float speedUnitFactor;
        String unitName;

        gravityFilter[0] = 0.7f * gravityFilter[0] + 0.3f * event.values[0];
        gravityFilter[1] = 0.7f * gravityFilter[1] + 0.3f * event.values[1];
        gravityFilter[2] = 0.7f * gravityFilter[2] + 0.3f * event.values[2];

        linearAccel[0] = event.values[0] - gravityFilter[0];
        linearAccel[1] = event.values[1] - gravityFilter[1];
        linearAccel[2] = event.values[2] - gravityFilter[2];

        if (this.unitSystem == 0) {

            unitName = getString(R.string.kph);
            speedUnitFactor = 3.6f;
        } else {

            unitName = getString(R.string.mph);
            speedUnitFactor = 2.236936f;
        }

        float a = linearAccel[0] * linearAccel[0] + linearAccel[1]
                * linearAccel[1] + linearAccel[2] * linearAccel[2];
        if (a >= this.motionThreshold) {
            this.motionDetected = true;
            String speedStr = String.format(Locale.US, "%.1f %s",
                    speedMps * speedUnitFactor, unitName);

            speedLabel.setText(speedStr);
        }
    }

    /**
     * This registration pairs with EventBus.getDefault().unregister(this) in onStop. The SIM label is shown only
     * when there is more than one SIM.
     */
    @Override
    public void onStart() {
        super.onStart();

        EventBus.getDefault().register(MapTabFragment.this);

        if (mapView != null)
            mapView.onStart();

        boolean wasPending = pendingRestore;
        pendingRestore = false;

        if (useFusedApi) {

            ensureApiConnected(false);
        }

        if (permissionHelper.hasLocationPermission(getContext())) {
            // The toggle state decides whether updates are wanted after a restart.
            locationRequested = updatesToggle.isChecked();
        }

        simCount = signalMonitor.getSimCount(getActivity());
        selectedSim = signalMonitor.firstSim;

        if (selectedSim == 1) {

            simIndexes = new int[]{0, 0};
        } else {
            simIndexes = new int[]{1, 1};
        }

        if (simCount > 1) {
            simLabel.setVisibility(View.VISIBLE);
            if (selectedSim == 1)
                simLabel.setText(R.string.sim1);
            else
                simLabel.setText(R.string.sim2);
        } else {

            simLabel.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * pendingRestore is cleared just before both checks, so each stop ends location updates and
     * resets the gauges and location, and on the GoogleApiClient path disconnects. With
     * locationRequested false by then, showUpdateStatus shows "updates off" unless an export
     * picker just opened.
     */
    @Override
    public void onStop() {
        super.onStop();

        boolean stopFlag = signalMonitor.stopFlag;

        EventBus.getDefault().unregister(this);

        pendingRestore = false;

        unregisterSensors();

        if (!pendingRestore) {
            locationRequested = false;

            if (signalMonitor.gaugeStyle < 3)
                resetGauges(gauges);

            if (useFusedApi) {
                stopLocationUpdatesStatic();
            } else
                stopLocationUpdates();
        }

        if (!pendingRestore) {
            if (useFusedApi) {
                if (apiClient != null)
                    apiClient.disconnect();
            }

            resetLocation();
        }

        showUpdateStatus(locationRequested);

        if (mapView != null)
            mapView.onStop();
    }

    /**
     * Events for which appliesTo(7) is false are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateDataEvent(UpdateDataEvent event) {

        if (!event.appliesTo(7))
            return;

        refreshData();
    }

    /**
     * Overlay search radius is (index + 1) × 500, so index 2 gives 1500, and the site count is
     * index + 1; the overlay is then refreshed.
     */
    public void applyZoomSettings(int measDefaultZoom, int mapInitCalc) {

        TeldaRixMapManager.setSearchRadius((measDefaultZoom + 1)
                * 500, getActivity());
        TeldaRixMapManager.setMaxSiteCount((mapInitCalc + 1), getActivity());

        overlayManager.updateAll();
    }

    /**
     * Applies a pending units change once, then refreshes the header and gauges.
     */
    public void refreshData() {


        if (this.signalMonitor.unitsChanged) {

            syncSimOption(this.signalMonitor.unitsOption);
            this.signalMonitor.unitsChanged = false;
        }

        refreshGauges();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
    }

    /**
     * Turns a location into a measurement: take the selected SIM's serving cell, update motion
     * gating, decide whether the location is accepted (shouldCreateMarker), create and draw the
     * measurement, link or look up its cell, move the camera, then roll the location state
     * forward.
     */
    public void onLocationUpdate(Location location) {

        if (getActivity() == null)
            return;

        if (selectedSim == 1 && signalMonitor.getPrimaryList(getContext()).size() == 0) {
            return;
        }

        if (selectedSim == 2 && signalMonitor.getSecondaryList(getContext()).size() == 0) {
            return;
        }

        CellSignalInfo cellSignal = null;
        if (selectedSim == 1) {
            List<CellSignalInfo> servingCells = signalMonitor.getPrimaryList(getContext());
            if (servingCells.size() > 0) {
                cellSignal = servingCells.get(0);
            }
        } else {
            List<CellSignalInfo> servingCells = signalMonitor.getSecondaryList(getContext());
            if (servingCells.size() > 0) {
                cellSignal = servingCells.get(0);
            }
        }

        if (cellSignal == null) {

            return;
        }

        // An unavailable cell only sets the header to "--" and the count label; previousFix and
        // the cell history stay as they were.
        if (cellSignal.unavailable) {

            servingCellTypeView.setText(CellInfoUtils.colorSpan(
                    "--", Color.LTGRAY));
            updateMeasurementCount();
            return;
        }

        boolean hasMeasurements = measurements.size() > 0;

        boolean hasValidCellId = false, lookupEnabled = false, technologyChanged, changedCellId, shouldCreateMarker;

        float distanceFromPrevious;

        int newMotionLevel = signalMonitor.motionLevel;
        // Sensors register when gating turns on from off or from the initial -1, and unregister
        // when it turns off.
        if (newMotionLevel != motionLevel) {
            if (motionLevel <= 0 && newMotionLevel != 0)
                registerSensors();
            else if (motionLevel > 0 && newMotionLevel == 0) {
                unregisterSensors();
            }

            motionLevel = newMotionLevel;

            updateSpeedThreshold();
        }

        minDistanceThreshold = this.signalMonitor.minDistance;
        this.accuracyThreshold = this.signalMonitor.maxAccuracy;

        // A valid cell needs a name and a positive id; outside extendedMode the name must also
        // differ from networkTypeName(-1).
        if (cellSignal.displayName != null && cellSignal.summaryCell > 0
                && (extendedMode || !cellSignal.displayName.equals(AppConstants
                .networkTypeName(-1)))) {
            hasValidCellId = true;
        }

        // Lookups need user consent and a technology other than CDMA.
        if (this.signalMonitor.agreeToRequestMls && cellSignal.technology != null) {
            if (!cellSignal.technology.equals("CDMA")) {
                lookupEnabled = true;
            }
        }

        if (cellSignal.technology != null)
            technologyChanged = !cellSignal.technology.equals(previousTechnology);
        else
            technologyChanged = false;

        // Compared with the previous location's serving cell; previousCellId starts at -1 or at
        // the restored value.
        changedCellId = cellSignal.summaryCell != previousCellId;

        applyMapType(false);

        float incomingAccuracy = location.getAccuracy();
        float previousAccuracy;

        if (this.previousFix == null) {

            previousAccuracy = incomingAccuracy;
        } else
            previousAccuracy = previousFix.getAccuracy();

        // The worse of the new and previous accuracy is tested: 15 m now after 40 m before gives
        // 40, which fails a 30 m limit and rejects the location.
        float accuracy = incomingAccuracy > previousAccuracy ? incomingAccuracy : previousAccuracy;

        if (accuracy > this.accuracyThreshold) {

            shouldCreateMarker = false;
            distanceFromPrevious = 0.0f;
        } else {

            // With earlier measurements and a previous accepted location, a move shorter than the
            // minimum distance is accepted only when a valid cell changed technology or id;
            // without that history every accurate location is accepted.
            if (this.previousLocation != null && hasMeasurements) {

                distanceFromPrevious = location
                        .distanceTo(this.previousLocation);

                if (minDistanceThreshold != 0 && distanceFromPrevious < minDistanceThreshold) {

                    shouldCreateMarker = hasValidCellId && (technologyChanged || changedCellId);

                } else {
                    shouldCreateMarker = true;
                }
            } else {

                shouldCreateMarker = true;
                distanceFromPrevious = 0.0f;
            }

        }

        // A jump of more than twice the accuracy, with accuracy under 20 m, counts as motion, for
        // example 10 m accuracy and a 25 m move. When neither cell nor technology changed and
        // measurements exist, acceptance also needs motion.
        if (this.motionLevel > 0) {

            if (accuracy < 20.0f && distanceFromPrevious > accuracy * 2.0f)

                this.motionDetected = true;

            if (!technologyChanged && !changedCellId && hasMeasurements)

                shouldCreateMarker = shouldCreateMarker && this.motionDetected;
        }

        // The location's reported speed, which formatSpeed may replace or zero.
        speedMps = location.getSpeed();
        String speedStr = formatSpeed(location, previousFix, speedMps,
                mapTypeStyle);

        speedLabel.setText(speedStr);

        // Cleared after each location, so the next one needs new motion.
        if (this.motionLevel > 0)

            this.motionDetected = false;

        if (shouldCreateMarker) {
            currentLatLng = new LatLng(location.getLatitude(),
                    location.getLongitude());

            lastLocation = location;

        }

        // hasValidCellId is passed as the cellIdChanged flag of createMeasurement.
        currentMeasurement = createMeasurement(cellSignal, null, distanceFromPrevious,
                hasValidCellId, shouldCreateMarker);

        placeMeasurement(currentMeasurement, shouldCreateMarker);

        updateServingCellLabel(cellSignal, hasValidCellId, technologyChanged, lookupEnabled);

        // Accepted locations move the camera; others only update the lat/lng label.
        if (shouldCreateMarker) {

            updateCamera(false, true, currentLatLng, centerLocked);
        } else {

            showLocation(location);
        }

        // previousFix rolls forward on every location, previousLocation only on accepted ones, so
        // the distance test measures from the last marker.
        this.previousFix = location;

        if (shouldCreateMarker)

            this.previousLocation = lastLocation;

        if (this.previousLocation != null) {
            previousLatLng = new LatLng(
                    this.previousLocation.getLatitude(),
                    this.previousLocation.getLongitude());
        } else

            previousLatLng = null;

        // Remembered for the change tests of the next location.
        previousTechnology = cellSignal.technology;
        previousCellId = cellSignal.summaryCell;

        overlayLocation = previousLocation;


        if (overlayManager != null && previousLocation != null) {

            overlayManager.onLocationChanged(previousLocation);
        }
    }

    /**
     * Themes the controls for the map type: types 2 and 4 get white icons, light markers and light
     * text on the satellite backgrounds, others grey icons and dark text, and backgroundIndex
     * picks one of three colours. It ends by redrawing the map so markers use the new iconStyle,
     * and by redrawing style-1 gauges.
     */
    public void applyTheme(int mapType, int backgroundIndex) {
        int sdk = Build.VERSION.SDK_INT;

        if (mapType != 2 && mapType != 4) {
            iconStyle = 1;
            CellInfoUtils.setButtonBackground(updatesToggle,
                    ContextCompat.getDrawable(getContext(), R.drawable.togglebtn_updates), sdk);
            CellInfoUtils.setButtonBackground(centerLockToggle,
                    ContextCompat.getDrawable(getContext(), R.drawable.togglebtn_centermap), sdk);
            CellInfoUtils.setButtonBackground(clearMarkersButton,
                    ContextCompat.getDrawable(getContext(), R.drawable.ic_clear_markers_gray_36dp), sdk);
            CellInfoUtils.setButtonBackground(clearButton,
                    ContextCompat.getDrawable(getContext(), R.drawable.ic_close_gray_36dp), sdk);
            CellInfoUtils.setButtonBackground(saveLogButton,
                    ContextCompat.getDrawable(getContext(), R.drawable.ic_done_gray_36dp), sdk);
            CellInfoUtils.setButtonBackground(uploadButton,
                    ContextCompat.getDrawable(getContext(), R.drawable.ic_cloud_upload_gray_36dp), sdk);
            CellInfoUtils.setButtonBackground(myLocationButton,
                    ContextCompat.getDrawable(getContext(), R.drawable.ic_my_location_gray_36dp), sdk);
            CellInfoUtils.setButtonBackground(zoomInButton,
                    ContextCompat.getDrawable(getContext(), R.drawable.ic_add_gray_36dp), sdk);
            CellInfoUtils.setButtonBackground(zoomOutButton,
                    ContextCompat.getDrawable(getContext(), R.drawable.ic_remove_gray_36dp), sdk);

            int[] backgrounds = {ContextCompat.getColor(getContext(), R.color.color_map_latlng_bg),
                    ContextCompat.getColor(getContext(), R.color.color_map_latlng_bg2),
                    ContextCompat.getColor(getContext(), R.color.color_map_latlng_bg3)};

            gaugesLayout.setBackgroundColor(backgrounds[backgroundIndex]);
            mapButtonsLayout.setBackgroundColor(0);
            latLngLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.color_map_latlng));
            latLngLabel.setBackgroundColor(backgrounds[backgroundIndex]);
            speedLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.color_map_latlng));
            speedLabel.setBackgroundColor(backgrounds[backgroundIndex]);
            measCountLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.color_map_latlng));
            measCountLabel.setBackgroundColor(backgrounds[backgroundIndex]);
            uploadLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.color_map_latlng));
            uploadLabel.setBackgroundColor(backgrounds[backgroundIndex]);
            mlsUploadLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.color_map_latlng));
            mlsUploadLabel.setBackgroundColor(backgrounds[backgroundIndex]);
            btsFoundLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.color_red));
            btsFoundLabel.setBackgroundColor(backgrounds[backgroundIndex]);

            if (signalMonitor.gaugeStyle == 1) {
                for (int i = 0; i < gauges.length; i++) {
                    gauges[i].setColors(ContextCompat.getColor(getContext(), R.color.color_blue),
                            ContextCompat.getColor(getContext(), R.color.color_black),
                            ContextCompat.getColor(getContext(), R.color.color_brown),
                            ContextCompat.getColor(getContext(), R.color.color_gray_light));
                }
            }
        } else {
            iconStyle = 2;
            CellInfoUtils.setButtonBackground(updatesToggle,
                    ContextCompat.getDrawable(getContext(), R.drawable.togglebtn_updates_white), sdk);
            CellInfoUtils.setButtonBackground(centerLockToggle,
                    ContextCompat.getDrawable(getContext(), R.drawable.togglebtn_centermap_white), sdk);
            CellInfoUtils.setButtonBackground(clearMarkersButton,
                    ContextCompat.getDrawable(getContext(), R.drawable.ic_clear_markers_white_36dp), sdk);
            CellInfoUtils.setButtonBackground(clearButton,
                    ContextCompat.getDrawable(getContext(), R.drawable.ic_close_white_36dp), sdk);
            CellInfoUtils.setButtonBackground(saveLogButton,
                    ContextCompat.getDrawable(getContext(), R.drawable.ic_done_white_36dp), sdk);
            CellInfoUtils.setButtonBackground(uploadButton,
                    ContextCompat.getDrawable(getContext(), R.drawable.ic_cloud_upload_white_36dp), sdk);
            CellInfoUtils.setButtonBackground(myLocationButton,
                    ContextCompat.getDrawable(getContext(), R.drawable.ic_my_location_white_36dp), sdk);
            CellInfoUtils.setButtonBackground(zoomInButton,
                    ContextCompat.getDrawable(getContext(), R.drawable.ic_add_white_36dp), sdk);
            CellInfoUtils.setButtonBackground(zoomOutButton,
                    ContextCompat.getDrawable(getContext(), R.drawable.ic_remove_white_36dp), sdk);

            int[] backgrounds = {ContextCompat.getColor(getContext(), R.color.color_map_satellite_latlng_bg),
                    ContextCompat.getColor(getContext(), R.color.color_map_satellite_latlng_bg2),
                    ContextCompat.getColor(getContext(), R.color.color_map_satellite_latlng_bg3)};

            gaugesLayout.setBackgroundColor(backgrounds[backgroundIndex]);
            mapButtonsLayout.setBackgroundColor(Color.parseColor("#3f000000"));
            latLngLabel.setTextColor(Color.WHITE);
            latLngLabel.setBackgroundColor(backgrounds[backgroundIndex]);
            speedLabel.setTextColor(Color.YELLOW);
            speedLabel.setBackgroundColor(backgrounds[backgroundIndex]);
            measCountLabel.setTextColor(Color.WHITE);
            measCountLabel.setBackgroundColor(backgrounds[backgroundIndex]);
            uploadLabel.setTextColor(Color.WHITE);
            uploadLabel.setBackgroundColor(backgrounds[backgroundIndex]);
            mlsUploadLabel.setTextColor(Color.WHITE);
            mlsUploadLabel.setBackgroundColor(backgrounds[backgroundIndex]);
            btsFoundLabel.setTextColor(Color.RED);
            btsFoundLabel.setBackgroundColor(backgrounds[backgroundIndex]);

            if (signalMonitor.gaugeStyle == 1) {
                for (int i = 0; i < gauges.length; i++) {
                    gauges[i].setColors(ContextCompat.getColor(getContext(), R.color.title_color_default),
                            ContextCompat.getColor(getContext(), R.color.tick_large_num_color_default),
                            ContextCompat.getColor(getContext(), R.color.lcd_text_color_default),
                            ContextCompat.getColor(getContext(), R.color.deikths_riza_color_default));
                }
            }
        }

        refreshMapAfterSwitch();

        if (signalMonitor.gaugeStyle == 1) {
            for (int i = 0; i < gauges.length; i++) {
                gauges[i].redraw(true);
            }
        }
    }

    private void removeOldestMeasurement(int index) {

        measurements.remove(index);
    }

    private void clearMeasurementBuffers() {

        markerPairs.clear();
    }

    private void clearMeasurements() {

        measurements.clear();
    }

    /**
     * Each result's last location is stored as lastLocation and run through onLocationUpdate;
     * earlier locations in the same batch are not used.
     */
    private void registerLocationCallback() {
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                lastLocation = locationResult.getLastLocation();
                onLocationUpdate(lastLocation);
            }
        };
    }

    private int getOrientation() {
       return  getActivity().getResources().getConfiguration().orientation;
    }

    /**
     * Only restarts location updates with the current settings.
     */
    public void refreshAll() {
        restartUpdates();
    }

    public void syncSimOption(int unitsOption) {
        unitSystem = signalMonitor.unitSystem;
    }

    /**
     * Writes measurements to the document picked for request 50.
     */
    public void saveMeasurements(Uri uri) {
        saveMeasurementsTo(uri, measurements);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    /**
     * Writes cells to the document picked for request 60; the measurement list only shapes the
     * message.
     */
    public void saveBts(Uri uri) {
        saveCellLocationsTo(uri, measurements);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Request code 3424 comes from the resolution started in requestLocationSettings. Codes 50
     * (measurements) and 60 (cell locations) bring the document chosen for an export; the host
     * activity forwards all three here. The write permission on the document is kept, so that
     * hasUriPermission finds it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 3424 && resultCode == 0) {

            requestLocationUpdates();
        } else if ((requestCode == 50 || requestCode == 60) && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null && getActivity() != null) {
            Uri uri = data.getData();
            getActivity().getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            if (requestCode == 50)
                saveMeasurements(uri);
            else
                saveBts(uri);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLocationChanged(Location location) {
        onLocationUpdate(location);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Looks up a cell's position over HTTP. onPreExecute, on the main thread, builds mlsCell from
     * the serving cell and marks a lookup as running; doInBackground posts mlsCell's request JSON,
     * and onPostExecute stores the returned position and merges the record into cells. Cancelling
     * or finishing clears mlsInProgress.
     */
    private class MlsLookupTask extends AsyncTask<String, Integer, Boolean> {
        private String responseBody;

        private CellSignalInfo cellInfo;

        public MlsLookupTask(CellSignalInfo cell) {

            cellInfo = cell;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // mlsCell may have been cleared by resetLocation since onPreExecute; the lookup then
            // fails at once.
            if (mlsCell == null)
                return Boolean.FALSE;

            try {
                // The endpoint joins three string resources.
                String endpoint = getString(R.string.url_main_mozilla_mls)
                        + getString(R.string.mls_geolocate1)
                        + getString(R.string.my_mozilla_mls_API_key);

                responseBody = CellInfoUtils.postRequest(endpoint, mlsCell.toRequestJson(0).toString());

            } catch (Exception e) {
                responseBody = null;
            }

            // A thrown error or an empty body counts as failure.
            return responseBody != null && !responseBody.equals("");
        }

        @Override
        protected void onCancelled(Boolean result) {

            super.onCancelled(result);
            setLoading(false);
        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);

            // A body without location or accuracy leaves mlsCell as it was, which leads to the
            // problem message below when it has no location.
            if (result) {
                try {
                    JSONObject json = new JSONObject(responseBody);
                    JSONObject location = json.getJSONObject("location");

                    double lat = location.getDouble("lat");
                    double lng = location.getDouble("lng");
                    int accuracy = json.getInt("accuracy");
                    mlsCell.location = new LatLng(lat, lng);
                    mlsCell.accuracy = accuracy;

                } catch (Exception e) {
                    // keep whatever location the cell already had
                }

                if (mlsCell != null && mlsCell.location != null) {
                    int matchIndex = findCellIndex(mlsCell);

                    if (btsFoundLabel != null) {
                        btsFoundLabel.setText("");
                    }

                    // -2 means an equal or better copy is stored, so only the link is drawn.
                    // Otherwise an outdated copy is removed, the new record is stamped and drawn,
                    // and the oldest cell is dropped at the cap, so 40 stored cells become 39 plus
                    // the new one.
                    if (matchIndex != -2) {
                        if (matchIndex >= 0)
                            cells.remove(matchIndex);

                        mlsCell.timestamp = System.currentTimeMillis();
                        mlsCell.timeHuman = CellInfoUtils.formatTimestamp(mlsCell.timestamp, 3);

                        drawCellMarker(mlsCell);

                        drawLinkedCell(mlsCell, lastMarker);

                        if (cells.size() >= maxCellHistory)
                            cells.remove(0);

                        cells.add(mlsCell);

                        if (getActivity() != null)
                            updateMeasurementCount();

                    } else {

                        drawLinkedCell(mlsCell, lastMarker);
                    }
                } else {

                    if (getActivity() != null) {
                        TextView textView = btsFoundLabel;
                        if (textView != null) {
                            textView.setText(getString(R.string.problem));
                        }
                    }
                }
            } else {

                if (getActivity() != null) {
                    TextView textView = btsFoundLabel;
                    if (textView != null) {
                        textView.setText(getString(R.string.noBTSlocfound));
                    }
                }
            }

            setLoading(false);
        }

        @Override
        protected void onPreExecute() {

            setLoading(true);
            mlsCell = new CellRecord(false, cellInfo);
            btsFoundLabel.setText(getString(R.string.searchingBTS));
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            setLoading(false);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        void setLoading(boolean loading) {

            mlsInProgress = loading;
        }
    }

    /**
     * Draws many stored measurements without blocking the UI. doInBackground waits 1200 ms, fills
     * markerPairs with options only, then publishes growing counts; each onProgressUpdate, on the
     * main thread, draws the pairs between the previous and new count, newest first. For 150 items
     * the counts are 20, 80, 140 and 150, 1200 ms apart.
     */
    private class MarkerBuildTask extends AsyncTask<String, Integer, Boolean> {

        int progressCount;
        long startTime;
        /**
         * First batch of 20, then steps of 60, each after stepDelayMs.
         */
        int initialDelayMs = 1200;
        int stepDelayMs = 1200;
        int batchSize = 20;
        int batchStep = 60;
        int drawnCount = 0;
        int totalCount;

        ArrayList<CellMeasurement> measurementSource;

        MarkerBuildTask(ArrayList<CellMeasurement> cells, int total) {

            totalCount = total;
            measurementSource = cells;
        }

        @Override
        protected Boolean doInBackground(String... params) {

            if (googleMap == null || isCancelled()) {
                if (!isCancelled())
                    cancel(true);

                return Boolean.FALSE;
            }

            try {
                Thread.sleep(initialDelayMs);
            } catch (InterruptedException e1) {

                e1.printStackTrace();
            }

            // The list may have shrunk since the task was created.
            totalCount = Math.min(totalCount, measurementSource.size());

            drawMeasurements(
                    measurementSource, totalCount, false);

            int progress = Math.min(batchSize, totalCount);
            publishProgress(progress);

            // 20 items or fewer are finished by the first update.
            if (progress == totalCount)
                return Boolean.TRUE;

            if (progress + batchStep <= totalCount) {
                for (int i = progress + batchStep; i <= totalCount; i = i
                        + batchStep) {
                    try {
                        Thread.sleep(stepDelayMs);
                    } catch (InterruptedException e) {

                        e.printStackTrace();
                    }

                    publishProgress(i);
                    progress = i;
                }
            }

            if (progress != totalCount) {
                try {
                    Thread.sleep(stepDelayMs);
                } catch (InterruptedException e) {

                    e.printStackTrace();
                }

                publishProgress(totalCount);
            }

            return Boolean.TRUE;

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (googleMap == null || isCancelled()) {
                if (!isCancelled())
                    cancel(true);

                return;

            }

            int listSize = markerPairs.size();
            progressCount = values[0];

            int quantity = progressCount - drawnCount;

            // markers are drawn from the newest measurement backwards
            for (int i = drawnCount, n = drawnCount + quantity; i < n
                    && i < totalCount; i++) {
                // Progress counts from the newest: i = 0 maps to index totalCount - 1, and indices
                // beyond markerPairs are skipped.
                int index = totalCount - 1 - i;

                if (index >= listSize) {
                    continue;
                }

                MarkerOptions baseOptions = markerPairs.get(index).getMarkerOptions();
                PolylineOptions detailOptions = markerPairs.get(index).getPolylineOptions();

                Polyline polyline = null;
                Marker marker = null;

                if (baseOptions != null && showMarkers)
                    marker = googleMap.addMarker(baseOptions);

                if (detailOptions != null && showMarkers)
                    polyline = googleMap.addPolyline(detailOptions);

                // Storing the drawn objects lets removeMeasurementAt and the clears remove them
                // later.
                markerPairs.set(index, new MapOverlayOptions(baseOptions, marker, detailOptions, polyline));
            }

            drawnCount += quantity;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // With nothing to draw the task cancels itself, so AsyncTask calls onCancelled instead
            // of onPostExecute.
            if (totalCount == 0) {
                cancel(true);
            }


            startTime = System.currentTimeMillis();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onCancelled(Boolean result) {

            super.onCancelled(result);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }
}
