/*
 * Shows one saved area: its average signal, level icon, network type label and measurement count,
 * a map with the area's polygon, and a history chart switched by period and network-type tabs.
 * onCreate takes the ZoneManager and SignalMonitor singletons and subscribes to the monitor.
 * onActivityCreated loads the selected zone and then calls setupViews, which needs rootView from
 * onCreateView and wires every view. Chart data flows from setPeriod or selectTab through
 * buildEntries, filterByRange and fillGaps into chartHelper.records before refreshChart. Monitor
 * callbacks post updateSummary to the handler, and the delete dialog removes the zone and finishes
 * the activity.
 */
package app.history.ui;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.CombinedChart;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import model.ChartEntry;
import model.CustomAggregate;
import model.CustomArea;
import signal.listener.MonitorListener;
import signal.SignalRecord;
import com.melrotia.cellinfolite.R;
import app.chart.AnalyticsTracker;
import app.chart.EventKeys;
import app.chart.HistoryChartBuilder;
import app.location.ViewScaler;
import signal.map.SignalMonitor;
import signal.map.ZoneManager;

public class SummaryFragment extends Fragment implements OnMapReadyCallback, OnClickListener, MonitorListener {
    /**
     * The zone on screen, set in onActivityCreated; nearly every method reads it, so none of them
     * may run earlier.
     */
    CustomArea summary;

    /**
     * Highlighted period and filter tabs; onClick ignores clicks on them and resets their title
     * styling when another tab is chosen.
     */
    LinearLayout selectedPeriodTab;
    LinearLayout selectedFilterTab;

    TextView emptyText;
    LinearLayout chartContainer;
    HistoryChartBuilder chartHelper;
    MapView mapView;
    GoogleMap googleMap;

    /**
     * Tied to the looper of the thread that constructs the fragment; monitor callbacks route view
     * updates through it.
     */
    Handler handler = new Handler();

    /**
     * Measurement count captured in setupViews; monitor callbacks refresh the summary only when
     * the zone's count differs from it.
     */
    int lastCount = 0;

    ImageView toggleIcon;
    LinearLayout valuesToggle;
    TextView totalText;
    ImageView statusIcon;
    TextView statusText;
    TextView countText;
    TextView placeholderText;
    TextView detailText;


    View rootView;
    ContextThemeWrapper themedContext;

    ZoneManager repository;
    SignalMonitor listenerHub;

    private AnalyticsTracker tracker;
    /**
     * Non-null while the delete dialog is open, which keeps showInfoDialog from opening a second
     * one.
     */
    Dialog infoDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        repository = ZoneManager.getInstance(getActivity());
        listenerHub = SignalMonitor.getInstance(getActivity());
        // The subscription is dropped in onDestroy; the monitor itself is acquired and released in
        // onResume and onPause.
        listenerHub.addListener(this);

        // Requires fragment arguments; -1 marks a missing theme_id and falls back to the default
        // theme.
        int themeId = getArguments().getInt("theme_id", -1);
        if (themeId == -1) {
            themeId = R.style.default_theme;
        }
        // Only the chart builder uses this themed context.
        themedContext = new ContextThemeWrapper(getContext(), themeId);

        tracker = AnalyticsTracker.getInstance(getContext());
        tracker.logEvent(EventKeys.savedLocationOpened, null);


    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.areaSummary, container, false);

        ViewScaler.scaleViewToScreen(getActivity(), rootView);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            // The MapView is created in setupViews, so it may still be null here; the fragment
            // forwards its lifecycle events to it.
            mapView.onDestroy();
        }
        listenerHub.removeListener(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run before setupViews, which reads summary throughout.
        summary = repository.getSelectedZone();

        setupViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
        // Paired with release in onPause.
        listenerHub.acquire();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
        listenerHub.release();
    }

    /**
     * Does nothing while the zone has no measurements; the first call with data swaps the
     * placeholder for the summary views.
     */
    private void updateSummary() {
        if (summary.getMeasurementCount() > 0) {
            if (totalText.getVisibility() == View.INVISIBLE) {
                setSummaryVisible(true);
            }

            DecimalFormat decimalFormat = new DecimalFormat("#");

            if (summary.getNetworkType() != 0) {
                // The average signal is formatted with no fraction digits; a total of -452 over 5
                // measurements shows -90. Network type 0 shows the not-available text instead.
                totalText.setText(decimalFormat.format(summary.getSignalTotal() / summary.getMeasurementCount()));
            } else {
                totalText.setText(getActivity().getText(R.string.notAvailable));
            }

            // Levels 0 to 3 pick an icon; any other value leaves the previous icon.
            int status = summary.getSignalLevel();

            if (status == 3) {
                statusIcon.setImageResource(R.drawable.signalLevel3);
            } else if (status == 2) {
                statusIcon.setImageResource(R.drawable.signalLevel2);
            } else if (status == 1) {
                statusIcon.setImageResource(R.drawable.signalLevel1);
            } else if (status == 0) {
                statusIcon.setImageResource(R.drawable.signalLevel0);
            }

            // Network types 0, 3, 4, 5 and 6 have a label and background; other values leave the
            // label as it was.
            if (summary.getNetworkType() == 0) {
                statusText.setText(getActivity().getResources().getString(R.string.networkType0));
                statusText.setBackgroundResource(R.drawable.networkType0Background);
            } else if (summary.getNetworkType() == 3) {
                statusText.setText(getActivity().getResources().getString(R.string.networkType3));
                statusText.setBackgroundResource(R.drawable.networkType3Background);
            } else if (summary.getNetworkType() == 4) {
                statusText.setText(getActivity().getResources().getString(R.string.networkType4));
                statusText.setBackgroundResource(R.drawable.networkType4Background);
            } else if (summary.getNetworkType() == 5) {
                statusText.setText(getActivity().getResources().getString(R.string.networkType5));
                statusText.setBackgroundResource(R.drawable.networkType5Background);
            } else if (summary.getNetworkType() == 6) {
                statusText.setText(getActivity().getResources().getString(R.string.networkType6));
                statusText.setBackgroundResource(R.drawable.networkType6Background);
            }

            // The count is inserted as a string into the format resource and rendered as HTML.
            String message = String.format(getActivity().getResources().getString(R.string.measurementCountFormat), String.valueOf(summary.getMeasurementCount()));
            countText.setText(Html.fromHtml(message));

            // setupViews calls this before it builds chartHelper, so the first call finds it null.
            if (chartHelper != null) {
                chartHelper.chart.invalidate();
            }
        }
    }

    /**
     * The placeholder text always takes the opposite visibility to the summary views.
     */
    private void setSummaryVisible(boolean visible) {
          int visibility = visible ? View.VISIBLE : View.INVISIBLE;

        if (visible) {
            placeholderText.setVisibility(View.INVISIBLE);
        } else {
            placeholderText.setVisibility(View.VISIBLE);
        }

        totalText.setVisibility(visibility);
        statusIcon.setVisibility(visibility);
        statusText.setVisibility(visibility);
        countText.setVisibility(visibility);
        detailText.setVisibility(visibility);
    }

    /**
     * Trims a list to the window of the selected range, measured back from its last element. New
     * entries go in at index 0, so the last element of data stays the newest record, and every
     * earlier record is compared with it rather than with its neighbour. For the day range with
     * the newest start at T, a record at T minus 6 days is kept and one at T minus 8 days is
     * dropped. An empty list gives an empty result, and range 3 returns the input list itself.
     */
    private ArrayList<CustomAggregate> filterByRange(ArrayList<CustomAggregate> records) {
        ArrayList<CustomAggregate> data = new ArrayList<>();

        if (records.size() == 0) {
            return data;
        }

        // The month range also stops after seven earlier records, so it keeps at most eight in
        // total.
        if (chartHelper.timeRange == 2) {
              int addedMonths = 0;

            data.add(records.get(records.size() - 1));

            for (int i = records.size() - 2; i >= 0; i--) {
                // Range for this is 5 months: 13,392,000,000 milliseconds
                if (data.get(data.size() - 1).dateStart - records.get(i).dateStart <= 13392000000L && addedMonths <= 6) {
                    data.add(0, records.get(i));
                    addedMonths++;
                }
            }
        } else if (chartHelper.timeRange == 1) {
            data.add(records.get(records.size() - 1));

            for (int i = records.size() - 2; i >= 0; i--) {
                // Range for this is 8 weeks: 4,838,400,000 milliseconds
                if (data.get(data.size() - 1).dateStart - records.get(i).dateStart <= 4838400000L) {
                    data.add(0, records.get(i));
                }
            }
        } else if (chartHelper.timeRange == 0) {
            data.add(records.get(records.size() - 1));

            for (int i = records.size() - 2; i >= 0; i--) {
                // Range for this is one week: 604,800,000 milliseconds
                if (data.get(data.size() - 1).dateStart - records.get(i).dateStart <= 604800000L) {
                    data.add(0, records.get(i));
                }
            }
        } else {
            data = records;
        }
        return data;
    }

    /**
     * Builds the delete-area confirmation dialog; a second call while it is open returns at once.
     */
    public void showInfoDialog() {
        if (infoDialog != null) {
            return;
        }

        infoDialog = new Dialog(getActivity());

        infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
          View content = infoDialog.getLayoutInflater().inflate(R.layout.deleteAreaDialog, null);
        infoDialog.setContentView(content);
        ViewScaler.scaleViewToScreen(getActivity(), content);
        // A transparent window background means only the inflated layout is drawn.
        infoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        TextView messageLabel = content.findViewById(R.id.deleteDialogMessage);
        messageLabel.setText(Html.fromHtml(getResources().getString(R.string.deleteAreaMessage)));

        RelativeLayout dismissButton = content.findViewById(R.id.deleteDialogCancel);
        dismissButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                infoDialog.dismiss();
                // Clearing the field lets the dialog be opened again.
                infoDialog = null;
            }

        });

        RelativeLayout deleteButton = content.findViewById(R.id.deleteDialogConfirm);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.logEvent(EventKeys.savedLocationRemoveArea, null);

                // Removes the zone from the repository, then closes the dialog and finishes the
                // hosting activity.
                repository.removeZone(summary);

                infoDialog.dismiss();
                infoDialog = null;
                getActivity().finish();
            }
        });

        infoDialog.show();

        // Not cancelable, so the back button cannot dismiss it and leave infoDialog set, which
        // would block reopening.
        infoDialog.setCancelable(false);
    }


    public void setupViews() {
        lastCount = summary.getMeasurementCount();

        TextView dateLabel = rootView.findViewById(R.id.areaTitle);
        dateLabel.setText(summary.name);

        totalText = rootView.findViewById(R.id.averageValue);
        statusIcon = rootView.findViewById(R.id.signalLevelIcon);
        statusText = rootView.findViewById(R.id.networkTypeLabel);
        countText = rootView.findViewById(R.id.measurementCount);
        placeholderText = rootView.findViewById(R.id.noMeasurementsText);
        detailText = rootView.findViewById(R.id.summaryDetail);
        // The map view is placed in this container, and onMapReady sizes the camera from its width
        // and height.
        chartContainer = rootView.findViewById(R.id.mapContainer);

        GoogleMapOptions mapOptions = new GoogleMapOptions();
        mapView = new MapView(getActivity(), mapOptions);
        chartContainer.addView(mapView);

        // onMapReady runs once the map is loaded, drawing the area and moving the camera.
        mapView.getMapAsync(this);

        try {
            // Initialization failures are logged to analytics, and setup continues.
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsTracker.getInstance(getContext()).logException(e, null);
        }

        try {
            // The MapView is created after the fragment's own onCreate, so its onCreate and
            // onResume are driven by hand here; later events come from the fragment callbacks.
            mapView.onCreate(null);
            mapView.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With no measurements, only the placeholder text is shown.
        if (lastCount > 0) {
            updateSummary();
        } else {
            setSummaryVisible(false);
        }

        rootView.findViewById(R.id.deleteAreaButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoDialog();
            }

        });

        rootView.findViewById(R.id.periodDayTab).setOnClickListener(this);
        rootView.findViewById(R.id.periodWeekTab).setOnClickListener(this);
        rootView.findViewById(R.id.periodMonthTab).setOnClickListener(this);
        rootView.findViewById(R.id.periodAllTab).setOnClickListener(this);

        // The day period tab starts as selected; a click on it is ignored until another period tab
        // has been chosen.
        selectedPeriodTab = rootView.findViewById(R.id.periodDayTab);

        rootView.findViewById(R.id.filterType0Tab).setOnClickListener(this);
        rootView.findViewById(R.id.filterType3Tab).setOnClickListener(this);
        rootView.findViewById(R.id.filterType4Tab).setOnClickListener(this);
        rootView.findViewById(R.id.filterType5Tab).setOnClickListener(this);
        rootView.findViewById(R.id.filterType6Tab).setOnClickListener(this);

        // The type-5 tab starts as selected, so a click from selectDefaultTab for network type 5
        // returns early in onClick.
        selectedFilterTab = rootView.findViewById(R.id.filterType5Tab);

        emptyText = rootView.findViewById(R.id.chartEmptyText);
        toggleIcon = rootView.findViewById(R.id.valuesToggleIcon);
        valuesToggle = rootView.findViewById(R.id.valuesToggle);
        // From here on, setPeriod, selectTab and filterByRange may use chartHelper; earlier code
        // in this method must not.
        chartHelper = new HistoryChartBuilder(themedContext, (CombinedChart) rootView.findViewById(R.id.historyChart));
        valuesToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Flips the flag and, except in range 3, passes the new flag value straight to
                // setDrawValues on the line data; the icon follows the flag, and the chart
                // redraws.
                chartHelper.hideValues = !chartHelper.hideValues;
                if (chartHelper.timeRange != 3) {
                    chartHelper.lineData.setDrawValues(chartHelper.hideValues);
                }

                if (chartHelper.hideValues) {
                    toggleIcon.setImageResource(R.drawable.valuesShownIcon);
                } else {
                    toggleIcon.setImageResource(R.drawable.valuesHiddenIcon);
                }
                chartHelper.chart.invalidate();

                tracker.logEvent(EventKeys.savedLocationGraph, null);
            }

        });

        // Builds the initial chart data for the builder's current time range.
        setPeriod(chartHelper.timeRange);

        // The tab matching the zone's network type is clicked only when data exists.
        if (lastCount > 0) {
            selectDefaultTab();
        }
    }

    /**
     * callOnClick goes through onClick, so the tab is highlighted and its analytics event is
     * logged just as for a user tap. Network types other than 3, 4, 5 and 6 leave the default tab.
     */
    void selectDefaultTab() {

        int status = summary.getNetworkType();

        if (status == 3) {
            rootView.findViewById(R.id.filterType3Tab).callOnClick();
        } else if (status == 4) {
            rootView.findViewById(R.id.filterType4Tab).callOnClick();
        } else if (status == 5) {
            rootView.findViewById(R.id.filterType5Tab).callOnClick();
        } else if (status == 6) {
            rootView.findViewById(R.id.filterType6Tab).callOnClick();
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;

        // The first polygon uses default styling; the second, drawn over it, has the stroke and
        // fill colours.
        googleMap.addPolygon(new PolygonOptions().addAll(summary.points));

        PolygonOptions polyline = new PolygonOptions().addAll(summary.points);

        polyline.strokeColor(getResources().getColor(R.color.polygonStroke));
        polyline.strokeWidth(7f);
        polyline.fillColor(getResources().getColor(R.color.polygonFill));

        googleMap.addPolygon(polyline);

        // summary.points must hold at least one point, since build fails on an empty builder.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (LatLng point : summary.points) {
            builder.include(point);
        }

        LatLngBounds bounds = builder.build();
        // latDiff is the area's height; lonDiff is southwest minus northeast, so it is negative
        // for an area that does not cross the antimeridian.
        double latDiff = bounds.northeast.latitude - bounds.southwest.latitude;
        double lonDiff = (bounds.southwest.longitude) - bounds.northeast.longitude;

        // Pad the area's bounds so the polygon sits inside the visible map
        LatLngBounds.Builder swipeBoundsBuilder = new LatLngBounds.Builder();
        // Pads the bounds by a third of the height and half the width on each side. For latitudes
        // 10 to 11 and longitudes 20 to 22, latDiff is 1 and lonDiff is -2, giving corners (11.33,
        // 23) and (9.67, 19).
        swipeBoundsBuilder.include(new LatLng(bounds.northeast.latitude + latDiff / 3, bounds.northeast.longitude - lonDiff / 2));
        swipeBoundsBuilder.include(new LatLng(bounds.southwest.latitude - latDiff / 3, bounds.southwest.longitude + lonDiff / 2));
        final LatLngBounds swipeBounds = swipeBoundsBuilder.build();

        // Before layout the container measures 0 by 0, so the camera move waits for the first
        // layout pass, and the listener removes itself so it runs only once.
        if (chartContainer.getWidth() == 0 && chartContainer.getHeight() == 0) {
            chartContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        chartContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(swipeBounds,
                            chartContainer.getWidth(), chartContainer.getHeight(), 0));
                    }
                });

        } else {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(swipeBounds,
                chartContainer.getWidth(), chartContainer.getHeight(), 0));
        }
    }

    //  Listener Hub Interface

    @Override
    public void onPointsAdded(ArrayList<SignalRecord> data) {

        // Posting defers updateSummary to the handler's thread, where the views are touched.
        if (lastCount != summary.getMeasurementCount()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateSummary();
                }

            });
        }
    }

    @Override
    public void onDataRefreshed() {

        // Same check and post as onPointsAdded, for refreshed data.
        if (lastCount != summary.getMeasurementCount()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateSummary();
                }

            });
        }
    }

    //  Chart period and filter button listener

    @Override
    public void onClick(View v) {

        // For period tabs, a click on the current tab is ignored; otherwise the tapped and
        // previous titles are restyled, the new selection is recorded and its range is applied.
        if (v.getId() == R.id.periodDayTab || v.getId() == R.id.periodWeekTab || v.getId() == R.id.periodMonthTab || v.getId() == R.id.periodAllTab) {
            if (v.getId() == selectedPeriodTab.getId()) {
                return;
            }

            TextView unselectedTitle;

            // Each tab is assumed to be a LinearLayout whose first child is its TextView title.
            LinearLayout selector = (LinearLayout) v;
            TextView title = (TextView) selector.getChildAt(0);
            title.setTextColor(getResources().getColor(R.color.selectedTabText));
            title.setBackgroundResource(R.drawable.selectedTabBackground);

            unselectedTitle = (TextView) selectedPeriodTab.getChildAt(0);
            unselectedTitle.setTextColor(getResources().getColor(R.color.unselectedTabText));
            unselectedTitle.setBackgroundColor(getResources().getColor(R.color.unselectedTabBackground));

            selectedPeriodTab = selector;

            // Day maps to range 0, week to 1, month to 2 and all to 3, and each logs its own
            // event.
            if (v.getId() == R.id.periodDayTab) {
                setPeriod(0);
                tracker.logEvent(EventKeys.savedLocationDays, null);
            } else if (v.getId() == R.id.periodWeekTab) {
                setPeriod(1);
                tracker.logEvent(EventKeys.savedLocationWeeks, null);
            } else if (v.getId() == R.id.periodMonthTab) {
                setPeriod(2);
                tracker.logEvent(EventKeys.savedLocationMonths, null);
            } else {
                setPeriod(3);
                tracker.logEvent(EventKeys.savedLocationAll, null);
            }
        }

        // Filter tabs follow the same pattern; no id is in both groups, so a click passes at most
        // one block.
        if (v.getId() == R.id.filterType5Tab || v.getId() == R.id.filterType6Tab || v.getId() == R.id.filterType4Tab || v.getId() == R.id.filterType3Tab || v.getId() == R.id.filterType0Tab) {
            if (v.getId() == selectedFilterTab.getId()) {
                return;
            }

            TextView unselectedTitle;

            LinearLayout filter = (LinearLayout) v;
            TextView title = (TextView) filter.getChildAt(0);
            title.setTextColor(getResources().getColor(R.color.selectedTabText));
            title.setBackgroundResource(R.drawable.selectedTabBackground);

            unselectedTitle = (TextView) selectedFilterTab.getChildAt(0);
            unselectedTitle.setTextColor(getResources().getColor(R.color.unselectedTabText));
            unselectedTitle.setBackgroundColor(getResources().getColor(R.color.unselectedTabBackground));

            selectedFilterTab = filter;

            // Each filter tab passes its network type number to selectTab: 6, 5, 4, 0 or 3.
            if (v.getId() == R.id.filterType6Tab) {
                selectTab(6);
                tracker.logEvent(EventKeys.savedLocation5G, null);
            } else if (v.getId() == R.id.filterType5Tab) {
                selectTab(5);
                tracker.logEvent(EventKeys.savedLocation4G, null);
            } else if (v.getId() == R.id.filterType4Tab) {
                selectTab(4);
                tracker.logEvent(EventKeys.savedLocation3G, null);
            } else if (v.getId() == R.id.filterType0Tab) {
                selectTab(0);
                tracker.logEvent(EventKeys.savedLocationNoSignal, null);
            } else {
                selectTab(3);
                tracker.logEvent(EventKeys.savedLocation2G, null);
            }
        }
    }

    /**
     * Switches the signal type on the current records; unlike setPeriod, it rebuilds records only
     * when they are null. With no measurements it shows the empty text and default chart, then
     * still goes on. Empty records show the same and stop before refreshChart.
     */
    public void selectTab(int index) {
        chartHelper.signalIndex = index;

        if (summary.getMeasurementCount() <= 0) {
            emptyText.setVisibility(View.VISIBLE);
            chartHelper.populateDefaultChart();
        }

        if (chartHelper.records == null) {
            // Range 3 reuses the month aggregates, and filterByRange then keeps all of them.
            if (chartHelper.timeRange == 2) {
                chartHelper.records = buildEntries(summary.monthAggregates);
            } else if (chartHelper.timeRange == 1) {
                chartHelper.records = buildEntries(summary.weekAggregates);
            } else if (chartHelper.timeRange == 0) {
                chartHelper.records = buildEntries(summary.dayAggregates);
            } else {
                chartHelper.records = buildEntries(summary.monthAggregates);
            }
        }

        if (chartHelper.records.size() <= 0) {
            emptyText.setVisibility(View.VISIBLE);
            chartHelper.populateDefaultChart();

            return;
        }

        emptyText.setVisibility(View.GONE);

        chartHelper.refreshChart();
    }

    /**
     * days takes a range index, not a day count: 0 is day, 1 is week, 2 is month, and anything
     * else is all records from the month buckets. Records are always rebuilt because each range
     * uses a different aggregate map.
     */
    public void setPeriod(int days) {
        chartHelper.timeRange = days;

        if (summary.getMeasurementCount() <= 0) {
            emptyText.setVisibility(View.VISIBLE);
            chartHelper.populateDefaultChart();
        }

        if (chartHelper.timeRange == 2) {
            chartHelper.records = buildEntries(summary.monthAggregates);
        } else if (chartHelper.timeRange == 1) {
            chartHelper.records = buildEntries(summary.weekAggregates);
        } else if (chartHelper.timeRange == 0) {
            chartHelper.records = buildEntries(summary.dayAggregates);
        } else {
            chartHelper.records = buildEntries(summary.monthAggregates);
        }

        // An empty build shows the empty text and default chart instead of refreshing.
        if (chartHelper.records.size() <= 0) {
            emptyText.setVisibility(View.VISIBLE);
            chartHelper.populateDefaultChart();

            return;
        }

        emptyText.setVisibility(View.GONE);

        chartHelper.refreshChart();
    }

    /**
     * Copies the map's values, sorts them by CustomAggregate's own order, trims them with
     * filterByRange and turns each into a ChartEntry, inserting fillers between records that are
     * further apart than one period. For the day range with records at T and T plus 3 days,
     * fillGaps adds fillers at T plus 1 and T plus 2 days before the second record.
     */
    public ArrayList<ChartEntry> buildEntries(HashMap<Long, CustomAggregate> records) {
        ArrayList<ChartEntry> entries = new ArrayList<>();
        ArrayList<CustomAggregate> expanded = new ArrayList<>(records.values());
        Collections.sort(expanded);

          // -1 means there is no previous record yet, so no gap is filled before the first entry.
          long lastTime = -1;
        ArrayList<CustomAggregate> filtered = new ArrayList<>();

        filtered = filterByRange(expanded);

        for (CustomAggregate record : filtered) {
            if (lastTime != -1) {
                fillGaps(entries, lastTime, record.dateStart, getPeriodMillis());
            }
            lastTime = record.dateStart;
            entries.add(new ChartEntry(lastTime,
                record.signalAverages,
                record.signalCounts,
                record.getLevels()));
        }

        return entries;
    }

    /**
     * Fillers carry seven zero values, seven zero counts and levels of -1, one per signal type. interval must be positive
     * or the loop never ends; getPeriodMillis always returns a positive value.
     */
    public void fillGaps(ArrayList<ChartEntry> aggregates, long lastTimestamp, long nextTimestamp, long interval) {
        ArrayList<Float> values;
        ArrayList<Integer> activity;

        long timestamp = lastTimestamp;

        // Insert empty entries for every missing interval between two records
        while (nextTimestamp - timestamp > interval) {
            timestamp += interval;
            // Fresh lists are made for each filler, so no two entries share the same list objects.
            activity = new ArrayList<>(Arrays.asList(0, 0, 0, 0, 0, 0, 0));

            values = new ArrayList<>(Arrays.asList(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f));
            ChartEntry entry = new ChartEntry(timestamp,
                values,
                activity,
                new int[]{-1, -1, -1, -1, -1, -1, -1});

            aggregates.add(entry);
        }
    }

    /**
     * Period step for fillGaps: ranges other than 0 and 1 use 31 days, so month records 59 days
     * apart get one filler 31 days after the first.
     */
    public long getPeriodMillis() {
        if (chartHelper.timeRange == 0) {
            // One day
            return 86400000L;
        } else if (1 == chartHelper.timeRange) {
            // One week
            return 604800000L;
        }
        // return one month
        return 2678400000L;
    }
}
