/*
 * Connects a map screen's overlay controls (a level selector inside a sliding holder, a zoom-lock
 * button and a bottom expand view) to a MapViewUtility, and reacts to map clicks, level changes
 * and signal selection. A LifecycleObserver, registered in the constructor, builds these views on
 * ON_CREATE, acquires the SignalMonitor on resume and releases it on pause, and unregisters itself
 * on destroy. attachToMap hands the map to MapViewUtility and registers this object and the bottom
 * view as its listeners, so it needs ON_CREATE to have run first. The shown flag gates map-click
 * handling and the overlay state; bottomExpanded records whether the selector holder is slid in.
 */
package com.melrotia.cellinfolite.utility;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.pelmelix.signalhistory.maps.utils.MapViewUtility;
import com.pelmelix.signalhistory.maps.views.MapLevelSelector;
import com.pelmelix.signalhistory.maps.views.SignalBottomExpandView;
import com.melrotia.cellinfolite.R;
import signal.map.SignalMonitor;

public class SignalHistoryMapUtility implements
        listeners.SignalInfoListener,
        listeners.MapActionListener,
        GoogleMap.OnMapClickListener {

    ContextThemeWrapper context;
    View rootView = null;

    LifecycleOwner lifecycleOwner;
    RelativeLayout dataTypeSlideViewHolder  = null;
    SignalBottomExpandView signalBottomExpandView  = null;
    MapLevelSelector dataTypeView  = null;
    ImageButton zoomLockButton;

    /**
     * Set from the constructor and by showMapOverlays/hideMapOverlays; onMapClick ignores clicks
     * while it is false, and ON_CREATE and attachToMap read it for the starting layout.
     */
    boolean shown  = false;
    /**
     * True while the selector holder counts as slid in: set by expandDataTypeView and ON_RESUME,
     * cleared by hideDataTypeView and ON_PAUSE; handleMapClick and expandBottomSheet branch on it.
     */
    boolean bottomExpanded  = false;

    /**
     * Created lazily by whichever of ON_CREATE or attachToMap runs first, so both share one
     * instance.
     */
    MapViewUtility mapViewUtility  = null;

    SignalMonitor mapLifecycleHelper;
    /**
     * Milliseconds for all four static animation helpers; being static, a change affects every
     * instance.
     */
    public static long animationDuration = 250;

    LifecycleObserver  lifecycleObserver = new LifecycleObserver() {

        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        void onCreate() {

            if (mapViewUtility == null) {
                mapViewUtility = new MapViewUtility(context, lifecycleOwner);
            }

            signalBottomExpandView = new SignalBottomExpandView(context);
            // The root view must hold main_content as a CoordinatorLayout, or this cast throws.
            signalBottomExpandView.attachTo((CoordinatorLayout) rootView.findViewById(R.id.main_content),
                    lifecycleOwner);
            zoomLockButton = rootView.findViewById(R.id.zoom_lock_button);
            mapViewUtility.setBottomExpandView(signalBottomExpandView);

            dataTypeSlideViewHolder = rootView.findViewById(R.id.data_type_slide_view_holder);

            dataTypeView = new MapLevelSelector(context);
            dataTypeView.setListener(SignalHistoryMapUtility.this);
            dataTypeSlideViewHolder.addView(dataTypeView.getView());
            // Before the first layout the holder's width is 0, so when starting hidden the
            // slide-out waits for a layout pass; the listener removes itself so it runs once.
            if (!shown) {
                dataTypeSlideViewHolder.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                dataTypeSlideViewHolder.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                // width and height of the view here correctly
                                hideViewSlideRight(dataTypeSlideViewHolder, dataTypeSlideViewHolder.getWidth());
                            }
                        });
            }
            // Runs here because showMapOverlays returns early until dataTypeView exists.
            if (shown) {
                showMapOverlays();
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void onStart() {
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        void resume() {
            // Paired with release in ON_PAUSE, so the monitor is held only while resumed.
            mapLifecycleHelper.acquire();
            bottomExpanded = true;
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        void onPause() {
            mapLifecycleHelper.release();
            bottomExpanded = false;
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        void onStop() {
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        void onDestroy() {
            // Same steps as cleanup, so the observer is dropped either way.
            context = null;
            lifecycleOwner.getLifecycle().removeObserver(lifecycleObserver);
        }
    };

    /**
     * The observer is added before the fields are set.
     */
    public SignalHistoryMapUtility(ContextThemeWrapper context, View rootView, LifecycleOwner lifecycleOwner, boolean show) {
        this.context = context;
        lifecycleOwner.getLifecycle().addObserver(lifecycleObserver);
        this.lifecycleOwner = lifecycleOwner;
        mapLifecycleHelper = SignalMonitor.getInstance(context);
        this.rootView = rootView;
        this.shown = show;
    }

    /**
     * Slides the view right by size pixels while fading it out, then sets it GONE; the end
     * listener is cleared because the view's animator keeps it, and a later showViewFade, which
     * sets no listener, would otherwise end by hiding the view again.
     */
    public static void hideViewSlideRight(final View mView, int size) {
        // Slide Right
        mView.animate().translationY(0)
                .translationX(size)
                .alpha(0.0f)
                .setDuration(animationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mView.setVisibility(View.GONE);
                        mView.animate().setListener(null);
                    }
                });
    }

    /**
     * Resets both translations, so it undoes either hide helper.
     */
    public static void showViewFade(final View mView) {
        mView.setVisibility(View.VISIBLE);
        mView.animate().translationY(0)
                .translationX(0)
                .alpha(1.0f)
                .setDuration(animationDuration);
    }

    /**
     * hideDataTypeView passes the negative height, which slides the holder up out of view.
     */
    public static void hideViewSlideVertical(final View mView, int verticalSize) {
        // Slide vertically
        mView.animate().translationY(verticalSize)
                .alpha(0.0f)
                .setDuration(animationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mView.setVisibility(View.GONE);
                        mView.animate().setListener(null);
                    }
                });
    }

    /**
     * Resets only the vertical offset, so it pairs with hideViewSlideVertical.
     */
    public static void showViewSlideDown(final View mView) {
        mView.setVisibility(View.VISIBLE);
        mView.animate().translationY(0)
                .alpha(1.0f)
                .setDuration(animationDuration);
    }

    private void hideDataTypeView() {
        bottomExpanded = false;
        hideViewSlideVertical(dataTypeSlideViewHolder, -dataTypeSlideViewHolder.getHeight());
    }

    /**
     * Unlocks zoom, collapses the selector, clears the selection, hides the bottom view and slides
     * the holder up.
     */
    private void resetSignalViews() {
        setZoomLocked(false);
        if (!dataTypeView.collapsed) {
            dataTypeView.collapse(dataTypeView.selectorLayout);
        }
        mapViewUtility.clearSelection();
        signalBottomExpandView.hide();
        hideDataTypeView();
    }

    /**
     * Clicks are handled in order: an open selector is collapsed and nothing else happens; a
     * hidden holder is slid in; otherwise an expanded bottom view is hidden along with the
     * selection, a peeking one is hidden, and only when the bottom view is neither expanded,
     * peeking nor dragging is the holder hidden.
     */
    private void handleMapClick() {
        setZoomLocked(false);
        if (!dataTypeView.collapsed) {
            dataTypeView.collapse(dataTypeView.selectorLayout);
            return;
        }

        if (!bottomExpanded) {
            expandDataTypeView();
        } else {
            if (signalBottomExpandView.isExpanded()) {
                mapViewUtility.clearSelection();
                signalBottomExpandView.hide();
            } else if (signalBottomExpandView.isPeeking()) {
                signalBottomExpandView.hide();
            } else {
                if (!signalBottomExpandView.isDragging()) {
                    hideDataTypeView();
                }
            }
        }
    }
    private void expandDataTypeView() {
        bottomExpanded = true;
        showViewSlideDown(dataTypeSlideViewHolder);
    }

    /**
     * With show true, states 3 and 0 go through expandBottomSheet, state 4 hides and then calls
     * show(200), state 1 calls settle(false), and any other state leaves the view unchanged; show
     * false always hides it.
     */
    public void updateBottomSheetState(boolean show) {
        int bottomState = signalBottomExpandView.getState();
        if (!show) {
            signalBottomExpandView.hide();
        } else if (bottomState == 3) {
            expandBottomSheet();
        } else if (bottomState == 4) {
            signalBottomExpandView.hide();
            signalBottomExpandView.show(200);
        } else if (bottomState == 1) {
            signalBottomExpandView.settle(false);
        } else if (bottomState == 0) {
            expandBottomSheet();
        }
    }

    @Override
    public void onSignalSelected(boolean fromPermission) {
        onSignalSelectionChanged(fromPermission, true);
    }

    @Override
    public void onSignalSelectionChanged(boolean forceUpdate, boolean show) {
        // forceUpdate both sets the zoom lock and is the show flag for updateBottomSheetState, so
        // false unlocks zoom and hides the bottom view.
        if (show) {
            setZoomLocked(forceUpdate);
            if (!dataTypeView.collapsed) {
                dataTypeView.collapse(dataTypeView.selectorLayout);
            }
            updateBottomSheetState(forceUpdate);
        }
    }

    @Override
    public void onSelectorCollapsed() {

    }

    @Override
    public void onSelectorExpanded() {

    }

    /**
     * The selection is cleared and the bottom view hidden before the new layer is shown.
     */
    @Override
    public void onLevelSelected(int switchType) {
        // Hide any views for a clean start
        mapViewUtility.clearSelection();

        // Reset bottom sheet views on trace type change
        updateBottomSheetState(false);

        // Update trace type
        mapViewUtility.showLayer(switchType);
    }

    /**
     * Does nothing before ON_CREATE, and then shown keeps its earlier value.
     */
    public void hideMapOverlays() {
        if (dataTypeView == null) {
            return;
        }
        shown = false;
        resetSignalViews();
        hideViewSlideRight(zoomLockButton, zoomLockButton.getWidth());
        hideViewSlideRight(dataTypeSlideViewHolder, dataTypeSlideViewHolder.getWidth());
        // 0 here and 2 in showMapOverlays are the same two values attachToMap picks from shown.
        mapViewUtility.setOverlayState(
                0
        );
    }

    public void showMapOverlays() {
        if (dataTypeView == null) {
            return;
        }
        shown = true;
        showViewFade(zoomLockButton);
        showViewFade(dataTypeSlideViewHolder);
        mapViewUtility
                .setOverlayState(2);
        // The bottom view starts hidden each time the overlays appear; a later selection reopens
        // it.
        signalBottomExpandView.hide();
    }

    @Override
    public void onMapClick(LatLng pos) {
       if (shown) {
           handleMapClick();
       }
    }

    public void attachToMap(MapView mapView, GoogleMap mapWrapper) {
        if (mapViewUtility == null) mapViewUtility = new MapViewUtility(context, lifecycleOwner);
        mapViewUtility.attachMap(mapView, mapWrapper,
                (shown)? 2: 0
        );
        // signalBottomExpandView exists only after ON_CREATE, so this call must come after it.
        mapViewUtility.registerSignalListener(signalBottomExpandView);
        mapViewUtility.registerMarkerListener(signalBottomExpandView);
        mapViewUtility.setSignalInfoListener(this);
        mapViewUtility.setMapActionListener(this);
    }

    /**
     * Changes visibility at once, without animation, and tells MapViewUtility whether a selection
     * is active.
     */
    public void setZoomLocked(boolean zoomLocked) {
        zoomLockButton.setVisibility(zoomLocked ? View.VISIBLE : View.GONE);
        mapViewUtility.setSelectionActive(zoomLocked);
    }

    /**
     * Lets the owner detach early; it does the same as ON_DESTROY.
     */
    public void cleanup() {
        context = null;
        lifecycleOwner.getLifecycle().removeObserver(lifecycleObserver);
    }

    /**
     * Both branches call show(0); only when the holder is not slid in is it slid in as well.
     */
    public void expandBottomSheet() {
        if (!bottomExpanded) {
            signalBottomExpandView.show(0);
            expandDataTypeView();
        } else {
            signalBottomExpandView.show(0);
        }
    }
}
