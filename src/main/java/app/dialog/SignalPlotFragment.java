/*
 * Shows a live line chart of seven per-cell series, with an HTML header of the current cell's
 * identifiers, all read from the SignalMonitor singleton. A refresh runs on resume and on each
 * UpdateDataEvent that applies to target 5. It picks the primary or secondary log by firstSim and
 * calls updateChart, which rebuilds the header when needed, marks a frequency change with a dashed
 * vertical line, seeds empty data sets from the log history, appends one point per series and
 * scrolls the view. The field chartType comes from the cell generation and chooses the left axis
 * range, the right-axis reference lines and which series (0, 1 or 4) drives the marker
 * bookkeeping. Three parallel lists hold marker positions, times and titles: they are rebuilt when
 * data sets are seeded, shifted as old points leave the window and emptied in clearChart. The
 * fragment receives EventBus events only between onResume and onPause.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.melrotia.cellinfolite.R;

import java.util.ArrayList;

import app.cellinfo.AppConstants;
import app.cellinfo.CellLog;
import app.cellinfo.StateDiff;
import app.location.model.SignalMonitor;
import marker.SignalMarkerView;
import formatter.LabelFormatter;
import events.ViewConfigEvent;
import events.UpdateDataEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment that hosts the chart and is also registered as its value-selection listener in
 * setupChart; both selection callbacks do nothing.
 */
public class SignalPlotFragment extends Fragment implements OnChartValueSelectedListener {

    /**
     * Assigned in onViewCreated from the layout and null before then, which setupChart and
     * clearChart check for.
     */
    private LineChart chart;
    private TextView headerView;

    /**
     * Shared model; every refresh reads logs, cells, SIM selection and window size from it.
     */
    SignalMonitor appState = SignalMonitor.getInstance();

    /**
     * Cached header markup. Null makes updateChart rebuild it, and buildHeaderHtml leaves it null
     * for unknown generations.
     */
    String headerHtml = null;
    /**
     * Holds 0, 1 or 2 as returned by chartTypeFor, and keeps the field default of 0 until a cell
     * sets it.
     */
    int chartType;
    /**
     * Generation name of the cell from the previous updateChart call; it titles the marker placed
     * when the frequency changes.
     */
    private String lastCellName = "Unknown";

    /**
     * Parallel, index-aligned lists holding the x position, fix time and title of each
     * generation-change marker. They are kept in ascending x order so that trimOldEntries can drop
     * entries from the front.
     */
    ArrayList<Float> markerX = new ArrayList<Float>();
    ArrayList<String> markerLabels = new ArrayList<String>();
    ArrayList<String> markerTitles = new ArrayList<String>();

    /**
     * Number of points kept in view, copied from appState.dataState by updateWindowSize.
     */
    int visibleRange;
    /**
     * When true, refreshChart only redraws instead of capping the range and scrolling.
     */
    boolean redrawOnly = false;

    /**
     * Appends one point to the data set at position, so each set's x values run 0, 1, 2 and so on
     * in order. Position picks the CellLog getter: 0 getRat, 1 getTac, 2 getSid, 3 getAvgRssi, 4
     * getNid, 5 getBid, 6 getTa. Any other position adds nothing.
     */
    private void addEntry(CellLog c, LineData data, ILineDataSet dataSet, int position) {

        Entry entry;

        // Read before adding, so a set holding 12 entries gets the new point at x = 12.
        int pos = dataSet.getEntryCount();

        switch (position) {

            case 0:
                entry = new Entry(pos, c.getRat());
                data.addEntry(entry, position);
                break;

            case 1:
                entry = new Entry(pos, c.getTac());
                data.addEntry(entry, position);
                break;

            case 2:
                entry = new Entry(pos, c.getSid());
                data.addEntry(entry, position);
                break;

            case 3:
                entry = new Entry(pos, c.getAvgRssi());
                data.addEntry(entry, position);
                break;

            case 4:
                entry = new Entry(pos, c.getNid());
                data.addEntry(entry, position);
                break;

            case 5:
                entry = new Entry(pos, c.getBid());
                data.addEntry(entry, position);
                break;

            case 6:
                entry = new Entry(pos, c.getTa());
                data.addEntry(entry, position);
                break;

        }

    }

    /**
     * Draws one dashed vertical line on the X axis with its label at the top left. Lines added
     * here accumulate, because nothing in this class removes X axis limit lines.
     */
    private void addLimitLine(XAxis xAxis, float value, String text) {

        LimitLine ll1 = new LimitLine(value, text);
        ll1.setLineWidth(1f);
        ll1.setTextColor(Color.rgb(182, 255, 0));
        ll1.setLineColor(Color.rgb(182, 255, 0));

        ll1.enableDashedLine(10f, 10f, 0f);
        ll1.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        ll1.setTextSize(10f);

        xAxis.addLimitLine(ll1);

    }

    /**
     * Tells the chart its data changed, then either caps the visible span at visibleRange and
     * scrolls to the newest points, or only redraws.
     */
    private void refreshChart(LineChart lc, LineData data, int visibleRange) {

        // Null when the chart holds no data, for example after clearChart; there is nothing to
        // refresh then.
        if (data == null) {
            return;
        }

        // let the chart know it's data has changed

        lc.notifyDataSetChanged();

        // moveViewToX takes the left-edge x value. For example, with visibleRange 60 and a
        // LineData entry count of 200, the left edge moves to x = 139.
        if (!redrawOnly) {
            lc.setVisibleXRangeMaximum(visibleRange);
            lc.moveViewToX(data.getEntryCount() - (visibleRange + 1));
        } else {
            lc.invalidate();
        }

    }

    /**
     * Adds one X axis limit line per stored marker, taking x from markerX and the text from the
     * field markerTitles at the same index. Both lists must be the same length or get(i) throws.
     */
    private void addLimitLines(ArrayList<Float> markerX, ArrayList<String> markerLabels) {

        if (markerX.size() > 0) {
            for (int i = 0; i < markerX.size(); i++) {
                addLimitLine(chart.getXAxis(), markerX.get(i), markerTitles.get(i));
            }
        }
    }

    /**
     * Reapplies both Y axis settings for a chart type. Called on a frequency change and when the
     * driving data set is first seeded.
     */
    private void updateAxes(int chartType) {

        YAxis leftAxis = chart.getAxisLeft();
        setLeftAxisRange(leftAxis, chartType);

        YAxis rightAxis = chart.getAxisRight();
        setRightAxisRange(rightAxis, chartType);
    }

    /**
     * Sets fixed lower and upper bounds on an axis; configureChart uses it for the right axis.
     */
    private void setAxisRange(YAxis axis, float min, float max) {
        axis.setAxisMinValue(min);
        axis.setAxisMaxValue(max);
    }

    /**
     * One-time chart setup: description, interaction flags, marker view, empty data, legend and
     * the three axes. The empty LineData matters, because fillDataSets finds no data sets in it
     * and creates all seven on the first refresh.
     */
    private void configureChart(LineChart lc) {

        Description desc = new Description();

        // With more than one SIM the description names which SIM the chart follows, chosen by
        // appState.firstSim; otherwise it shows only the serving-cell label.
        if (appState.getSimCount(getActivity()) > 1) {
            if (appState.firstSim == 1) {
                desc.setText(getString(R.string.sim1) + " : " + getString(R.string.scell));
                lc.setDescription(desc);
            } else {
                desc.setText(getString(R.string.sim2) + " : " + getString(R.string.scell));
                lc.setDescription(desc);
            }
        } else {
            desc.setText(getString(R.string.scell));
            lc.setDescription(desc);
        }

        lc.getDescription().setTextColor(Color.YELLOW);

        lc.setNoDataText("You need to provide data for the chart.");

        // Touch stays on so that tapping highlights a point and shows the marker view. Dragging
        // and scaling are off, so the view moves only through refreshChart.
        lc.setTouchEnabled(true);
        lc.setDragEnabled(false);
        lc.setScaleEnabled(false);
        lc.setDrawGridBackground(false);
        lc.setMarker(new SignalMarkerView(getActivity(), R.layout.custom_marker_view));
        // enable touch gestures
        lc.setPinchZoom(true);
        lc.setAutoScaleMinMaxEnabled(true);

        lc.setBackgroundColor(Color.BLACK);

        LineData data = new LineData();

        data.setValueTextColor(Color.WHITE);

        // The 750 ms X animation runs on the empty data set just before it is attached.
        lc.animateX(750);

        // add empty data
        lc.setData(data);

        // get the legend
        Legend l = lc.getLegend();

        l.setForm(Legend.LegendForm.LINE);
        l.setTextColor(Color.WHITE);

        l.setWordWrapEnabled(true);

        // X values are the per-set entry indexes assigned in addEntry, labelled through
        // LabelFormatter.
        XAxis xl = lc.getXAxis();
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);
        xl.setTextColor(Color.WHITE);
        xl.setDrawGridLines(false);
        xl.setDrawAxisLine(true);
        xl.setAvoidFirstLastClipping(true);
        xl.setLabelCount(5);
        xl.setEnabled(true);
        xl.setValueFormatter(new LabelFormatter());

        YAxis leftAxis = lc.getAxisLeft();

        leftAxis.setLabelCount(10, false);
        leftAxis.setTextColor(Color.rgb(0, 255, 33));

        // Uses the current chartType. If no cell has set it yet, the type 0 range of -113 to -51
        // applies.
        setLeftAxisRange(leftAxis, chartType);

        leftAxis.setDrawGridLines(true);
        leftAxis.enableGridDashedLine(20f, 20f, 5f);
        leftAxis.setGridColor(Color.rgb(0, 104, 8));


        YAxis rightAxis = lc.getAxisRight();
        rightAxis.setLabelCount(10, false);
        rightAxis.setTextColor(Color.rgb(0, 148, 255));

        // Both branches set -20 to 40, the same bounds that setRightAxisRange applies.
        if (chartType != 2) {
            setAxisRange(rightAxis, -20, 40);
        } else {
            setAxisRange(rightAxis, -20, 40);
        }

        rightAxis.setDrawLimitLinesBehindData(true);
        rightAxis.setDrawGridLines(true);
        rightAxis.enableGridDashedLine(10f, 10f, 0f);
        rightAxis.setGridColor(Color.rgb(0, 107, 183));
        rightAxis.setEnabled(true);

    }

    /**
     * Type 0 gets -113 to -51 dBm; types 1 and 2 share -140 to -44 dBm.
     */
    private void setLeftAxisRange(YAxis leftAxis, int chartType) {

        if (chartType == 0) {
            leftAxis.setAxisMinValue(-113f);
            leftAxis.setAxisMaxValue(-51f);
        } else if (chartType == 1) {
            leftAxis.setAxisMinValue(-140f);
            leftAxis.setAxisMaxValue(-44f);

        } else {
            leftAxis.setAxisMinValue(-140f);
            leftAxis.setAxisMaxValue(-44f);
        }
    }

    /**
     * Only type 0 shows the two RSRQ reference lines; other types remove every right-axis limit
     * line. The bounds are -20 to 40 for all types.
     */
    private void setRightAxisRange(YAxis rightAxis, int chartType) {

        if (chartType == 0) {
            setRsrqLimits(rightAxis);
        } else {
            clearLimitLines(rightAxis);
        }

        if (chartType != 2) {
            rightAxis.setAxisMinValue(-20f);
            rightAxis.setAxisMaxValue(40f);
        } else {
            rightAxis.setAxisMinValue(-20f);
            rightAxis.setAxisMaxValue(40f);

        }
    }

    /**
     * Records a generation-change marker and draws its line one past the current X axis maximum,
     * where the next point lands. The stored x is visibleRange when the window is full, and that
     * same position otherwise. For example, an axis maximum of 45 gives a line at 46, stored as
     * 46, or as 60 with a full 60-point window. The line text is nextDvb, which updateChart passes
     * as the previous cell's name.
     */
    private void addMarkerLine(XAxis xAxis, CellLog c, String nextDvb,
                               int visibleRange, boolean redraw) {

        float max = xAxis.getAxisMaximum() + 1;
        float x;
        if (redraw) {
            x = (float) visibleRange;
        } else {
            x = max;
        }
        markerX.add(x);

        // The label and title are added in the same call as markerX, which keeps the three lists
        // aligned.
        markerLabels.add(c.formatFixTime());
        markerTitles.add(lastCellName);

        addLimitLine(xAxis, max, nextDvb);

    }

    /**
     * Once the window is full, shifts marker positions left by one as the oldest point scrolls
     * off, and drops markers that pass below zero. It walks from the newest marker backwards and
     * stops at the first one that turns negative, then removes that marker and every earlier one.
     * Those earlier markers are removed without being shifted, which relies on ascending x order.
     * Only these lists change; chart entries and axis lines stay as they are.
     */
    private void trimOldEntries(ArrayList<Float> markerX,
                                ArrayList<String> markerLabels, boolean dataFull) {

        if ((markerX.size() > 0) && dataFull) {

            int outOfBoundsPos = -1;

            // Example: [0, 3, 7] becomes 6, then 2, then -1 at index 0, so one item is removed,
            // leaving [2, 6].
            for (int i = markerX.size() - 1; i >= 0; i--) {
                markerX.set(i, markerX.get(i) - 1f);
                if (markerX.get(i) < 0f) {
                    outOfBoundsPos = i;
                    break;
                }
            }

            if (outOfBoundsPos != -1) {
                // Removing index 0 outOfBoundsPos + 1 times drops the front block. markerTitles is
                // trimmed through the field, in step with the two parameters.
                for (int i = 0; i <= outOfBoundsPos; i++) {
                    markerX.remove(0);
                    markerLabels.remove(0);
                    markerTitles.remove(0);
                }
            }
        }
    }

    /**
     * Builds the styled, empty data set for a series index. Series 0, 1, 4 and 5 plot against the
     * left axis; 2, 3 and 6 plot against the right. Point values are never drawn as text.
     * fillDataSets asks only for 0 to 6, so the default style is not reached from it.
     */
    private LineDataSet createDataSet(int position) {

        LineDataSet set;

        switch (position) {

            case 0:
                set = new LineDataSet(null, "RSSI (dBm)");
                set.setAxisDependency(AxisDependency.LEFT);
                set.setLineWidth(3f);
                set.setColor(Color.rgb(0, 173, 17));
                set.setCircleRadius(1.5f);
                set.setCircleColor(Color.rgb(0, 173, 17));
                set.setFillAlpha(255);
                set.setFillColor(Color.rgb(0, 173, 17));
                set.setCircleColorHole(Color.rgb(0, 173, 17));
                set.setHighLightColor(Color.rgb(0, 127, 14));
                set.setValueTextColor(Color.GREEN);
                set.setValueTextSize(9f);
                set.setDrawValues(false);
                break;

            case 1:
                set = new LineDataSet(null, "LTE RSRP (dBm)");
                set.setAxisDependency(AxisDependency.LEFT);
                set.setLineWidth(3f);
                set.setColor(Color.rgb(0, 255, 33));
                set.setCircleRadius(1.5f);
                set.setCircleColor(Color.rgb(0, 255, 33));
                set.setFillAlpha(255);
                set.setFillColor(Color.rgb(0, 255, 33));
                set.setCircleColorHole(Color.rgb(0, 255, 33));
                set.setHighLightColor(Color.YELLOW);
                set.setValueTextColor(Color.GREEN);
                set.setValueTextSize(9f);
                set.setDrawValues(false);
                break;

            case 2:
                set = new LineDataSet(null, "LTE RSRQ (dB)");
                set.setAxisDependency(AxisDependency.RIGHT);
                set.setColor(Color.rgb(0, 246, 255));
                set.setCircleColor(Color.rgb(0, 246, 255));
                set.setLineWidth(2f);
                set.setCircleRadius(1f);
                set.setFillAlpha(255);
                set.setFillColor(Color.rgb(0, 246, 255));
                set.setCircleColorHole(Color.rgb(0, 246, 255));
                set.setHighLightColor(Color.rgb(127, 201, 255));
                set.setValueTextColor(Color.WHITE);
                set.setValueTextSize(9f);
                set.setDrawValues(false);
                break;

            case 3:
                set = new LineDataSet(null, "LTE RSSNR (dB)");
                set.setAxisDependency(AxisDependency.RIGHT);
                set.setColor(Color.rgb(0, 38, 255));
                set.setCircleColor(Color.rgb(0, 38, 255));
                set.setLineWidth(2f);
                set.setCircleRadius(1f);
                set.setFillAlpha(255);
                set.setFillColor(Color.rgb(0, 38, 255));
                set.setCircleColorHole(Color.rgb(0, 38, 255));
                set.setHighLightColor(Color.rgb(0, 255, 255));
                set.setValueTextColor(Color.rgb(0, 148, 255));
                set.setValueTextSize(9f);
                set.setDrawValues(false);
                break;

            case 4:
                set = new LineDataSet(null, "NR SSRSRP (dBm)");
                set.setAxisDependency(AxisDependency.LEFT);
                set.setLineWidth(3f);
                set.setColor(Color.rgb(159, 36, 255));
                set.setCircleRadius(1.5f);
                set.setCircleColor(Color.rgb(159, 36, 255));
                set.setFillAlpha(255);
                set.setFillColor(Color.rgb(159, 36, 255));
                set.setCircleColorHole(Color.rgb(159, 36, 255));
                set.setHighLightColor(Color.YELLOW);
                set.setValueTextColor(Color.rgb(159, 36, 255));
                set.setValueTextSize(9f);
                set.setDrawValues(false);
                break;

            case 5:
                set = new LineDataSet(null, "NR SSRSRQ (dBm)");
                set.setAxisDependency(AxisDependency.LEFT);
                set.setLineWidth(3f);
                set.setColor(Color.rgb(205, 94, 255));
                set.setCircleRadius(1.5f);
                set.setCircleColor(Color.rgb(205, 94, 255));
                set.setFillAlpha(255);
                set.setFillColor(Color.rgb(205, 94, 255));
                set.setCircleColorHole(Color.rgb(205, 94, 255));
                set.setHighLightColor(Color.YELLOW);
                set.setValueTextColor(Color.rgb(205, 94, 255));
                set.setValueTextSize(9f);
                set.setDrawValues(false);
                break;

            case 6:
                set = new LineDataSet(null, "NR SSSNR (dB)");
                set.setAxisDependency(AxisDependency.RIGHT);
                set.setColor(Color.rgb(232, 138, 255));
                set.setCircleColor(Color.rgb(232, 138, 255));
                set.setLineWidth(2f);
                set.setCircleRadius(1f);
                set.setFillAlpha(255);
                set.setFillColor(Color.rgb(232, 138, 255));
                set.setCircleColorHole(Color.rgb(232, 138, 255));
                set.setHighLightColor(Color.rgb(0, 255, 255));
                set.setValueTextColor(Color.rgb(154, 138, 255));
                set.setValueTextSize(9f);
                set.setDrawValues(false);
                break;

            default:
                set = new LineDataSet(null, "SET 1");
                set.setAxisDependency(AxisDependency.LEFT);
                set.setColor(ColorTemplate.getHoloBlue());
                set.setCircleColor(Color.WHITE);
                set.setLineWidth(2f);
                set.setCircleRadius(4f);
                set.setFillAlpha(65);
                set.setFillColor(ColorTemplate.getHoloBlue());
                set.setHighLightColor(Color.rgb(244, 117, 117));
                set.setValueTextColor(Color.WHITE);
                set.setValueTextSize(9f);
                set.setDrawValues(false);


                break;


        }

        return set;

    }

    /**
     * Replaces all right-axis limit lines with two reference lines at -3 and -20. Removing first
     * keeps repeated calls on every type 0 update from stacking duplicates.
     */
    private void setRsrqLimits(YAxis rightAxis) {

        LimitLine ll1 = new LimitLine(-3f, "Highest RSRQ, -3dB");
        ll1.setLineWidth(1f);
        ll1.setTextColor(Color.rgb(0, 148, 255));
        ll1.setLineColor(Color.rgb(0, 246, 255));

        ll1.enableDashedLine(10f, 10f, 0f);
        ll1.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
        ll1.setTextSize(10f);

        LimitLine ll2 = new LimitLine(-20f, "Lower RSRP/RSSNR Limit");
        ll2.setLineWidth(1f);
        ll2.setTextColor(Color.WHITE);

        ll2.enableDashedLine(10f, 10f, 0f);
        ll2.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        ll2.setTextSize(10f);

        rightAxis.removeAllLimitLines();
        rightAxis.addLimitLine(ll1);
        rightAxis.addLimitLine(ll2);
    }

    /**
     * Creates and seeds the data sets missing from data, which happens on the first refresh after
     * configureChart. Seeding starts at max(0, size - visibleRange) and stops before the last log
     * item. For example, 100 logs with visibleRange 60 seed indexes 40 to 98, and 30 logs seed 0
     * to 28. Sets that already exist are left untouched, so later history is not replayed.
     */
    private void fillDataSets(LineData data, ArrayList<CellLog> cellsList, int visibleRange) {

        if (data == null) {
            return;
        }

        int lastEntry = cellsList.size();
        int start = 0;

        if (lastEntry - visibleRange < 0) {
            start = 0;
        } else {
            start = lastEntry - visibleRange;
        }

        // Index i is both the set's position in data and the series selector for createDataSet and
        // addEntry, so sets are appended in order 0 to 6.
        for (int i = 0; i < 7; i++) {

            ILineDataSet set = data.getDataSetByIndex(i);

            if (set == null) {

                set = createDataSet(i);
                data.addDataSet(set);

                // With an empty list, each set is created without seeding entries.
                if (lastEntry <= 0) {
                    continue;
                }
                // The chart type is taken from the newest log item, replacing any earlier value.
                chartType = chartTypeFor(cellsList.get(cellsList.size() - 1).generation);

                for (int x = start; x < cellsList.size() - 1; x++) {
                    addEntry(cellsList.get(x), data, set, i);
                }

                // Markers are rebuilt once, while seeding the series that drives the current type:
                // 0 for type 0, 1 for type 1, 4 for type 2.
                if (((chartType == 0) && (i == 0)) ||
                    ((chartType == 1) && (i == 1)) ||
                    ((chartType == 2) && (i == 4))) {

                    updateAxes(chartType);

                    // re-set the markers and limit lines

                    markerX.clear();
                    markerLabels.clear();
                    markerTitles.clear();

                    // The first loop pass compares against this object; a marker is recorded only
                    // while prevCell.empty is false and the generation differs.
                    CellLog prevCell = new CellLog(true);

                    float x = 0;

                    // x counts from 0 at start, matching the x values the seeded entries received.
                    // For example, generations 4, 4, 5 from start give one marker at x = 2. It is
                    // titled with the generation-4 item's name and labelled with the fix time of
                    // the generation-5 item.
                    for (int y = start; y < cellsList.size() - 1; y++) {

                        CellLog currentCell = cellsList.get(y);

                        if ((!prevCell.empty) &&
                            (currentCell.getGeneration() != prevCell.getGeneration())) {

                            markerX.add(x);
                            markerLabels.add(currentCell.formatFixTime());
                            markerTitles.add(prevCell.getGenerationName());

                        }

                        x++;
                        prevCell = currentCell;
                    }

                    addLimitLines(markerX, markerLabels);

                }

            }
        }

    }

    /**
     * Adds the current cell to one series, so fillDataSets must run first for the set at position
     * to exist. For the series that drives the current type, it first decides whether the window
     * is full and shifts the markers if so.
     */
    private void appendEntry(LineData data, int position, CellLog c, int visibleRange) {

        if (data == null) {
            return;
        }

        ILineDataSet dataSet = data.getDataSetByIndex(position);

        if (((chartType == 0) && (position == 0)) ||
            ((chartType == 1) && (position == 1)) ||
            ((chartType == 2) && (position == 4))) {

            // Example: with visibleRange 60 the window counts as full once the set holds 61 or
            // more points.
            boolean dataFull = true;

            // if more entries are present than will be displayed, trim and update

            if (dataSet.getEntryCount() - 1 < visibleRange) {
                dataFull = false;
            }

            trimOldEntries(markerX, markerLabels, dataFull);
        }

        addEntry(c, data, dataSet, position);
    }

    /**
     * Main refresh for one SIM's data. It returns early when lastSim is -1 and shows a dash when
     * the cell is empty. Otherwise the order matters: the marker uses lastCellName before it is
     * overwritten at the end, data sets are seeded before the seven appends read them, and
     * refreshChart runs after all points are in.
     */
    void updateChart(ArrayList<CellLog> cellsList,
                     CellLog cell, StateDiff sdiff, int lastSim) {

        if (lastSim == -1) {
            return;
        }

        if (cell.empty) {
            headerHtml = null;
            headerView.setText("-");
            return;
        }

        // Header markup is rebuilt only on first use or when the capabilities flag is set.
        if ((headerHtml == null) || sdiff.capabilitiesChanged) {
            buildHeaderHtml(cell);
        }

        if (headerHtml != null) {
            headerView.setText(Html.fromHtml(headerHtml),
                    TextView.BufferType.SPANNABLE);
        } else {
            headerView.setText("-");
        }

        LineData data = chart.getData();

        // A frequency change switches the chart type from the new cell's generation and adds a
        // marker before this update's point is appended.
        if (sdiff.frequencyChanged) {
            chartType = chartTypeFor(cell.generation);
            updateAxes(chartType);

            // The set-count check runs first, so getDataSetByIndex(0) is never called on data that
            // has no sets.
            boolean dataFull = true;

            // if more entries are present than will be displayed, trim and update

            if (data.getDataSetCount() == 0 || data.getDataSetByIndex(0).getEntryCount() - 1 < visibleRange) {
                dataFull = false;
            }

            addMarkerLine(chart.getXAxis(), cell, lastCellName, visibleRange, dataFull);

        }

        fillDataSets(data, cellsList, visibleRange);

        // One point per series, positions 0 to 6, all taken from the same cell.
        appendEntry(data, 0, cell, visibleRange);
        appendEntry(data, 1, cell, visibleRange);
        appendEntry(data, 2, cell, visibleRange);

        appendEntry(data, 3, cell, visibleRange);

        appendEntry(data, 4, cell, visibleRange);
        appendEntry(data, 5, cell, visibleRange);
        appendEntry(data, 6, cell, visibleRange);

        refreshChart(chart, data, visibleRange);

        // saves current cell's name
        lastCellName = cell.getGenerationName();
    }

    /**
     * Registers this fragment as the value listener and applies configureChart; does nothing
     * before the view exists.
     */
    public void setupChart() {

        if (chart != null) {
            chart.setOnChartValueSelectedListener(this);

            configureChart(chart);
        }

    }

    /**
     * Copies the window size from appState only while attached to an activity; otherwise
     * visibleRange keeps its old value.
     */
    public void updateWindowSize() {

        Context ctx = getActivity();

        if (ctx == null) {
            return;             // no changes
        }

        visibleRange = appState.dataState;

    }

    /**
     * A firstSim of 1 selects the primary log with lastCell; any other value selects the secondary
     * log with neighborCell. appState.lastSim is passed through so that updateChart can stop when
     * it is -1.
     */
    public void refreshFromModel() {

        if (appState.firstSim == 1) {
            updateChart(appState.primaryCellLogs, appState.lastCell,
                    appState.primaryStateDiff, appState.lastSim);
        } else {
            updateChart(appState.secondaryCellLogs, appState.neighborCell,
                    appState.secondaryStateDiff, appState.lastSim);
        }
    }

    /**
     * Builds headerHtml from the cell's type name and identifier fields, with the layout chosen by
     * generation. A field of -1, or of 0 or less for generation 3, shows as a dash. Unknown
     * generations leave headerHtml null, which callers show as a dash.
     */
    public void buildHeaderHtml(CellLog cellLog) {

        String cellName = cellLog.getCellTypeName();

        boolean simConnected = true;

        if (!appState.isSimConnected(getActivity(), 0) && !appState.isSimConnected(getActivity(), 1)
                && !appState.isSimDataOnly(getActivity(), 0) && !appState.isSimDataOnly(getActivity(), 1)) {
            simConnected = false;
        }

        headerHtml = "<b>" + cellName + " :: " + "</b>";

        switch (cellLog.generation) {

            // Generation 0 shows only CID, filled from timestampStart.
            case 0:

                if (cellLog.timestampStart == -1) {
                    headerHtml += "<font color='#0094ff'>CID: </font><b><font color='#FFFFFF'>"
                            + " - </font></b>";
                } else {

                    headerHtml += "<font color='#0094ff'>CID: </font><b><font color='#FFFFFF'>" + cellLog.timestampStart
                            + "</font></b>";

                }

                break;

            // The first append leaves the last value's bold and font tags open, and the PSC append
            // that follows starts by closing them, so the two appends must stay paired.
            case 1:
                if (cellLog.timestampStart == -1) {
                    headerHtml += "<font color='#0094ff'>UCID: </font><b><font color='#FFFFFF'>"
                            + " - </font></b>  " +
                            "<font color='#0094ff'>RNC: </font><b><font color='#FFFFFF'>"
                            + " - </font></b>  " +
                            "<font color='#0094ff'>CID: </font><b><font color='#FFFFFF'>"
                            + " - ";
                } else {

                    headerHtml += "<font color='#0094ff'>UCID: </font><b><font color='#FFFFFF'>"
                            + cellLog.timestampStart +
                            "</font></b>  " +
                            "<font color='#0094ff'>RNC: </font><b><font color='#FFFFFF'>"
                            + cellLog.dataRate +
                            "</font></b>  " +
                            "<font color='#0094ff'>CID: </font><b><font color='#FFFFFF'>"
                            + cellLog.duration;
                }

                if (cellLog.rssiMin == -1) {
                    headerHtml += "</font></b>  <font color='#0094ff'>PSC: </font><b><font color='#FFFFFF'>"
                            + " - </font></b>";
                } else {
                    headerHtml += "</font></b>  <font color='#0094ff'>PSC: </font><b><font color='#FFFFFF'>"
                            + cellLog.rssiMin + "</font></b>";
                }

                break;

            // pci fills NID, timestampStart fills BID and rssiMin fills SID, all in one append
            // that closes its own tags.
            case 3:
                headerHtml += "<font color='#0094ff'>NID: </font><b><font color='#FFFFFF'>"
                        + ((cellLog.pci > 0) ? cellLog.pci : "-")
                        + "</font></b>  <font color='#0094ff'>BID: </font><b><font color='#FFFFFF'>"
                        + ((cellLog.timestampStart > 0) ? cellLog.timestampStart : "-")
                        + "</font></b>  <font color='#0094ff'>SID: </font><b><font color='#FFFFFF'>"
                        + ((cellLog.rssiMin > 0) ? cellLog.rssiMin : "-")
                        + "</font></b>";
                break;

            // Generations 2 and 4 share the ECI layout: timestampStart, dataRate and duration,
            // then rssiMin as PCI. The open-tag pairing is the same as for generation 1.
            case 2:
            case 4:

                if (cellLog.timestampStart == -1) {
                    headerHtml += "<font color='#0094ff'>ECI: </font><b><font color='#FFFFFF'>"
                            + " - </font></b>  " +
                            "<font color='#0094ff'>eNB: </font><b><font color='#FFFFFF'>"
                            + " - </font></b>  " +
                            "<font color='#0094ff'>LCID: </font><b><font color='#FFFFFF'>"
                            + " - ";
                } else {

                    headerHtml += "<font color='#0094ff'>ECI: </font><b><font color='#FFFFFF'>"
                            + cellLog.timestampStart +
                            "</font></b>  " +
                            "<font color='#0094ff'>eNB: </font><b><font color='#FFFFFF'>"
                            + cellLog.dataRate +
                            "</font></b>  " +
                            "<font color='#0094ff'>LCID: </font><b><font color='#FFFFFF'>"
                            + cellLog.duration;
                }

                if (cellLog.rssiMin == -1) {
                    headerHtml += "</font></b>  <font color='#0094ff'>PCI: </font><b><font color='#FFFFFF'>"
                            + " - </font></b>";
                } else {
                    headerHtml += "</font></b>  <font color='#0094ff'>PCI: </font><b><font color='#FFFFFF'>"
                            + cellLog.rssiMin + "</font></b>";
                }

                break;

            // Generation 5 fills gNB from lastSeen where 2 and 4 use dataRate; the tag pairing is
            // the same.
            case 5:
                if (cellLog.timestampStart == -1) {
                    headerHtml += "<font color='#0094ff'>NCI: </font><b><font color='#FFFFFF'>"
                            + " - </font></b>  " +
                            "<font color='#0094ff'>gNB: </font><b><font color='#FFFFFF'>"
                            + " - </font></b>  " +
                            "<font color='#0094ff'>LCID: </font><b><font color='#FFFFFF'>"
                            + " - ";
                } else {

                    headerHtml += "<font color='#0094ff'>NCI: </font><b><font color='#FFFFFF'>"
                            + cellLog.timestampStart +
                            "</font></b>  " +
                            "<font color='#0094ff'>gNB: </font><b><font color='#FFFFFF'>"
                            + cellLog.lastSeen +
                            "</font></b>  " +
                            "<font color='#0094ff'>LCID: </font><b><font color='#FFFFFF'>"
                            + cellLog.duration;
                }

                if (cellLog.rssiMin == -1) {
                    headerHtml += "</font></b>  <font color='#0094ff'>PCI: </font><b><font color='#FFFFFF'>"
                            + " - </font></b>";
                } else {
                    headerHtml += "</font></b>  <font color='#0094ff'>PCI: </font><b><font color='#FFFFFF'>"
                            + cellLog.rssiMin + "</font></b>";
                }

                break;

            // Discards the name prefix set above.
            default:
                headerHtml = null;

        }

    }

    /**
     * Refreshes the window size, header and description for a cell without touching chart data.
     */
    void showCell(CellLog c) {

        updateWindowSize();

        buildHeaderHtml(c);

        if (headerHtml != null) {
            headerView.setText(Html.fromHtml(headerHtml),
                    TextView.BufferType.SPANNABLE);
        } else {
            headerView.setText("-");
        }

        Description desc = new Description();
        if (appState.getSimCount(getActivity()) > 1) {
            if (appState.firstSim == 1) {
                desc.setText(getString(R.string.sim1) + " : " + getString(R.string.scell));
                chart.setDescription(desc);
            } else {
                desc.setText(getString(R.string.sim2) + " : " + getString(R.string.scell));
                chart.setDescription(desc);
            }
        } else {

            // With one SIM the description is applied only by the final setDescription call below.
            desc.setText(getString(R.string.scell));

        }

        chart.setDescription(desc);
    }

    /**
     * Runs on the main thread; ignores events that do not apply to target 5 and otherwise
     * refreshes the header and description.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeViewConfigEvent(ViewConfigEvent event) {

        if (!event.appliesTo(5)) {
            return;
        }

        refreshDescription();
    }

    /**
     * Clears chart data and markers when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        clearChart();
    }

    @Override
    public void onNothingSelected() {

    }

    /**
     * Stops event delivery, pairing with the register call in onResume.
     */
    @Override
    public void onPause() {

        super.onPause();

        EventBus.getDefault().unregister(this);

    }

    /**
     * Refreshes from the model before registering, so the view is current by the time events
     * arrive.
     */
    @Override
    public void onResume() {

        super.onResume();

        refreshDescription();
        refreshFromModel();

        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {

        super.onStop();

    }

    /**
     * Picks up any change to the window size before the fragment becomes visible.
     */
    @Override
    public void onStart() {

        super.onStart();

        updateWindowSize();

    }

    /**
     * Main-thread data refresh for events that apply to target 5.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateDataEvent(UpdateDataEvent event) {

        if (!event.appliesTo(5)) {
            return;
        }

        refreshFromModel();

    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
        return;
    }

    /**
     * Views are looked up before setupChart, which needs chart to be non-null to configure it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        updateWindowSize();

        headerView = (TextView) view.findViewById(R.id.plot2_header);

        chart = (LineChart) view.findViewById(R.id.chart_rsrq);

        setupChart();
    }

    /**
     * Empties the chart and the three marker lists. Afterwards chart.getData() returns null, which
     * fillDataSets, appendEntry and refreshChart each check before use.
     */
    public void clearChart() {
        if (chart != null) {
            chart.destroyDrawingCache();
            chart.clear();
        }
        markerX.clear();
        markerLabels.clear();
        markerTitles.clear();
    }

    /**
     * Maps a cell generation to a chart type: 5 to 2, 2 and 4 to 1, anything else to 0.
     */
    private int chartTypeFor(int generation) {
        int chart;
        switch(generation) {
            case 5:
                chart = 2; // nr
                break;

            case 2:
            case 4:
                chart = 1; // lte
                break;

            default:
                chart = 0; // signal
                break;
        }
        return chart;
    }

    /**
     * Removes every right-axis limit line, including the RSRQ reference lines.
     */
    private void clearLimitLines(YAxis rightAxis) {
        rightAxis.removeAllLimitLines();
    }

    /**
     * Shows appState.lastCell in the header and description.
     */
    public void refreshDescription() {
        showCell(appState.lastCell);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Inflates the plot layout that holds the header view and the chart looked up in
     * onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.pager_plot2, container, false);

    }

}
