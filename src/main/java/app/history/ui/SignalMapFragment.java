/*
 * Shows a map of mobile signal data with toggles for signal pins, a crowdsourced layer and a
 * carrier picker, and lets the user draw a free-hand area and save it under a name. Setup runs in
 * onCreate (arguments, permissions, singletons, a background handler thread and event bus
 * registration), then onCreateView and onViewCreated, which build the controls and, 100 ms later
 * on the main handler, the map itself. A drawing starts in enterDrawingMode, collects touch points
 * through the overlay listener and becomes a polygon in finishDrawing. It is then named in a
 * dialog and stored on the background thread before clearDrawing restores the panels. Blocking
 * socket checks and zone storage run on that background handler, and their results are posted back
 * to the main-thread handler. Event bus subscribers and listener callbacks keep the panels, bottom
 * sheet and toggles in step with map state, and a three-step tutorial, gated by a stored
 * preference, walks through the same drawing flow.
 */
package app.history.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.libraries.places.api.Places;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;
import com.pelmelix.signalhistory.activity.FragmentHolderActivity;
import com.pelmelix.signalhistory.maps.utils.DrawUtils;
import com.pelmelix.signalhistory.maps.utils.MapViewUtility;
import com.pelmelix.signalhistory.maps.utils.NetworkSignalMonitor;
import com.pelmelix.signalhistory.maps.views.FreeDrawView;
import com.pelmelix.signalhistory.maps.views.SignalBottomExpandView;
import com.pelmelix.signalhistory.maps.views.MapLevelSelector;

import app.chart.AnalyticsTracker;
import app.chart.EventKeys;
import app.chart.HandlerThreads;

import app.location.PermissionChecker;
import app.location.ViewScaler;

import com.melrotia.cellinfolite.R;

import signal.map.SignalMonitor;
import signal.map.ZoneManager;

import events.BottomSheetStateEvent;
import events.CarrierChangedEvent;
import events.CarrierListEmptyEvent;
import events.CrowdSourceStateEvent;
import events.DrawingClearedEvent;
import events.DrawingStartedEvent;
import events.MapToggleType;
import events.MapZoomEvent;
import events.MyLocationRequestEvent;
import events.PanelsHiddenEvent;
import events.PanelsShownEvent;
import events.PermissionRequestEvent;
import events.ToggleEvent;

import listeners.CsiLayerListener;
import listeners.MapActionListener;
import listeners.SignalInfoListener;

import events.LocationPermissionEvent;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registers itself as the signal callback with the signal monitor in onCreate, as the listener of
 * the level selector in initViews, and as the action and click listener of the map utility in
 * initMapView.
 */
public class SignalMapFragment extends Fragment implements SignalInfoListener, MapActionListener,
        CsiLayerListener, GoogleMap.OnMapClickListener {

    RelativeLayout mapContainer;
    /**
     * Receives the drawing touches; it is looked up in initMapView, so setupDrawTouch must run
     * after that lookup.
     */
    FrameLayout touchOverlay;
    /**
     * Shown while a zone is being stored; its empty click listener swallows taps so they don't
     * reach the map underneath.
     */
    RelativeLayout loadingOverlay;
    /**
     * Visible only while the last crowd state event carried 0.
     */
    View crowdLayer;
    ImageView toggleImage;
    View collapseView;
    LinearLayout bottomPanel;
    SignalBottomExpandView bottomExpandView;
    View rootView;
    View zoomWarning;
    TextView zoomWarningText;
    /**
     * Hidden by initMapView once the map view has been attached.
     */
    View loadingPlaceholder;

    /**
     * Created late, inside initMapView's delayed post, so every lifecycle forward checks it for
     * null first.
     */
    MapView mapView;
    /**
     * Polygon of the last finished drawing; resetDrawing and clearDrawing both remove it from the
     * map, but only clearDrawing also drops the reference.
     */
    Polygon polygonOverlay;
    MapViewUtility mapUtility;
    private AnalyticsTracker eventLogger;
    NetworkSignalMonitor mapInitializer;

    /**
     * Background handler thread created in onCreate and passed to HandlerThreads.quitHandler in
     * onDestroy; the socket checks and zone saves run on it so they don't block the UI.
     */
    private Handler mapThreadHandler;
    ZoneManager polygonStore;
    //Released while the page is paused and acquired again on resume
    SignalMonitor networkHelper;

    /**
     * Static, so shared by all instances; set true by enterDrawingMode and false by clearDrawing.
     */
    static boolean tutorialActive;
    /**
     * Stays -1 until startTutorial sets it to 0; each showTutorialStep call that acts advances it
     * by one, and from 3 upward no step matches.
     */
    int tutorialStep = -1;
    LinearLayout tutorialLayout;
    View startButton;
    View tutorialNextButton;
    RelativeLayout mapOverlayContainer;
    RelativeLayout topPanel;
    ImageButton locationButton;
    TextView carrierText;
    ImageButton clearSelectionButton;
    ToggleButton pinsToggle;
    ToggleButton crowdsourcedToggle;
    ToggleButton myLocationToggle;
    ImageView crowdsourcedIcon;
    MapLevelSelector signalOverlay;
    RelativeLayout carrierButtonLayout;
    RelativeLayout savedAreaLayout;

    Dialog nameDialog;
    Dialog infoDialog;
    Dialog backgroundPermissionDialog;
    /**
     * Map coordinates of the finished shape: cleared on each new touch-down, filled by
     * finishDrawing from drawnPoints, then handed to the name dialog and on to saveArea.
     */
    ArrayList<LatLng> selectedLatLngs = new ArrayList<>();
    //Screen points of the shape currently being drawn
    List<Point> drawnPoints = new ArrayList<>();

    /**
     * Read only as the fallback for the tutorial preference, so with nothing stored the tutorial
     * shows whenever this argument, default true, is true.
     */
    boolean hasSavedArea;

    /**
     * Static flag read by the touch listener; while it is false, touches on the overlay are not
     * consumed and reach the map.
     */
    static boolean drawEnabled;
    /**
     * Set to this fragment's theme wrapper in onCreate and set back to null in onDestroy; being
     * static, it holds whatever the last instance to run either method set.
     */
    public static ContextThemeWrapper themeContext = null;
    ContextThemeWrapper themeWrapper;

    /**
     * Applied as top padding to the overlay container and the my-location toggle once their first
     * layout pass has finished.
     */
    int mapPaddingTop = 0;
    boolean showSignalPins = true;
    /**
     * Flipped by toggleCrowdsourced after a reachability check and forced false by the empty
     * carrier list event; applyCrowdsourcedToggle leaves it unchanged, so the toggle widget's
     * checked state can differ from it.
     */
    public boolean crowdsourcedEnabled = false;
    String selectedCarrier = null;
    boolean hasActionBar;
    /**
     * From the isCsiLayerAllowed argument (default true); it decides whether a crowdsourced toggle
     * click calls toggleCrowdsourced or applyCrowdsourcedToggle.
     */
    boolean csiLayerAllowed;

    /**
     * Bound to the looper of the thread that constructs the fragment; runnables posted from the
     * background thread run here, and onDestroy drops any that are still pending.
     */
    private Handler uiHandler = new Handler();
    PermissionChecker permissionChecker;

    /**
     * Latest value from onSignalInfo; its network codes seed the map's carrier when the map has
     * none yet.
     */
    MobileNetworkSignalInfo signalInfo = null;

    /**
     * The -1 start value differs from any state, so the first crowd state event always applies.
     */
    int lastCrowdState = -1;

    /**
     * Tracks whether the control panels are on screen; onMapClick and hideBottomSheet read it to
     * choose between showing the panels and acting on the sheet.
     */
    boolean panelsShown = true;
    boolean hasLocationPermission = false;
    boolean hasBackgroundLocation = false;
    /**
     * Given to every control that needs location permission while it is missing, so a click posts
     * a permission request event instead of acting.
     */
    public View.OnClickListener permissionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            EventBus.getDefault().post(new PermissionRequestEvent("PERMISSION_ACCESS_LOCATION"));
        }
    };

    /**
     * Slides the view by distance pixels along X while fading it out, then sets it GONE; the
     * listener removes itself at the end so later animations on the same view don't hide it again.
     */
    private void hideViewHorizontally(final View view, int distance) {
        view.animate().translationX(distance).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                view.setVisibility(View.GONE);
                view.animate().setListener(null);
            }
        });
    }

    /**
     * Makes the view visible before animating, so the slide back to its laid-out position and the
     * fade-in can be seen.
     */
    private void showViewHorizontally(final View view) {
        view.setVisibility(View.VISIBLE);
        view.animate().translationX(0f).alpha(1.0f);
    }

    /**
     * Vertical form of hideViewHorizontally; callers pass a negative distance for top views, so
     * they leave upward, and a positive one for bottom views.
     */
    private void hideViewVertically(final View view, int distance) {
        view.animate().translationY(distance).alpha(0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setVisibility(View.GONE);
                view.animate().setListener(null);
            }
        });
    }

    private void showViewVertically(final View view) {
        view.setVisibility(View.VISIBLE);
        view.animate().translationY(0f).alpha(1.0f);
    }

    /**
     * Used by the redraw button: it removes the shown polygon, swaps the redraw button back for
     * the draw toggle with its active icon, and hides the save button ready for a new stroke.
     */
    private void resetDrawing()  {
        if (polygonOverlay != null) {
            polygonOverlay.remove();
        }

        collapseView.setVisibility(View.GONE);
        toggleImage.setImageResource(R.drawable.ic_draw_active);
        toggleImage.setVisibility(View.VISIBLE);
        hideViewVertically(startButton, startButton.getHeight());
    }

    /**
     * Builds the intent that opens FragmentHolderActivity with whichFragment set to Custom Area
     * Item, and calls selectLast on the ZoneManager before returning it.
     */
    public static Intent createCustomAreaIntent(Context applicationContext) {
        Bundle bundle = new Bundle();
        bundle.putString("whichFragment", "Custom Area Item");
        Intent intent = new Intent(applicationContext, FragmentHolderActivity.class);
        intent.putExtras(bundle);
        ZoneManager.getInstance(applicationContext).selectLast();
        return intent;
    }

    /**
     * Turns the raw stroke into a map polygon. Points are trimmed from the end of drawnPoints
     * until DrawUtils no longer reports a self-intersection, or until the list is empty. For
     * example, 50 points whose last 6 make the check fail end up as 44. The rest are projected to
     * coordinates with the map's projection at touch-up.
     */
    private void finishDrawing()  {

        //Trim points from the end while the shape check holds
        ListIterator<Point> it = drawnPoints.listIterator(drawnPoints.size());

        // The iterator starts past the last element, so each pass of previous() and remove() drops
        // the current last point; an emptied list breaks the loop.
        if (DrawUtils.hasSelfIntersection(drawnPoints))  {
            do  {
                if (it.hasPrevious())  {
                    it.previous();
                    it.remove();
                } else  {
                    break;
                }
            } while (DrawUtils.hasSelfIntersection(drawnPoints));
        }

        //Setup the polygon options with lat/lng coords configured
        PolygonOptions polygonOptions = new PolygonOptions();

        // Appends to selectedLatLngs, which the touch-down already cleared, so the list holds only
        // this stroke.
        for (Point p : drawnPoints)  {
            selectedLatLngs.add(mapUtility.getMap().getProjection().fromScreenLocation(p));
        }

        polygonOptions.addAll(selectedLatLngs);
        polygonOptions.strokeColor(getResources().getColor(R.color.area_stroke));
        polygonOptions.strokeWidth(7);
        polygonOptions.fillColor(getResources().getColor(R.color.area_fill));
        // Kept in polygonOverlay so that resetDrawing or clearDrawing can take it off the map
        // later.
        polygonOverlay = mapUtility.getMap().addPolygon(polygonOptions);

        showPolygonResult();
    }

    /**
     * Turns drawing off, swaps the draw toggle for the redraw button and brings up the save
     * button; while the tutorial is at step 2, this call shows the step that highlights the save
     * button.
     */
    private void showPolygonResult()  {
        drawEnabled = false;
        collapseView.setVisibility(View.VISIBLE);
        toggleImage.setVisibility(View.GONE);
        showViewVertically(startButton);
        showTutorialStep();
    }

    /**
     * Leaves drawing mode completely: it turns map gestures back on, restores all panels, hides
     * the save and saved-area views, posts DrawingClearedEvent and removes the polygon. It runs
     * after a zone is stored and when the tutorial is skipped.
     */
    private void clearDrawing()  {
        tutorialActive = false;
        mapUtility.setMapInteractionEnabled(true);
        panelsShown = true;
        drawEnabled = false;

        hideViewVertically(startButton, startButton.getHeight());
        hideViewVertically(savedAreaLayout, -savedAreaLayout.getHeight());
        hideViewVertically(startButton, startButton.getHeight());
        showViewVertically(myLocationToggle);
        showViewVertically(mapOverlayContainer);
        showViewVertically(topPanel);
        showViewVertically(bottomPanel);

        collapseView.setVisibility(View.GONE);
        toggleImage.setVisibility(View.VISIBLE);

        EventBus.getDefault().post(new DrawingClearedEvent());

        restoreView(startButton);

        if (polygonOverlay != null)  {
            polygonOverlay.remove();
            polygonOverlay = null;
        }
    }



    /**
     * Slides the four control groups off their nearest screen edges and posts PanelsHiddenEvent;
     * onMapClick calls it for a plain tap, and showPanels reverses it.
     */
    private void hidePanels() {
        panelsShown = false;

        hideViewVertically(myLocationToggle, myLocationToggle.getHeight());
        hideViewVertically(mapOverlayContainer, -mapOverlayContainer.getHeight());
        hideViewVertically(topPanel, -topPanel.getHeight());
        hideViewVertically(bottomPanel, bottomPanel.getHeight());

        EventBus.getDefault().post(new PanelsHiddenEvent());
    }

    //Checks whether there is an active, connected network
    private boolean isNetworkConnected() {
        // Runs on the calling thread; whenReachable reads it on the main thread before posting the
        // socket checks.
        ConnectivityManager cm = (ConnectivityManager)getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    //Determines if we are able to connect to the DNS server that the reachability_primary_host setting names
    private boolean canReachGoogleDns() {
        try {
            Socket socket = new Socket();
            // Opens a TCP connection to port 53 with a 1500 ms limit and closes it at once; any
            // IOException, including a timeout or a host name that can't be resolved, counts as
            // unreachable.
            SocketAddress socketAddress = new InetSocketAddress(themeWrapper.getString(R.string.reachability_primary_host), 53);
            socket.connect(socketAddress, 1500);
            socket.close();
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }

    private boolean canReachBackupServer() {
        try {
            Socket socket = new Socket();
            // Same connect test as canReachGoogleDns, aimed at the backup host string on port 80
            // with the same 1500 ms limit.
            SocketAddress socketAddress = new InetSocketAddress(themeWrapper.getString(R.string.reachability_backup_host), 80);
            socket.connect(socketAddress, 1500);
            socket.close();
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * Shows the loading overlay, stores the zone on the background handler and only then posts
     * clearDrawing to the main thread, so the drawing stays on screen until addZone returns; views
     * are touched only in the inner runnable.
     */
    private void saveArea(final ArrayList<LatLng> latLngs, final String name)  {
        loadingOverlay.setVisibility(View.VISIBLE);

        mapThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                polygonStore.addZone(latLngs, name);
                //Reset the drawing state on the UI thread
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        clearDrawing();
                        loadingOverlay.setVisibility(View.GONE);
                    }
                });
            }
        });

    }

    /**
     * Feeds the free-draw preview and drawnPoints from the touch overlay. While drawEnabled is
     * false the listener returns false, so the gesture goes to the views beneath. Once drawing is
     * on, every event is consumed. A touch-down starts a fresh stroke and clears both point lists,
     * moves extend the stroke, and touch-up wipes the preview and builds the polygon.
     */
    private void setupDrawTouch()  {
        final FreeDrawView ucDrawView = rootView.findViewById(R.id.free_draw_view);

        touchOverlay.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if(!drawEnabled) return false;

                // Rounded to whole pixels because Point holds ints; for example, 120.6 becomes 121
                // and 120.4 becomes 120.
                Point p = new Point(Math.round(event.getX()), Math.round(event.getY()));

                // Any other action, such as a cancel, changes nothing but is still consumed.
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        drawnPoints.clear();
                        selectedLatLngs.clear();
                        drawnPoints.add(p);
                        ucDrawView.startPath(p.x, p.y);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        drawnPoints.add(p);
                        ucDrawView.addPoint(p.x, p.y);
                        break;

                    case MotionEvent.ACTION_UP:
                        ucDrawView.clear(); //Reset the drawing view
                        finishDrawing();
                        break;
                }

                return true;
            }
        });
    }

    /**
     * Reverses hidePanels and posts PanelsShownEvent; hideBottomSheet hooks the my-location
     * toggle's animator to learn when the slide-in has finished.
     */
    private void showPanels()  {

        panelsShown = true;
        showViewVertically(myLocationToggle);

        showViewVertically(mapOverlayContainer);

        showViewVertically(topPanel);

        showViewVertically(bottomPanel);

        EventBus.getDefault().post(new PanelsShownEvent());
    }

    /**
     * Animates translation and alpha back to rest without touching visibility, so a view that is
     * GONE stays GONE.
     */
    private void restoreView(View view)  {
        view.animate().translationY(0f).alpha(1.0f);
    }

    /**
     * Looks up and wires the controls that exist before the map. It runs before initMapView so the
     * bottom sheet and level selector are ready to hand to the map utility. The tutorial later
     * replaces the draw toggle and save button listeners set here.
     */
    public void initViews()  {

        bottomExpandView = new SignalBottomExpandView(themeWrapper);

        // The cast fails unless the inflated layout's root is a CoordinatorLayout.
        bottomExpandView.attachTo((CoordinatorLayout)rootView, this.getViewLifecycleOwner());

        bottomExpandView.reset();

        mapOverlayContainer = rootView.findViewById(R.id.map_overlay_container);
        signalOverlay = new MapLevelSelector(themeWrapper);
        signalOverlay.setListener(this);
        mapOverlayContainer.addView(signalOverlay.getView());

        bottomPanel = rootView.findViewById(R.id.bottom_panel);
        zoomWarning = rootView.findViewById(R.id.zoom_warning);
        zoomWarning.setVisibility(View.GONE);
        zoomWarningText = rootView.findViewById(R.id.zoom_warning_text);

        clearSelectionButton = rootView.findViewById(R.id.clear_selection_button);
        // Clears the map selection and goes through onSignalSelected(false), which hides this
        // button and updates the bottom sheet.
        clearSelectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapUtility.clearSelection();
                onSignalSelected(false);
            }
        });

        locationButton = rootView.findViewById(R.id.my_location_button);

        pinsToggle = rootView.findViewById(R.id.signal_pins_toggle);
        pinsToggle.setChecked(showSignalPins);

        crowdsourcedToggle = rootView.findViewById(R.id.crowdsourced_toggle);
        crowdsourcedToggle.setChecked(crowdsourcedEnabled);

        myLocationToggle = rootView.findViewById(R.id.my_signal_toggle);
        // Collapses the level selector, hides the clear button, resets the sheet and clears the
        // selection before reporting the toggle's new checked state.
        myLocationToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!signalOverlay.collapsed) {
                    signalOverlay.collapse(signalOverlay.selectorLayout);
                }
                setClearVisible(false);
                bottomExpandView.reset();
                mapUtility.clearSelection();

                EventBus.getDefault().post(new ToggleEvent(MapToggleType.MY_CURRENT_SIGNAL, myLocationToggle.isChecked()));
                eventLogger.logEvent(EventKeys.buttonNetworkType, null);
            }
        });

        // Starts checked; syncMyLocationToggle later ties it to the bottom sheet state.
        myLocationToggle.setChecked(true);

        // Runs once after the first layout, when topPanel's width is known, so the slide-off
        // distance is right; the listener removes itself at once so it won't fire again.
        myLocationToggle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                myLocationToggle.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (!crowdsourcedEnabled)   {
                    hideViewHorizontally(topPanel, -topPanel.getWidth());
                } else  {
                    showViewHorizontally(topPanel);
                }
                mapOverlayContainer.setPadding(0, mapPaddingTop, 0, 0);
                myLocationToggle.setPadding(0, mapPaddingTop, 0, 0);
            }
        });

        savedAreaLayout = rootView.findViewById(R.id.saved_area_layout);

        tutorialLayout = rootView.findViewById(R.id.tutorial_layout);
        tutorialNextButton = rootView.findViewById(R.id.tutorial_skip);
        tutorialNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skipTutorial();
            }
        });

        topPanel = rootView.findViewById(R.id.top_panel);
        carrierButtonLayout = rootView.findViewById(R.id.carrier_button);
        carrierText = rootView.findViewById(R.id.carrier_text);
        crowdsourcedIcon = rootView.findViewById(R.id.crowdsourced_icon);

        // The top margin is the theme's action bar size plus a fixed 48 dp. For example, at
        // density 2.0 and an action bar size of 112 px, that gives 96 + 112 = 208 px. Without an
        // action bar, the layout's own margins stay.
        TypedArray styledAttributes = getContext().getTheme().obtainStyledAttributes(
                new int[] { android.R.attr.actionBarSize }
        );
        float mActionBarSize = TypedValue.applyDimension( //Convert dp to px.
                TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());

        // Offset the overlay container and the top panel below the action bar
        if (hasActionBar) {
            ((CoordinatorLayout.LayoutParams) mapOverlayContainer.getLayoutParams()).topMargin =
                    (int)(mActionBarSize + styledAttributes.getDimension(0, 0));
            ((CoordinatorLayout.LayoutParams) topPanel.getLayoutParams()).topMargin =
                    (int)(mActionBarSize + styledAttributes.getDimension(0, 0));
        }
        // Recycled after both reads, since TypedArray instances are pooled by the framework.
        styledAttributes.recycle();

        // Depends on crowdsourcedIcon, which is looked up just above.
        updateCrowdIcon();

        toggleImage = rootView.findViewById(R.id.draw_toggle);
        toggleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flipping drawEnabled only arms or disarms the touch listener; the icon shows the
                // new state.
                drawEnabled = !drawEnabled;
                toggleImage.setImageResource(drawEnabled ? R.drawable.ic_draw_active : R.drawable.ic_draw_inactive);
            }
        });

        collapseView = rootView.findViewById(R.id.redraw_button);
        collapseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetDrawing();
                // showPolygonResult left drawing off, so it is turned back on here and the next
                // stroke draws straight away.
                drawEnabled = true;
            }         });

        //Initialize the lower panel used when saving the area
        startButton = rootView.findViewById(R.id.save_area_button);
        // Passes selectedLatLngs itself to the name dialog; tutorial step 2 replaces this
        // listener.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleImage.setImageResource(R.drawable.ic_draw_done);
                showNameDialog(selectedLatLngs);
            }
        });
    }

    /**
     * Picks the sheet's next move from its current state value. With signalOverlayEnabled false,
     * it always hides the sheet. Otherwise, states 3 and 0 go through hideBottomSheet, which ends
     * in show(0). State 4 is hidden and then shown with 200, state 1 is settled, and any other
     * state is left alone.
     */
    public void updateBottomSheet(boolean signalOverlayEnabled) {
        int bottomExpandState = bottomExpandView.getState();
        if(!signalOverlayEnabled) {
            bottomExpandView.hide();
        } else {
            if(bottomExpandState == 3) {
                hideBottomSheet();
            } else if(bottomExpandState == 4) {
                bottomExpandView.hide();
                bottomExpandView.show(200);
            } else if(bottomExpandState == 1) {
                bottomExpandView.settle(false);
            } else if(bottomExpandState == 0) {
                hideBottomSheet();
            }
        }
    }

    /**
     * If the map has no carrier yet, the last signal info's network codes set one. With
     * crowdsourced data on and carrier names plus a current carrier present, the dialog opens at
     * once. With crowdsourced on but that data missing, it retries once after 1200 ms and
     * otherwise shows the carriers-unavailable toast. With crowdsourced off, nothing happens.
     */
    public void showCarrierPicker()  {
        if (mapUtility.currentCarrier == null && signalInfo != null && signalInfo.networkMnc != null && signalInfo.networkMcc != null)  {
            mapUtility.setCarrier(signalInfo.networkMnc, signalInfo.networkMcc);
        }

        if (crowdsourcedEnabled && mapUtility.carrierNames != null && mapUtility.currentCarrier != null) {
            showCarrierDialog(mapUtility.carrierNames);
            EventBus.getDefault().post(new ToggleEvent(MapToggleType.CARRIERS, true));
        } else  {
            if (crowdsourcedEnabled) {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mapUtility.carrierNames != null && mapUtility.currentCarrier != null) {
                            showCarrierDialog(mapUtility.carrierNames);
                            EventBus.getDefault().post(new ToggleEvent(MapToggleType.CARRIERS, true));
                        } else {
                            Toast.makeText(themeWrapper, themeWrapper.getString(R.string.carriers_unavailable), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 1200);
            }
        }
    }

    /**
     * Updates the map utility before the views.
     */
    public void toggleCrowdsourced()  {
        if (!signalOverlay.collapsed) {
            signalOverlay.collapse(signalOverlay.selectorLayout);
        }

        // The toggle flips only when a network is connected and one of the two addresses answers.
        // Otherwise the toggle is forced off and the top panel is hidden.
        whenReachable(new Runnable() {
            @Override
            public void run() {
                crowdsourcedEnabled = !crowdsourcedEnabled;
                mapUtility.setCrowdsourcedEnabled(crowdsourcedEnabled);

                //Update the view based on our current settings
                mapUtility.updateCrowdsourcedLayer(crowdsourcedEnabled, false);
                crowdsourcedToggle.setChecked(crowdsourcedEnabled);

                if (!crowdsourcedEnabled)   {
                    hideViewHorizontally(topPanel, -topPanel.getWidth());
                } else  {
                    showViewHorizontally(topPanel);
                }

                updateCrowdIcon();
                updateOverlayVisibility();

                // When the background prompt is shown, the CROWDSOURCED toggle event is not posted
                // for this change.
                if (!hasBackgroundLocation && crowdsourcedEnabled) {
                    showBackgroundPermissionDialog();
                } else  {
                    EventBus.getDefault().post(new ToggleEvent(MapToggleType.CROWDSOURCED, crowdsourcedToggle.isChecked()));
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                hideViewHorizontally(topPanel, -topPanel.getWidth());
            }
        });
    }

    /**
     * Used when the crowdsourced layer is not allowed to flip crowdsourcedEnabled. After the same
     * reachability check, the layer follows the toggle widget's checked state, while
     * crowdsourcedEnabled and the top panel stay as they are. An unreachable result only unchecks
     * the widget.
     */
    public void applyCrowdsourcedToggle()  {
        if (!signalOverlay.collapsed) {
            signalOverlay.collapse(signalOverlay.selectorLayout);
        }

        whenReachable(new Runnable() {
            @Override
            public void run() {
                //Update state based on the UI
                mapUtility.updateCrowdsourcedLayer(crowdsourcedToggle.isChecked(), false);

                if (!hasBackgroundLocation && crowdsourcedToggle.isChecked()) {
                    showBackgroundPermissionDialog();
                }
            }
        }, null);
    }

    /**
     * The socket checks block, so they run on the map thread; the answer is applied on the main
     * thread while the view is there. The second address is tried only when the first connect
     * fails, because || stops early. Unreachable, the no-internet toast shows, the toggle goes off
     * and then unreachable (if any) runs.
     */
    private void whenReachable(final Runnable reachable, final Runnable unreachable) {
        // Sampled on the calling thread so the background runnable needs only this boolean; when
        // it is false, no socket is opened.
        final boolean connected = isNetworkConnected();
        mapThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                final boolean answered = connected && (canReachGoogleDns() || canReachBackupServer());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() == null) return;
                        if (answered)  {
                            reachable.run();
                        } else  {
                            Toast.makeText(getContext(), getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                            crowdsourcedToggle.setChecked(false);
                            if (unreachable != null) unreachable.run();
                        }
                    }
                });
            }
        });
    }

    /**
     * Rewires the location button, carrier button and both toggles for the current permission
     * flag. Without location permission, each shows its disabled look and every click posts a
     * permission request; with it, they get their real handlers. It is called from onResume and
     * after each permission event, so listeners are replaced every time. It always ends by
     * refreshing the level selector's enabled state.
     */
    public void configureControls() {

        if (!hasLocationPermission) {
            locationButton.setImageResource(R.drawable.ic_my_location_disabled);
            locationButton.setOnClickListener(permissionClickListener);
            crowdsourcedIcon.setImageResource(R.drawable.ic_crowdsourced_off);
            carrierButtonLayout.setOnClickListener(permissionClickListener);
            crowdsourcedToggle.setBackgroundDrawable(
                    ContextCompat.getDrawable(
                            getActivity(),
                            R.drawable.bg_crowdsourced_toggle_disabled));
            crowdsourcedToggle.setOnClickListener(permissionClickListener);
            pinsToggle.setBackgroundDrawable(
                    ContextCompat.getDrawable(
                            getActivity(),
                            R.drawable.bg_pins_toggle_disabled));
            pinsToggle.setOnClickListener(permissionClickListener);
        } else  {
            locationButton.setImageResource(R.drawable.ic_my_location);
            locationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mapUtility.moveToMyLocation();
                    EventBus.getDefault().post(new MyLocationRequestEvent());
                    EventBus.getDefault().post(new ToggleEvent(MapToggleType
                            .MY_LOCATION, locationButton.isSelected()));
                }
            });
            if (!crowdsourcedEnabled) {
                crowdsourcedIcon.setImageResource(R.drawable.ic_crowdsourced_off);
            } else {
                crowdsourcedIcon.setImageResource(R.drawable.ic_crowdsourced_on);
            }
            crowdsourcedToggle.setBackgroundDrawable(
                    ContextCompat.getDrawable(
                            getActivity(),
                            R.drawable.bg_crowdsourced_toggle));
            crowdsourcedToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    eventLogger.logEvent(EventKeys.buttonCrowdsourced, null);
                    // Chooses between flipping crowdsourcedEnabled and only applying the widget's
                    // state to the layer.
                    if (csiLayerAllowed) {
                        toggleCrowdsourced();
                    } else  {
                        applyCrowdsourcedToggle();
                    }
                }
            });
            carrierButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    eventLogger.logEvent(EventKeys.buttonCarrierList, null);
                    showCarrierPicker();

                }
            });
            pinsToggle.setBackgroundDrawable(
                    ContextCompat.getDrawable(
                            getActivity(),
                            R.drawable.bg_pins_toggle));
            pinsToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!signalOverlay.collapsed) {
                        signalOverlay.collapse(signalOverlay.selectorLayout);
                    }
                    // The flag is the source of truth: the toggle is set from it afterwards,
                    // overriding the flip the ToggleButton made itself on click.
                    showSignalPins = !showSignalPins;
                    mapUtility.setSignalPinsVisible(showSignalPins);
                    updateOverlayVisibility();
                    pinsToggle.setChecked(showSignalPins);
                    EventBus.getDefault().post(new ToggleEvent(MapToggleType.MY_SIGNAL_PINS, pinsToggle.isChecked()));
                }
            });
        }
        updateOverlayVisibility();
    }

    /**
     * Chooses the icon from crowdsourcedEnabled, not from the toggle widget, so the two can
     * disagree after applyCrowdsourcedToggle.
     */
    public void updateCrowdIcon()  {
        if (!crowdsourcedEnabled)  {
            crowdsourcedIcon.setImageDrawable(ContextCompat
                    .getDrawable(
                            getActivity(),
                            R.drawable.ic_crowdsourced_off));
        } else  {

            crowdsourcedIcon.setImageDrawable(ContextCompat
                    .getDrawable(
                            getActivity(),
                            R.drawable.ic_crowdsourced_on));
        }
    }

    /**
     * Returns a new instance on every call, and the scaling repeats until clearAnimation is called
     * on the view that holds it.
     */
    public Animation createPulseAnimation() {
        Animation anim = new ScaleAnimation(
                1f, 1.3f, // Start and end values for the X axis scaling
                1f, 1.3f, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
        anim.setDuration(400); // duration - 400 ms
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        return anim;
    }

    /**
     * Defaults to true, so the info dialog after a save keeps appearing until dismissFinishPopup
     * stores false.
     */
    public boolean shouldShowFinishPopup() {
        return PreferenceManager
                .getDefaultSharedPreferences(getActivity())
                .getBoolean("finish_popup", true);
    }


    /**
     * Ends in bottomExpandView.show(0). That happens at once when the panels are up. Otherwise it
     * follows showPanels: a one-shot listener on the my-location toggle's animator waits for the
     * slide-in to end, removes itself, and then shows the sheet.
     */
    public void hideBottomSheet() {
        if (!panelsShown) {
            myLocationToggle.animate().setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    myLocationToggle.animate().setListener(null);
                    bottomExpandView.show(0);
                }
            });
            showPanels();
        } else {
            bottomExpandView.show(0);
        }
    }

    /**
     * commit writes synchronously, so the next shouldShowFinishPopup call already reads false.
     */
    public void dismissFinishPopup()  {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("finish_popup", false);
        editor.commit();
    }

    /**
     * Stores false under tutorial, so shouldShowTutorial returns false from then on; the save
     * click in tutorial step 2 calls it.
     */
    public void dismissTutorial() {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        prefs.putBoolean("tutorial", false);
        prefs.commit();
    }

    public boolean shouldShowTutorial()  {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // With no stored value, hasSavedArea decides.
        return prefs.getBoolean("tutorial", hasSavedArea);
    }

    /**
     * Does nothing until initMapView has created the map utility. It locks map gestures so the
     * finger draws instead of panning, clears any selection, and hides every panel and the save
     * button. It then shows the saved-area layout, whose visibility makes onMapClick ignore taps.
     * Drawing itself still waits for drawEnabled.
     */
    public void enterDrawingMode() {
        if (mapUtility == null) return;

        tutorialActive = true;
        mapUtility.setMapInteractionEnabled(false);
        mapUtility.clearSelection();
        onSignalSelected(false);

        panelsShown = false;

        hideViewVertically(myLocationToggle, myLocationToggle.getHeight());
        hideViewVertically(mapOverlayContainer, -mapOverlayContainer.getHeight());
        hideViewVertically(topPanel, -topPanel.getHeight());
        hideViewVertically(bottomPanel, bottomPanel.getHeight());
        hideViewVertically(startButton, startButton.getHeight());

        showViewVertically(savedAreaLayout);

        collapseView.setVisibility(View.GONE);
        toggleImage.setVisibility(View.VISIBLE);

        EventBus.getDefault().post(new DrawingStartedEvent());
    }

    /**
     * Only one instance at a time: the field blocks a second call and the cancel listener clears
     * it. Both buttons go through cancel(), so on either path that listener dismisses the dialog,
     * clears the field and logs the close event. Allow also posts the background location request
     * and logs its own event.
     */
    public void showBackgroundPermissionDialog() {
        if (backgroundPermissionDialog != null) return;
        backgroundPermissionDialog = new Dialog(themeWrapper);
        backgroundPermissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = backgroundPermissionDialog.getLayoutInflater().inflate(R.layout.dialog_background_location, null);
        backgroundPermissionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        backgroundPermissionDialog.setContentView(view);
        ViewScaler.scaleViewToScreen(themeWrapper, view);
        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backgroundPermissionDialog.cancel();
            }
        });
        view.findViewById(R.id.allow_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backgroundPermissionDialog.cancel();
                EventBus.getDefault().post(new PermissionRequestEvent("PERMISSION_ACCESS_LOCATION_BACKGROUND"));
                eventLogger.logEvent(EventKeys.csiPermissionMapUpdate, null);

            }
        });
        backgroundPermissionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                backgroundPermissionDialog.dismiss();
                backgroundPermissionDialog = null;
                eventLogger.logEvent(EventKeys.csiPermissionMapClose, null);
            }
        });
        backgroundPermissionDialog.show();
    }

    /**
     * Called at the end of initMapView, so the map utility exists when step 1 moves the camera.
     */
    public void startTutorial()  {
        if (shouldShowTutorial()) {
            tutorialStep = 0;
            showTutorialStep();
        }
    }

    /**
     * Each call that acts shows one step and advances tutorialStep. Step 0 highlights the toolbar
     * area icon, whose tap enters drawing mode and at once runs step 1. Step 1 centres on the
     * user, shows the drawing card and rewires the draw toggle. Step 2 comes from
     * showPolygonResult after a stroke and highlights the save button.
     */
    public void showTutorialStep()  {
        if (!shouldShowTutorial()) return;

        if (tutorialStep == 0)  {
            // The hosting activity's layout must contain R.id.toolbar with the area icon inside
            // it.
            Toolbar toolbar = getActivity().findViewById(R.id.toolbar);

            final ImageView imageView = toolbar.findViewById(R.id.toolbar_area_icon);
            imageView.setImageResource(R.drawable.ic_add_area_highlighted);

            if (!SignalMonitor.enabled) {
                imageView.setAnimation(createPulseAnimation());
                imageView.getAnimation().start();
            }

            imageView.setEnabled(true);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)  {
                    tutorialLayout.removeAllViews();
                    tutorialLayout.setVisibility(View.GONE);
                    imageView.clearAnimation();
                    imageView.setImageResource(R.drawable.ic_add_area);

                    // After the first tap, the icon keeps only the plain drawing entry, without
                    // the tutorial clean-up.
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            enterDrawingMode();
                        }
                    });

                    enterDrawingMode();

                    showTutorialStep();
                }
            });

            tutorialStep++;
        } else if (tutorialStep == 1)  {
            mapUtility.moveToMyLocation();

            addTutorialCard(R.string.tutorial_draw_title, R.string.tutorial_draw_message);

            tutorialLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tutorialLayout.removeAllViews();
                    tutorialLayout.setVisibility(View.GONE);
                }
            });

            toggleImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleImage.clearAnimation();
                    drawEnabled = !drawEnabled;
                    toggleImage.setImageResource(drawEnabled ? R.drawable.ic_draw_active : R.drawable.ic_draw_inactive);
                }
            });

            toggleImage.setImageResource(R.drawable.ic_draw_active);

            if (!SignalMonitor.enabled) {
                toggleImage.setAnimation(createPulseAnimation());
                toggleImage.getAnimation().start();
            }

            // The skip button stays disabled until the save click in step 2 enables it again.
            tutorialNextButton.setEnabled(false);

            tutorialStep++;
        } else if (tutorialStep == 2)  {
            if (!SignalMonitor.enabled) {
                startButton.setAnimation(createPulseAnimation());
                startButton.getAnimation().start();
            }

            // Replaces the listener from initViews; besides opening the name dialog, it ends the
            // tutorial by storing its preference and posts DrawingClearedEvent while the dialog is
            // open.
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startButton.clearAnimation();

                    toggleImage.setImageResource(R.drawable.ic_draw_done);
                    tutorialNextButton.setEnabled(true);
                    showNameDialog(selectedLatLngs);

                    EventBus.getDefault().post(new DrawingClearedEvent());

                    dismissTutorial();

                }
            });

            tutorialNextButton.setEnabled(false);

            tutorialStep++;
        }
    }

    /**
     * May run before initViews has found the draw toggle, so it looks the toggle up again and
     * ignores a NullPointerException from a null rootView.
     */
    public void skipTutorial()  {
        if (toggleImage == null)  {
            try  {
                toggleImage = rootView.findViewById(R.id.draw_toggle);
            }  catch (NullPointerException e)  {
                //Do nothing
            }
        }

        if (toggleImage != null) toggleImage.setImageResource(R.drawable.ic_draw_done);
        clearDrawing();
    }

    public static ContextThemeWrapper getThemeContext() {
        return themeContext;
    }

    /**
     * Builds the map 100 ms later on the main handler; onDestroy drops the post if it is still
     * pending. The map utility gets the bottom sheet and listeners that initViews prepared, and
     * touchOverlay must be found before setupDrawTouch. The MapView's own lifecycle is started by
     * hand with onCreate(null) and onResume, because it joins after the fragment's callbacks may
     * already have run.
     */
    public void initMapView()  {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mapUtility = new MapViewUtility(themeWrapper, getViewLifecycleOwner());
                mapView = mapUtility.createMapView(2);
                mapContainer = rootView.findViewById(R.id.map_container);
                touchOverlay = rootView.findViewById(R.id.touch_overlay);

                //If our signal info has been set, pass the current carrier to the map
                if (signalInfo != null && signalInfo.networkMnc != null && signalInfo.networkMcc != null) {
                    mapUtility.setCarrier(signalInfo.networkMnc, signalInfo.networkMcc);
                }

                setupDrawTouch();
                mapUtility.setBottomExpandView(bottomExpandView);
                mapUtility.setSignalDetailsView(bottomExpandView);
                mapUtility.setMapActionListener(SignalMapFragment.this);
                mapUtility.setMapClickListener(SignalMapFragment.this);
                mapUtility.setInfoPanelView(bottomExpandView);

                crowdLayer = rootView.findViewById(R.id.crowd_layer);

                loadingOverlay = rootView.findViewById(R.id.loading_overlay);
                loadingOverlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Empty OnClickListener to register the click on the overlay and prevent it from propagating to the map
                    }
                });

                mapUtility.setCrowdLayerView(crowdLayer);
                // A failure in either call is only printed, and the view is still attached below.
                try  {
                    mapView.onCreate(null);
                    mapView.onResume();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mapContainer.addView(mapView);

                loadingPlaceholder.setVisibility(View.GONE);
                mapOverlayContainer.setVisibility(View.VISIBLE);
                topPanel.setVisibility(View.VISIBLE);
                myLocationToggle.setVisibility(View.VISIBLE);
                locationButton.setVisibility(View.VISIBLE);

                startTutorial();
            }
        }, 100);
    }

    /**
     * Enabled only with location permission and at least one of pins or crowdsourced on; for
     * example, permission granted with pins off and crowdsourced on gives enabled, while no
     * permission always gives disabled.
     */
    public void updateOverlayVisibility() {
        if (hasLocationPermission && (showSignalPins || crowdsourcedEnabled)) {
            signalOverlay.setEnabled(true);
        } else {
            signalOverlay.setEnabled(false);
        }
    }

    public void releaseHandler() {
        HandlerThreads.quitHandler(mapThreadHandler);
    }

    /**
     * Guarded by the nameDialog field, which both buttons clear. It opens the keyboard on the name
     * field and greys the hint while the field is empty. Confirm hides the keyboard, stores the
     * area under the typed name and, unless the finish popup was turned off, shows the info
     * dialog. Being non-cancelable, it ignores back presses and outside taps.
     */
    public void showNameDialog(final ArrayList<LatLng> latLngs)  {
        if (nameDialog != null) return;

        nameDialog = new Dialog(getActivity());
        nameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View dialogRoot = nameDialog.getLayoutInflater().inflate(R.layout.dialog_name_area, null);
        nameDialog.setContentView(dialogRoot);
        ViewScaler.scaleViewToScreen(getActivity(), dialogRoot);

        Window window = nameDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final TextView hintView = dialogRoot.findViewById(R.id.name_hint);
        final EditText edittext = (EditText) dialogRoot.findViewById(R.id.area_name_input);

        edittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() <= 0) {
                    hintView.setTextColor(getResources().getColor(R.color.text_disabled));
                } else {
                    hintView.setTextColor(getResources().getColor(R.color.text_enabled));
                }
            }

        });

        edittext.requestFocus();
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard open here; both buttons call
        // toggleSoftInputFromWindow to flip it back.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        // Click Cancel to dismiss android custom dialog box
        RelativeLayout cancel = dialogRoot.findViewById(R.id.cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imm.toggleSoftInputFromWindow(v.getWindowToken(), 0, 0);
                nameDialog.dismiss();
                nameDialog = null;
            }
        });

        // Click Confirm to dismiss android custom dialog box
        RelativeLayout confirm = dialogRoot.findViewById(R.id.confirm_button);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty name the click is ignored and the dialog stays open.
                if (edittext.getText().length() <= 0) return;

                imm.toggleSoftInputFromWindow(v.getWindowToken(), 0, 0);
                nameDialog.dismiss();
                nameDialog = null;

                saveArea(latLngs, edittext.getText().toString());

                if (shouldShowFinishPopup()) {
                    showInfoDialog();
                }
            }
        });

        nameDialog.show();
        nameDialog.setCancelable(false);
    }

    /**
     * One instance at a time through infoDialog. The message resource is rendered as HTML. Either
     * button closes the dialog and, if the don't-show-again box is checked, stores the preference;
     * confirm also opens the custom area page through createCustomAreaIntent.
     */
    public void showInfoDialog()  {
        if (infoDialog != null) return;

        infoDialog = new Dialog(getActivity());
        infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View dialogRoot = infoDialog.getLayoutInflater().inflate(R.layout.dialog_area_saved, null);
        infoDialog.setContentView(dialogRoot);
        ViewScaler.scaleViewToScreen(getActivity(), dialogRoot);

        Window window = infoDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        TextView infoText = dialogRoot.findViewById(R.id.dialog_message);

        infoText.setText(Html.fromHtml(getResources().getString(R.string.area_saved_message)));

        final CheckBox checkBox = dialogRoot.findViewById(R.id.dont_show_again);
        checkBox.setChecked(false);

        // Click Cancel to dismiss android custom dialog box
        RelativeLayout cancel = dialogRoot.findViewById(R.id.cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoDialog.dismiss();
                infoDialog = null;

                if (checkBox.isChecked()) {
                    dismissFinishPopup();
                }
            }
        });

        // Click Confirm to dismiss android custom dialog box
        RelativeLayout confirm = dialogRoot.findViewById(R.id.confirm_button);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoDialog.dismiss();
                infoDialog = null;

                if (checkBox.isChecked()) {
                    dismissFinishPopup();
                }

                startActivity(createCustomAreaIntent(getContext()));
            }
        });

        infoDialog.show();
        infoDialog.setCancelable(false);
    }

    @Override
    public void onSignalInfo(MobileNetworkSignalInfo signalInfo) {
        // Only stored here; initMapView and showCarrierPicker read the network codes when they set
        // the map's carrier.
        this.signalInfo = signalInfo;
    }

    /**
     * The top panel is hidden while the level selector is expanded and shown again when it
     * collapses.
     */
    @Override
    public void onSelectorCollapsed() {
        topPanel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSelectorExpanded() {
        topPanel.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBottomSheetState(BottomSheetStateEvent event)  {
        // Every bottom sheet state event re-syncs the my-location toggle's checked state.
        syncMyLocationToggle();
    }

    @Override
    public void onSignalSelectionChanged(boolean signalOverlayEnabled, boolean needsUpdate) {
        // With needsUpdate false nothing happens. Otherwise the clear button follows
        // signalOverlayEnabled, an open level selector is collapsed, and updateBottomSheet picks
        // the sheet's next state.
        if (needsUpdate) {
            setClearVisible(signalOverlayEnabled);
            if(!signalOverlay.collapsed) {
                signalOverlay.collapse(signalOverlay.selectorLayout);
            }

            updateBottomSheet(signalOverlayEnabled);
        }
    }

    @Override
    public void onLevelSelected(int level) {
        // Clears the selection and, if the sheet is expanded, hides it through
        // updateBottomSheet(false) before the chosen layer is shown.
        mapUtility.clearSelection();
        if(bottomExpandView.isExpanded()) {
            updateBottomSheet(false);
        }
        mapUtility.showLayer(level);
    }

    @Override
    public void onSignalSelected(boolean toggled) {
        onSignalSelectionChanged(toggled, true);
    }

    public void setupViews()  {
        // Found first because initMapView hides it once the map is attached; initViews must also
        // come before initMapView.
        loadingPlaceholder = rootView.findViewById(R.id.loading_placeholder);

        initViews();
        initMapView();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must be created with arguments, since several reads here use them; a
        // missing or -1 theme_id falls back to default_theme.
        int theme = getArguments().getInt("theme_id", -1);

        if (theme == -1) {
            theme = R.style.default_theme;
        }

        hasActionBar = getArguments().getBoolean("action_bar", true);
        csiLayerAllowed = getArguments().getBoolean("isCsiLayerAllowed", true);

        themeWrapper = new ContextThemeWrapper(getContext(), theme);
        // Also published through the static themeContext for getThemeContext callers.
        themeContext = themeWrapper;

        // The permissive thread policy is set on the main thread. The socket checks in
        // toggleCrowdsourced and applyCrowdsourcedToggle run on the MapViewThread handler, so a
        // connect, which can block for up to 1500 ms, does not hold the UI.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        permissionChecker = PermissionChecker.getInstance(getActivity());
        Places.initialize(getActivity().getApplicationContext(), getContext().getString(R.string.places_api_key));
        Places.createClient(getContext());

        // Either fine or coarse location counts as location permission.
        if (permissionChecker.hasPermission("android.permission.ACCESS_FINE_LOCATION") ||
                permissionChecker.hasPermission("android.permission.ACCESS_COARSE_LOCATION")
        ) {
            hasLocationPermission = true;
        }

        // Up to Android 9 (API 28) there is no separate background location permission, so it
        // counts as granted there.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ||
                permissionChecker.hasPermission("android.permission.ACCESS_BACKGROUND_LOCATION")
        ) {
            hasBackgroundLocation = true;
        }

        hasSavedArea = getArguments().getBoolean("saved area", true);

        networkHelper = SignalMonitor.getInstance(getActivity());

        // Used by whenReachable and saveArea.
        mapThreadHandler = HandlerThreads.newHandlerThread("MapViewThread");

        mapInitializer = NetworkSignalMonitor.getInstance(themeWrapper);
        //We add ourselves to the callback interface list for the signal monitor so that we can
        //be called when the signal changes
        mapInitializer.addSignalCallback(this);
        mapInitializer.scheduleConnectivityCheck();

        polygonStore = ZoneManager.getInstance(getActivity());

        // Registered for the fragment's whole life until onDestroy; every subscriber here runs on
        // the main thread.
        EventBus.getDefault().register(this);

        eventLogger = AnalyticsTracker.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signal_map, container, false);

        ViewScaler.scaleViewToScreen(getActivity(), view);

        // Kept for all later view lookups, starting with setupViews in onViewCreated.
        rootView = view;

        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCrowdSourceMapStateChanged(CrowdSourceStateEvent event)  {
        // Only a change of state touches the layer: state 0 shows it, and any other value hides
        // it.
        if(lastCrowdState != event.state) {
            if (event.state == 0) {
                crowdLayer.setVisibility(View.VISIBLE);
            } else {
                crowdLayer.setVisibility(View.GONE);
            }
        }

        lastCrowdState = event.state;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCrowdSourceMapZoom(MapZoomEvent event) {
        // Only with crowdsourced on: the zoom is truncated, so 11.7 gives 11, which is below 12
        // and shows the zoom-in hint. 17.2 gives 17, which is above 16 and shows the zoom-out
        // hint. Both 12.0 and 16.9 fall within 12 to 16, so the warning hides.
        if (crowdsourcedEnabled) {
            int currentZoom = (int) event.zoom;
            if (currentZoom < 12 || currentZoom > 16) {
                zoomWarning.setVisibility(View.VISIBLE);

                if (event.zoom <= 12) {
                    zoomWarningText.setText(getString(R.string.zoom_in_hint));
                } else if (event.zoom >= 16) {
                    zoomWarningText.setText(getString(R.string.zoom_out_hint));
                }
            } else {
                zoomWarning.setVisibility(View.GONE);
            }
        } else {
            zoomWarning.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // Pending main-thread posts are dropped first, including a not-yet-run initMapView or
        // carrier retry. Then the listeners, the signal monitor, the event bus registration and
        // the map view are released, the background handler is passed on to be quit, and the
        // static theme context is cleared.
        uiHandler.removeCallbacksAndMessages(null);

        signalOverlay.clearListener();
        mapInitializer.removeSignalCallback(this);
        mapInitializer.stop();

        EventBus.getDefault().unregister(this);

        if (mapView != null) {
            mapView.onDestroy();
        }
        releaseHandler();

        themeContext = null;

        super.onDestroy();
    }

    /**
     * Single-choice list that preselects the map utility's current index; a pick selects that
     * carrier there, then posts CarrierChangedEvent with the resulting index, which
     * onCarrierChanged uses to update the label.
     */
    public void showCarrierDialog(String[] carrierListNames) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.select_carrier));

        builder.setSingleChoiceItems(carrierListNames, mapUtility.selectedCarrierIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mapUtility.selectCarrier(which);
                EventBus.getDefault().post(new CarrierChangedEvent(mapUtility.selectedCarrierIndex));
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();

        alert.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCarrierChanged(CarrierChangedEvent event)  {
        // Reads the name through the map utility's current index rather than the event; without a
        // names list the label stays as it was.
        if (mapUtility.carrierNames != null) {
            selectedCarrier = mapUtility.carrierNames[mapUtility.selectedCarrierIndex];
            carrierText.setText(selectedCarrier);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCarrierListNull(CarrierListEmptyEvent event)  {
        //Disable crowdsourced toggle
        Toast.makeText(getContext(), getString(R.string.carrier_list_empty), Toast.LENGTH_LONG).show();

        // Forces crowdsourced off everywhere it is mirrored: the flag, the map utility, the layer,
        // the toggle, the icon, the level selector and the top panel.
        crowdsourcedEnabled = false;
        mapUtility.setCrowdsourcedEnabled(false);
        mapUtility.updateCrowdsourcedLayer(false, false);
        crowdsourcedToggle.setChecked(false);
        updateCrowdIcon();
        updateOverlayVisibility();
        hideViewHorizontally(topPanel, -topPanel.getWidth());
    }

    public void syncMyLocationToggle()  {
        if (bottomExpandView.getState() == 4) {// On collapsed state.
            myLocationToggle.setChecked(true);
        } else {// On other states.
            myLocationToggle.setChecked(false);
        }
    }

    public void setClearVisible(boolean b) {
        clearSelectionButton.setVisibility(b ? View.VISIBLE : View.GONE);
        // The clear button's visibility and the map utility's selection flag always change
        // together.
        mapUtility.setSelectionActive(b);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationPermission(LocationPermissionEvent event) {
        // Type 0 grants location but marks background location as not granted above API 28, and
        // type 1 grants both. Any other type changes no flag, but the controls are still rebuilt
        // and, with permission and a map, the camera moves to the user.
        if (event.type == 0) {
            hasLocationPermission = true;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                hasBackgroundLocation = false;
            }
        } else if (event.type == 1) {
            hasLocationPermission = true;
            hasBackgroundLocation = true;
        }

        configureControls();

        if (hasLocationPermission && mapUtility != null) {
            mapUtility.moveToMyLocation();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        //Turn off the signal monitor when not active
        networkHelper.release();
        // mapView stays null until initMapView's delayed post has run, hence the check.
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Exceptions from the map view's resume are printed and ignored, so configureControls and
        // the signal monitor still run.
        try {
            if (mapView != null) {
                mapView.onResume();
            }
        } catch (Exception e)  {
            e.printStackTrace();
        }
        // Rebuilds the controls from the current permission flags every time the page comes back.
        configureControls();

        //Turn back on the signal monitor once we come back to the page
        networkHelper.acquire();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView has stored rootView, which every lookup in setupViews needs.
        setupViews();
    }

    /**
     * Inflates one card into the tutorial layout and makes the layout visible; the title is plain
     * text and the body is rendered as HTML. Cards stay until a tap calls removeAllViews.
     */
    public void addTutorialCard(int titleRes, int bodyRes)  {
        View tutorialCardView = getActivity().getLayoutInflater().inflate(R.layout.view_tutorial_card, null);
        tutorialLayout.setVisibility(View.VISIBLE);
        ViewScaler.scaleViewToScreen(getActivity(), tutorialCardView);
        tutorialLayout.addView(tutorialCardView);

        String title = getResources().getString(titleRes);
        ((TextView) tutorialCardView.findViewById(R.id.tutorial_title)).setText(title);
        int messageResId = bodyRes;

        ((TextView) tutorialCardView.findViewById(R.id.dialog_message))
                .setText(Html.fromHtml(getResources().getString(messageResId)));
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Ignored while the saved-area layout is showing, which is from enterDrawingMode until
        // clearDrawing. Otherwise the clear button hides and one action runs, in priority order:
        // collapse an open level selector, bring back hidden panels, close an expanded sheet along
        // with the selection, hide a peeking sheet, or, unless the sheet is being dragged, hide
        // the panels.
        if (savedAreaLayout.getVisibility() == View.VISIBLE) return;

        setClearVisible(false);

        if (!signalOverlay.collapsed) {
            signalOverlay.collapse(signalOverlay.selectorLayout);
        } else {
            if (!panelsShown) {
                showPanels();
            } else if (bottomExpandView.isExpanded()) {
                mapUtility.clearSelection();
                bottomExpandView.hide();
            } else if (bottomExpandView.isPeeking()) {
                bottomExpandView.hide();
            } else if (!bottomExpandView.isDragging()) {
                hidePanels();
            }
        }
    }
}
