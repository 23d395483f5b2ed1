/*
 * Shows signal history for a chosen period as a combined chart, a map of aggregated points and a
 * newest-first list, with tabs for the period (day, week, month, all) and for the signal type
 * shown. loadPeriod reads stored aggregates for a range from the database and merges the monitor's
 * live points into the latest bucket through addPeriodSummary. applyRecords then hands the result
 * to the chart builder, the map view and the list adapter. The records field and the builder's
 * records, timeRange and signalIndex are shared state that clicks, showPeriod and monitor
 * callbacks read and replace. onCreate must run first, since it sets up the themed context,
 * monitor registration and argument values that onCreateView and later callbacks use.
 */
package app.history.ui;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chart.AnalyticsTracker;
import app.chart.EventKeys;
import app.chart.HistoryChartBuilder;
import app.location.ViewScaler;
import com.melrotia.cellinfolite.R;
import app.signal.SignalDatabase;

import adapters.SignalAdapter;
import cluster.WrappedItem;
import signal.SignalRecord;
import events.HistoryTimeEvent;
import signal.listener.MonitorListener;
import model.AggregatePoint;
import model.BatteryRate;
import model.ChartEntry;
import signal.map.SignalMonitor;

import com.github.mikephil.charting.charts.CombinedChart;
import com.pelmelix.signalhistory.maps.utils.ChartStats;
import com.pelmelix.signalhistory.maps.utils.SignalHistoryAggregator;

import java.util.ArrayList;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SignalMapFragment2 extends Fragment implements View.OnClickListener, MonitorListener {
    com.pelmelix.signalhistory.maps.views.SignalMapView mapView;

    HistoryChartBuilder chartController;
    LinearLayout selectedTab;
    LinearLayout selectedRange;
    TextView permissionText;
    TextView emptyText;

    LinearLayout toggleView;
    TextView toggleLabel;

    ArrayList<AggregatePoint> records;
    ArrayList<BatteryRate> items;

    RecyclerView recyclerView;
    SignalAdapter adapter;
    SignalDatabase database;

    /**
     * Set by updateChart from ChartStats.compute over the map items and read once by selectTab in
     * onCreateView; per selectTab, values 3 to 6 stand for 2G to 5G.
     */
    int selectedFilter;

    /**
     * Resource ids resolved from the theme attributes in onCreateView; the value toggle passes
     * them to getColor.
     */
    int colorOff;
    int colorOn;

    boolean showActionBar;

    Handler handler = new Handler();

    SignalMonitor recordManager;

    ContextThemeWrapper themedContext;

    // Analytics tracker
    private AnalyticsTracker eventLogger;

    View rootView;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeeplinkHistoryTime(HistoryTimeEvent event) {
        throw null;
    }

    private void setupRecyclerView() {

        adapter = new SignalAdapter(themedContext);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    private void refreshList() {
        ArrayList<AggregatePoint> list = new ArrayList<>();

        // Walks from last to first so the list shows the newest bucket on top, since the last
        // element holds the latest startTime. Only points with a positive count over indices 0, 3,
        // 4, 5 and 6 are kept, the same codes showPeriod receives for no signal and 2G to 5G.
        // Example: [A, B, C] with B all zero gives [C, A].
        for (int i = records.size() - 1; i >= 0; i--) {
            AggregatePoint point = records.get(i);
            if (point.getCount(0, 3, 4, 5, 6) > 0) {
                list.add(point);
            }
        }

        // Items are swapped in synchronously; only the redraw is posted.
        adapter.setItems(list);

        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void updateChart() {
        ArrayList wrapped = new ArrayList<>();

        for (SignalRecord p : records) {
            // Each record is wrapped for the map, and the same list feeds ChartStats.compute,
            // whose result becomes selectedFilter before anything is posted.
            wrapped.add(new WrappedItem(p));
        }

        selectedFilter = ChartStats.compute(wrapped);

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Each call builds its own list, so a pending runnable keeps the items from its
                // own call.
                mapView.setItems(wrapped);
            }
        });
    }

    private void selectTab(int selectedFilter) {
        // Clicks the matching range button so onClick performs the restyle, logging and
        // showPeriod; any other value, 0 included, keeps the default 4G selection.
        switch (selectedFilter) {
            case 3:
                rootView.findViewById(R.id.range_2g).callOnClick();
                break;
            case 4:
                rootView.findViewById(R.id.range_3g).callOnClick();
                break;
            case 5:
                rootView.findViewById(R.id.range_4g).callOnClick();
                break;
            case 6:
                rootView.findViewById(R.id.range_5g).callOnClick();
                break;
            default:
        }
    }

    @Override
    public void onPointsAdded(ArrayList<SignalRecord> records) {
        if (chartController != null) {
            // Here records is the new live points and this.records the current buckets: they are
            // merged into the last bucket, and the same list is reapplied without rereading stored
            // history.
            addPeriodSummary(this.records, records, chartController.timeRange);
            applyRecords(this.records, chartController.timeRange);
        }
    }

    @Override
    public void onDataRefreshed() {
        if (chartController != null) {
            // A refresh rereads the current range from the database, merging live points again.
            loadPeriod(chartController.timeRange);
        }
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.button_day || v.getId() == R.id.button_week || v.getId() == R.id.button_month || v.getId() == R.id.button_all) {
            // Clicking the tab that is already selected returns from onClick entirely, so nothing
            // reloads and no event is logged.
            if (v.getId() == selectedTab.getId()) {
                return;
            } else {
                LinearLayout tab = (LinearLayout) v;
                TextView text = (TextView) tab.getChildAt(0);
                text.setTextColor(getResources().getColor(R.color.selected_text));
                text.setBackgroundResource(R.drawable.selected_background);

                text = (TextView) selectedTab.getChildAt(0);
                text.setTextColor(getResources().getColor(R.color.unselected_text));
                text.setBackgroundColor(getResources().getColor(R.color.unselected_background));

                selectedTab = tab;
            }

            // Period codes: day 0, week 1, month 2, all 3; they feed getHistory,
            // getPeriodStartMillis and the calendar logic in addPeriodSummary. The final else is
            // reached only by button_all, given the outer check.
            if (v.getId() == R.id.button_day) {
                eventLogger.logEvent(EventKeys.historyDays, null);
                loadPeriod(0);
            } else if (v.getId() == R.id.button_week) {
                eventLogger.logEvent(EventKeys.historyWeeks, null);
                loadPeriod(1);
            } else if (v.getId() == R.id.button_month) {
                eventLogger.logEvent(EventKeys.historyMonths, null);
                loadPeriod(2);
            } else {
                eventLogger.logEvent(EventKeys.historyAll, null);
                loadPeriod(3);
            }
        }


        if (v.getId() == R.id.range_4g || v.getId() == R.id.range_5g || v.getId() == R.id.range_3g || v.getId() == R.id.range_2g || v.getId() == R.id.range_no_signal) {
            if (v.getId() == selectedRange.getId()) {
                return;
            } else {
                LinearLayout range = (LinearLayout) v;
                TextView text = (TextView) range.getChildAt(0);
                text.setTextColor(getResources().getColor(R.color.selected_text));
                text.setBackgroundResource(R.drawable.selected_background);

                text = (TextView) selectedRange.getChildAt(0);
                text.setTextColor(getResources().getColor(R.color.unselected_text));
                text.setBackgroundColor(getResources().getColor(R.color.unselected_background));

                selectedRange = range;
            }

            // Signal codes: 5G 6, 4G 5, 3G 4, no signal 0, and the remaining button, 2G, 3.
            if (v.getId() == R.id.range_5g) {
                eventLogger.logEvent(EventKeys.history5G, null);
                showPeriod(6);
            } else if (v.getId() == R.id.range_4g) {
                eventLogger.logEvent(EventKeys.history4G, null);
                showPeriod(5);
            } else if (v.getId() == R.id.range_3g) {
                eventLogger.logEvent(EventKeys.history3G, null);
                showPeriod(4);
            } else if (v.getId() == R.id.range_no_signal) {
                eventLogger.logEvent(EventKeys.historyNoSignal, null);
                showPeriod(0);
            } else {
                eventLogger.logEvent(EventKeys.history2G, null);
                showPeriod(3);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recordManager = SignalMonitor.getInstance(getActivity());
        recordManager.addListener(this);

        // An arguments Bundle is required, since getArguments() is used without a check; a missing
        // theme_id, read as -1, falls back to default_theme.
        int accentColor = getArguments().getInt("theme_id", -1);
        showActionBar = getArguments().getBoolean("action_bar", true);
        if (accentColor == -1) {
            accentColor = R.style.default_theme;
        }

        themedContext = new ContextThemeWrapper(getContext(), accentColor);
        // Registers with the default EventBus for HistoryTimeEvent delivery on the main thread;
        // onDestroy unregisters.
        EventBus.getDefault().register(this);

        eventLogger = AnalyticsTracker.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating through a clone of the inflater bound to themedContext makes the layout
        // resolve its attributes against the chosen theme rather than the activity's.
        View theme = inflater.cloneInContext(themedContext).inflate(R.layout.fragment_maps2, container, false);
        ViewScaler.scaleViewToScreen(getActivity(), theme);
        rootView = theme;
        database = SignalDatabase.getInstance(getActivity().getApplicationContext());

        TypedValue colorValue = new TypedValue();
        Resources.Theme t = themedContext.getTheme();
        // With resolveRefs true, resourceId holds the referenced resource id; the same TypedValue
        // is reused for both lookups.
        t.resolveAttribute(R.attr.colorOff, colorValue, true);
        colorOff = colorValue.resourceId;
        t.resolveAttribute(R.attr.colorOn, colorValue, true);
        colorOn = colorValue.resourceId;

        mapView = new com.pelmelix.signalhistory.maps.views.SignalMapView(themedContext);
        ((LinearLayout) rootView.findViewById(R.id.map_container)).addView(mapView.getView());

        if (showActionBar) {
            // Top padding is the theme's actionBarSize plus 48dp, both in pixels. Example: a 56dp
            // action bar at density 2 gives 112px, plus 96px, so 208px.
            TypedArray style = getContext().getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
            float customActionBarHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
            int actionBarHeight = (int) (style.getDimension(0, 0) + customActionBarHeight);
            rootView.findViewById(R.id.bottom_spacing).setPadding(0, actionBarHeight, 0, 0);
        }

        rootView.findViewById(R.id.button_day).setOnClickListener(this);
        rootView.findViewById(R.id.button_week).setOnClickListener(this);
        rootView.findViewById(R.id.button_month).setOnClickListener(this);
        rootView.findViewById(R.id.button_all).setOnClickListener(this);
        // selectedTab and selectedRange must be set before any click, because onClick reads their
        // ids and restyles their first child.
        selectedTab = (LinearLayout) rootView.findViewById(R.id.button_day);

        rootView.findViewById(R.id.range_no_signal).setOnClickListener(this);
        rootView.findViewById(R.id.range_2g).setOnClickListener(this);
        rootView.findViewById(R.id.range_3g).setOnClickListener(this);
        rootView.findViewById(R.id.range_4g).setOnClickListener(this);
        rootView.findViewById(R.id.range_5g).setOnClickListener(this);

        selectedRange = (LinearLayout) rootView.findViewById(R.id.range_4g);

        permissionText = (TextView) rootView.findViewById(R.id.permission_missing);
        emptyText = (TextView) rootView.findViewById(R.id.empty_feedback);
        toggleLabel = (TextView) rootView.findViewById(R.id.show_hide_text);
        toggleView = (LinearLayout) rootView.findViewById(R.id.toggle_zero_bars);

        chartController = new HistoryChartBuilder(themedContext, (CombinedChart) rootView.findViewById(R.id.signal_history_chart));

        toggleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Line and bar values are drawn on opposite settings of hideValues, so each toggle
                // swaps which dataset shows its numbers.
                chartController.hideValues = !chartController.hideValues;

                // Line values are never toggled for the "all" range
                if (chartController.timeRange != 3) {
                    chartController.lineData.setDrawValues(chartController.hideValues);
                }

                chartController.barData.setDrawValues(!chartController.hideValues);

                // When values are hidden, the label offers to show them in colorOn; otherwise it
                // offers to hide them in colorOff.
                if (chartController.hideValues) {
                    toggleLabel.setText(getString(R.string.showValues));
                    toggleLabel.setTextColor(getResources().getColor(colorOn));
                } else {
                    toggleLabel.setText(getString(R.string.hideValues));
                    toggleLabel.setTextColor(getResources().getColor(colorOff));
                }
                // Redraws with the new draw-values flags without rebuilding any chart data.
                chartController.chart.invalidate();
                eventLogger.logEvent(EventKeys.historyGraph, null);
            }
        });

        recyclerView = (RecyclerView) rootView.findViewById(R.id.signal_details);
        setupRecyclerView();

        // Order matters: loadPeriod runs updateChart synchronously and sets selectedFilter, which
        // selectTab then reads to preselect a signal tab.
        loadPeriod(chartController.timeRange);
        selectTab(selectedFilter);

        return theme;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        recordManager.removeListener(this);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        recordManager.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        recordManager.acquire();

        // A grant of either fine or coarse location counts; the text is rechecked on every resume,
        // so changes made while paused are reflected.
        if (ContextCompat.checkSelfPermission(themedContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(themedContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            permissionText.setText(R.string.permissionGranted);
        } else {
            permissionText.setText(R.string.permissionDenied);
        }
    }

    // Merges the live samples newer than the period start into the current period's bucket
    public void addPeriodSummary(ArrayList<AggregatePoint> intermediateRecords, ArrayList<SignalRecord> bucketedRecords, int range) {
        // With no live points there is nothing to merge, and intermediateRecords stays as it was.
        if (bucketedRecords.size() == 0) {
            return;
        }

        // Only live points starting strictly after this instant are merged.
        long start = SignalMonitor.getPeriodStartMillis(range);

        // Calendar start of the current period. Range 0 is today at midnight. Range 1 uses
        // DAY_OF_WEEK 1 (Calendar.SUNDAY) within the current week, with the week taken to start
        // on Sunday whatever the locale. Ranges 2 and 3 use the first of the month.
        Calendar cal = Calendar.getInstance();
        if (range == 1) {
            cal.setFirstDayOfWeek(Calendar.SUNDAY);
            cal.set(Calendar.DAY_OF_WEEK, 1);
        } else if (range == 2 || range == 3) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
        }

        // Time of day is zeroed for every range, so range 0 yields today's midnight.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // A new empty bucket, running from the period start to now, is added when there are none
        // or the last one began before this period. Example: range 0 at 14:30 with yesterday's
        // bucket last appends one spanning today 00:00 to 14:30.
        if (intermediateRecords.size() == 0 || intermediateRecords.get(intermediateRecords.size() - 1).startTime < cal.getTimeInMillis()) {
            AggregatePoint empty = new AggregatePoint();
            empty.startTime = cal.getTimeInMillis();
            empty.endTime = System.currentTimeMillis();
            intermediateRecords.add(empty);
        }

        AggregatePoint last = intermediateRecords.get(intermediateRecords.size() - 1);
        ArrayList<AggregatePoint> finalSegment = new ArrayList<>();

        for (SignalRecord p : bucketedRecords) {
            // Every live point must be an AggregatePoint, or this cast throws ClassCastException.
            AggregatePoint point = (AggregatePoint) p;
            if (point.startTime > start) {
                finalSegment.add(point);
            }
        }

        // Nothing is returned; the only outputs are a bucket possibly appended to
        // intermediateRecords and whatever mergeBuckets does to last within its own start and end.
        SignalHistoryAggregator.mergeBuckets(last, finalSegment, last.startTime, last.endTime);
    }

    public void showPeriod(int signalType) {
        // When the builder has no entries yet, the current range is loaded straight from the
        // database, without the live-point merge that loadPeriod does.
        if (chartController.records == null) {
            records = database.getHistory(chartController.timeRange, false);
            chartController.records = toChartEntries(records);
        }

        // Changing signalIndex alone is enough; the range and entries stay, and the chart is
        // redrawn synchronously below.
        chartController.signalIndex = signalType;

        // With no entries, the permission and empty hints appear over a default chart.
        if (chartController.records.size() <= 0) {
            permissionText.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            chartController.populateDefaultChart();
        } else {
            permissionText.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            chartController.refreshChart();
        }
    }

    public void loadPeriod(int range) {
        ArrayList<AggregatePoint> periodRecords = database.getHistory(range, false);
        // A shallow copy of the monitor's collected points, so the merge iterates a snapshot of
        // the list while the points themselves are shared.
        ArrayList<SignalRecord> manualItems = (ArrayList) recordManager.collectedPoints.clone();
        addPeriodSummary(periodRecords, manualItems, range);

        applyRecords(periodRecords, range);
    }

    public void applyRecords(ArrayList<AggregatePoint> updatedRecords, int range) {
        // The field takes the list by reference, and later onPointsAdded calls merge into that
        // same object.
        records = updatedRecords;

        chartController.records = toChartEntries(updatedRecords);
        items = database.getBatteryRates(range);
        chartController.historyRecords = items;

        updateChart();
        // The range is stored after the map update but before the posted redraw, so refreshChart
        // and the value toggle see the new range.
        chartController.timeRange = range;
        refreshList();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Visibility of the hints and the choice between the default and the data chart
                // are made on the handler's thread, after the list and map updates posted above.
                if (chartController.records.size() <= 0) {
                    permissionText.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.VISIBLE);
                    chartController.populateDefaultChart();
                } else {
                    permissionText.setVisibility(View.GONE);
                    emptyText.setVisibility(View.GONE);
                    chartController.refreshChart();
                }
            }
        });
    }

    public ArrayList<ChartEntry> toChartEntries(ArrayList<AggregatePoint> origins) {
        ArrayList<ChartEntry> items = new ArrayList<>();
        // One ChartEntry per point, in order, from its start time, per-signal totals and counts,
        // and label; an empty input gives an empty list.
        for(AggregatePoint point : origins)
            items.add(new ChartEntry(point.startTime, point.signalTotals, point.signalCounts, point.getSignalLabel()));

        return items;
    }
}
