/*
 * Draws signal history on an MPAndroidChart CombinedChart: a line of network-mode levels on the
 * left axis and, when battery rates are present, drain-per-hour bars on the right axis. The
 * constructor fixes the styling once. Callers then set the public fields records, historyRecords,
 * timeRange, signalIndex and hideValues and call refreshChart, or call populateDefaultChart for a
 * sample chart. refreshChart pads the x axis with empty periods, splits the line at missing
 * readings, dashes an unfinished last period, and builds x labels and dBm value labels indexed by
 * x.
 */
package app.chart;

import android.content.res.Resources;
import android.util.TypedValue;

import androidx.appcompat.view.ContextThemeWrapper;

import model.BatteryRate;
import model.ChartEntry;
import com.melrotia.cellinfolite.R;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class HistoryChartBuilder {
    public boolean hideValues = false;
    /**
     * Expected oldest first: the last element is read as the latest period, and addLineSegments
     * calls get on it, so this must be set before refreshChart.
     */
    public ArrayList<ChartEntry> records;
    /**
     * Battery rates for the bars; null or empty draws no bars.
     */
    public ArrayList<BatteryRate> historyRecords = null;
    /**
     * Reused across refreshes; it holds one slot each for line and bar data, so setting one leaves
     * the other in place.
     */
    public CombinedData combinedData = new CombinedData();
    public LineData lineData;
    public CombinedChart chart;
    public BarData barData = new BarData();
    /**
     * Index into each ChartEntry's signalLevels, dbmSums and dbmCounts that selects the plotted
     * series.
     */
    public int signalIndex = 5;
    ContextThemeWrapper context;
    public int timeRange = 0; // 0: days, 1: weeks, 2: months, 3: all

    /**
     * Resource ids resolved from theme attributes in the constructor; each use turns them into a
     * color through getResources().getColor.
     */
    int primaryColorRes;
    int circleHoleColorRes;
    int highlightColorRes;
    int secondaryColorRes;

    /**
     * Sample data for populateDefaultChart, read at index 0 up to getPeriodCount() - 1; the 8
     * elements cover the largest count, 8 weeks. signalTypes are the y values and dbmValues the
     * labels drawn over them.
     */
    float[] dbmValues =   new float[]{-109f,-95, -74, -108, -82, -84, -75, -85};
    int[]   signalTypes = new int[] {0, 1, 3, 0, 2, 2, 3, 2};

    /**
     * Styles the chart once; later methods replace only data, formatters and text colors.
     */
    public HistoryChartBuilder(ContextThemeWrapper context, CombinedChart chart) {
        this.context = context;

        this.chart = chart;
        chart.setDrawGridBackground(true);
        // The chart is display-only: touch, drag and scaling are all off.
        chart.setTouchEnabled(false);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setPinchZoom(false);
        chart.setExtraRightOffset(20);

        // One TypedValue is reused, so each resourceId is copied out before the next resolve
        // overwrites it.
        TypedValue typedValue = new TypedValue();

        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.chartPrimaryColor, typedValue, true);
        primaryColorRes = typedValue.resourceId;

        theme.resolveAttribute(R.attr.chartCircleHoleColor, typedValue, true);
        circleHoleColorRes = typedValue.resourceId;

        theme.resolveAttribute(R.attr.chartHighlightColor, typedValue, true);
        highlightColorRes = typedValue.resourceId;

        theme.resolveAttribute(R.attr.chartSecondaryColor, typedValue, true);
        secondaryColorRes = typedValue.resourceId;

        chart.setDescription(null);
        Legend l = chart.getLegend();
        l.setEnabled(false);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setDrawLabels(false);
        rightAxis.setDrawGridLines(false);
        rightAxis.setEnabled(true);
        // Fixed scale for the drain bars, with labels and grid hidden.
        rightAxis.setAxisMinimum(0f);
        rightAxis.setAxisMaximum(20);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setValueFormatter(new AxisLabelFormatter(context));
        leftAxis.setTextColor(context.getResources().getColor(R.color.chartText));

        leftAxis.setDrawAxisLine(false);
        leftAxis.setStartAtZero(false);
        // Six forced labels over -1 to 4 land on -1, 0, 1, 2, 3 and 4. AxisLabelFormatter blanks
        // -1 and 4, leaving modes 0 to 3 labelled, and the padding entries sit at -1.
        leftAxis.setLabelCount(6, true);
        leftAxis.setAxisMaxValue(4);

        leftAxis.setAxisMinValue(-1);
        leftAxis.setXOffset(8);

        XAxis xAxis = chart.getXAxis();

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        xAxis.setTextColor(context.getResources().getColor(R.color.chartText));

        //Custom background color
        chart.setGridBackgroundColor(context.getResources().getColor(R.color.chartBackground)  );
    }

    /**
     * Adds count labels for the periods before firstTimestamp, each with a -200 dBm placeholder,
     * then reverses the labels so they run oldest first. Example with days, count 3 and
     * firstTimestamp on the 10th: the labels are collected as 9th, 8th, 7th and reversed to 7th,
     * 8th, 9th. The reverse covers the whole list, so labels must be empty on entry.
     */
    private void fillEmptyPeriods(int count, long firstTimestamp, ArrayList<String> labels, ArrayList<Float> dbmLabels) {
        if (count <= 0)
            return;
        long currentTimestamp = firstTimestamp;

        for (int i = 0; i < count; i++ ) {
            currentTimestamp = previousPeriod(currentTimestamp);
            labels.add(ChartFormats.formatDateLabel(timeRange, currentTimestamp));
            dbmLabels.add(-200f);
        }

        Collections.reverse(labels);

    }

    private BarDataSet createBarDataSet(ArrayList<BarEntry> entries) {
        BarDataSet dataSet = new BarDataSet(entries, "");
        dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        dataSet.setDrawValues(!hideValues);
        dataSet.setValueTextSize(10);
        dataSet.setHighlightEnabled(false);
        dataSet.setValueTextColor(context.getResources().getColor(R.color.chartText));

        dataSet.setColor(context.getResources().getColor(secondaryColorRes));

        return dataSet;
    }

    // Used for the all time range with a single record: three entries at the same value, labelled in the middle
    private void addPlaceholderSeries(long firstTimestamp, float center, ArrayList<String> xAxisLabels, ArrayList<Float> dbmLabels, ArrayList<ILineDataSet> lineDataSets) {
        // x 0, 1 and 2 all sit at y center, so a lone reading still draws as a flat dashed line,
        // and only x 1 gets a date label.
        ArrayList<Entry> entries = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            if (i == 1) // Middle object
                xAxisLabels.add(ChartFormats.formatDateLabel(timeRange, firstTimestamp));
            else
                xAxisLabels.add("");
            dbmLabels.add(-200f);
            entries.add(new Entry(i, center));
        }
        LineDataSet lineDataSet = createLineDataSet(entries, true, false, false);

        lineDataSets.add(lineDataSet);
    }

    // Used for padding the axis
    private LineDataSet createFlatLineDataSet(ArrayList<Entry> entries) {
        // Zero width with no circles or values keeps the line invisible while its entries still
        // widen the x range.
        LineDataSet dataSet = new LineDataSet(entries, "");
        dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);

        dataSet.setLineWidth(0f);
        dataSet.setDrawCircles(false);

        dataSet.setDrawFilled(false);
        dataSet.setHighlightEnabled(false);
        dataSet.setDrawValues(false);
        dataSet.setValueTextColor(context.getResources().getColor(R.color.chartBackground));

        return dataSet;
    }

    private LineDataSet createLineDataSet(ArrayList<Entry> entries, boolean isDashed, boolean drawDot, boolean isHighlighted) {
        LineDataSet dataSet = new LineDataSet(entries, "");
        dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        dataSet.setLineWidth(1f);

        dataSet.setValueTextSize(10);

        dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        dataSet.setDrawFilled(false);
        dataSet.setHighlightEnabled(false);
        if (isDashed)
            dataSet.enableDashedLine(4f, 2f, 0f);

        if (timeRange == 3)
            dataSet.setDrawCircles(false);
        else
            dataSet.setDrawCircles(true);

        dataSet.setDrawCircleHole(drawDot);
        dataSet.setCircleHoleRadius(3);
        dataSet.setCircleColorHole(context.getResources().getColor(circleHoleColorRes));

        dataSet.setCircleRadius(5f);

        if (!isHighlighted) {
            dataSet.setCircleColor(context.getResources().getColor(primaryColorRes));
            dataSet.setValueTextColor(context.getResources().getColor(primaryColorRes));
            dataSet.setColor(context.getResources().getColor(primaryColorRes));
            dataSet.setFillColor(context.getResources().getColor(primaryColorRes));
        }
        else {
            dataSet.setCircleColor(context.getResources().getColor(highlightColorRes));
            dataSet.setValueTextColor(context.getResources().getColor(highlightColorRes));
            dataSet.setColor(context.getResources().getColor(highlightColorRes));
            dataSet.setFillColor(context.getResources().getColor(highlightColorRes));
        }
        return dataSet;
    }

    /**
     * Turns entries, where null marks a period without a reading, into line data sets. Each run of
     * readings ended by a null becomes one solid line. The final run is split so its last step is
     * dashed and its last point drawn with a hole when the latest period has not ended. A trailing
     * null leaves the final run empty, and none of it is drawn.
     */
    private void addLineSegments(ArrayList<Entry> entries, ArrayList<ILineDataSet> lineDataSets){

        ArrayList<Entry> subEntries = new ArrayList<>();

        if (entries.size() == 1) {

            // Example with days and a last record stamped today at 00:00: nextPeriod gives
            // tomorrow's midnight, which is later than now, so this is true. records is non-empty
            // here because each record adds one entry.
            boolean isFutureData = nextPeriod(records.get(records.size() - 1).timestamp) > System.currentTimeMillis();
            if (entries.get(0) != null) {
                LineDataSet dataSet =  createLineDataSet(entries, isFutureData, isFutureData, false);
                lineDataSets.add(dataSet);
            }
        }
        else if (entries.size() > 1) {
            Entry realValueEntry = null; // Last non-null entry
            for (Entry e: entries) {
                if (e == null) {
                    if (subEntries.size() > 0) {
                        LineDataSet dataSet = createLineDataSet(subEntries, false, false, false);
                        lineDataSets.add(dataSet);
                    }
                    subEntries = new ArrayList<>();
                } else {
                    subEntries.add(e);
                    realValueEntry = e;
                }
            }

            boolean isFutureData = nextPeriod(records.get(records.size() - 1).timestamp) > System.currentTimeMillis();

            // The loop leaves realValueEntry on the last non-null entry, which is this run's only
            // element. It is put in front of the dashed set, and the lone point is drawn again
            // with the hole.
            if (subEntries.size() == 1) { // Single value remaining. Add two sets of entries.
                ArrayList<Entry> previousEntries = new ArrayList<>();
                previousEntries.add(subEntries.get(0));

                if (realValueEntry != null)
                    subEntries.add(0, realValueEntry);

                LineDataSet dataSet = createLineDataSet(subEntries, isFutureData, false, false);
                lineDataSets.add(dataSet);

                dataSet = createLineDataSet(previousEntries, false, isFutureData, false);
                lineDataSets.add(dataSet);

            } else if (subEntries.size() == 2) { // Two values remaining: the segment and the last point
                // Both entries form the possibly dashed segment, and the second is drawn again
                // alone.
                ArrayList<Entry> lastEntries = new ArrayList<>();
                lastEntries.add(subEntries.get(1));

                LineDataSet dataSet = createLineDataSet(subEntries, isFutureData, false, false);
                lineDataSets.add(dataSet);

                dataSet = createLineDataSet(lastEntries, false, isFutureData, false);
                lineDataSets.add(dataSet);

            } else if (subEntries.size() > 2) { // Split off the last segment and the last point
                // Example run A, B, C, D: A, B, C draw solid; C, D draw dashed when unfinished; D
                // draws alone with the hole.
                ArrayList<Entry> previousEntries = new ArrayList<>();
                ArrayList<Entry> lastEntries = new ArrayList<>();
                previousEntries.add(subEntries.get(subEntries.size() - 2));
                previousEntries.add(subEntries.get(subEntries.size() - 1));
                lastEntries.add(subEntries.get(subEntries.size() - 1));

                subEntries.remove(subEntries.size() - 1);

                LineDataSet dataSet = createLineDataSet(subEntries, false, false, false);
                lineDataSets.add(dataSet);

                dataSet = createLineDataSet(previousEntries, isFutureData, false, false);
                lineDataSets.add(dataSet);

                dataSet = createLineDataSet(lastEntries, false, isFutureData, false);
                lineDataSets.add(dataSet);
            }
        }
    }

    /**
     * One bar per past window, placed at x = i - 0.5, between two periods. The value is the drain
     * per hour: batteryDrainLevel 12 over a batteryDrainTime of 7,200,000 ms gives 6.0. A zero
     * batteryDrainTime makes the float division infinite or NaN.
     */
    private BarData buildBarData() {
        ArrayList<BarEntry> entries = new ArrayList<>();

        SimpleDateFormat sdf = new SimpleDateFormat("MM:dd:yy H:mm");
        Calendar monthStartCalendar = Calendar.getInstance();
        monthStartCalendar.set(Calendar.HOUR_OF_DAY, 0);
        monthStartCalendar.set(Calendar.MINUTE, 0);
        monthStartCalendar.set(Calendar.SECOND, 0);
        monthStartCalendar.set(Calendar.MILLISECOND, 0);

        // The window starts at today's midnight, moved back to Sunday for weeks or to the 1st for
        // months. The all range keeps today's date but draws no bars because monthCount is 0
        // there.
        int increment;
        if (timeRange == 0) { // Days
            increment = Calendar.DAY_OF_YEAR;
        }
        else if (timeRange == 1) { // Weeks
            monthStartCalendar.setFirstDayOfWeek(Calendar.SUNDAY);
            monthStartCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY); // Sunday starting
            increment = Calendar.WEEK_OF_YEAR;
        }
        else { // Months., all
            if (timeRange == 2)
                monthStartCalendar.set(Calendar.DAY_OF_MONTH, 1);
            increment = Calendar.MONTH;
        }

        Calendar startCalendar = (Calendar) monthStartCalendar.clone();
        Calendar endCalendar = (Calendar) monthStartCalendar.clone();
        endCalendar.add(increment, 1);

        // Walks windows from the current period backwards. Days give i from 6 down to 1, so
        // today's window lands at x 5.5 and the oldest at 0.5. Each window takes the first rate
        // lying fully inside it, and a window without one gets no bar.
        int monthCount = timeRange == 3? 0: getPeriodCount() - 1;
        for (int i = monthCount; i > 0; i--) {
            if (historyRecords != null) {
                for (BatteryRate rate : historyRecords) {
                    if (startCalendar.getTimeInMillis() <= rate.startTime && rate.endTime <= endCalendar.getTimeInMillis()) {
                        entries.add(new BarEntry(i - 0.5f, rate.batteryDrainLevel / (rate.batteryDrainTime / 3600000f)));
                        break;
                    }
                }
            }
            startCalendar.add(increment, -1);
            endCalendar.add(increment, -1);
        }

        BarDataSet barDataSet = createBarDataSet(entries);
        // Bars use the right axis so drain values do not share the -1 to 4 mode scale.
        barDataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        barData = new BarData(barDataSet);

        barData.setBarWidth(0.5f);

        // Positive drains show with two decimals in the default locale; zero or negative values
        // show nothing.
        barData.setValueFormatter(new IValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                if (value > 0)
                    return String.format("%.2f", value);
                else return "";
            }
        });
        return barData;
    }


    /**
     * Gives the number of empty periods placed before the records so that the latest lands in the
     * last slot. Days with 4 records give 7 - 4 = 3, putting the records at x 3 to 6. The all
     * range has no fixed slots and uses 0.
     */
    private int getXOffset(int entrySize) {
        return timeRange == 3? 0: getPeriodCount() - entrySize;
    }


    /**
     * The formatter keeps a reference to labels, so the list passed in must stay unchanged
     * afterwards. x truncates to an index, and values outside the list show blank. Granularity 1
     * keeps labels on whole numbers.
     */
    private void setupXAxis(CombinedChart chart, ArrayList<String> labels) {
        IAxisValueFormatter formatter = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                if (value < 0 || value >= labels.size())
                    return "";
                return labels.get((int) value);
            }
        };
        XAxis xAxis = chart.getXAxis();
        xAxis.setGranularity(1);
        xAxis.setValueFormatter(formatter);
    }

    /**
     * Builds a sample chart from dbmValues and signalTypes in highlight colors, ignoring records.
     * Labels start at the current period, step back and are reversed so the oldest sits at x 0.
     * Entries and dBm labels stay in array order, so x i shows signalTypes[i] with dbmValues[i].
     * Bar data in combinedData is left as it was.
     */
    public void populateDefaultChart() {

        ArrayList<ILineDataSet> lineDataSets = new ArrayList<>();

        Calendar monthStartCalendar = Calendar.getInstance();

        if ((timeRange == 2) || (timeRange == 3))
            monthStartCalendar.set(Calendar.DAY_OF_MONTH, 1);
        else if (timeRange == 1) {
            monthStartCalendar.setFirstDayOfWeek(Calendar.SUNDAY);
            monthStartCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        }

        monthStartCalendar.set(Calendar.HOUR_OF_DAY, 0);
        monthStartCalendar.set(Calendar.MINUTE, 0);
        monthStartCalendar.set(Calendar.SECOND, 0);
        monthStartCalendar.set(Calendar.MILLISECOND, 0);

        ArrayList<String> xAxisLabels = new ArrayList<>();
        ArrayList<Float> dbmLabels = new ArrayList<>();
        ArrayList<Entry> entries = new ArrayList<>();

        Long currentTimestamp = monthStartCalendar.getTimeInMillis();

        int entryCount = getPeriodCount();

        for (int i = 0; i < entryCount; i++) {
            // The all range labels only the first and last slot.
            if (timeRange == 3 && i != 0 && i != entryCount - 1)
                xAxisLabels.add("");
            else
                xAxisLabels.add(ChartFormats.formatDateLabel(timeRange, currentTimestamp));

            dbmLabels.add(dbmValues[i]);
            entries.add(new Entry(i, signalTypes[i]));

            currentTimestamp = previousPeriod(currentTimestamp);
        }

        Collections.reverse(xAxisLabels);

        LineDataSet dataSet = createLineDataSet(entries, false, false, true);

        lineDataSets.add(dataSet);

        lineData = new LineData(lineDataSets);
        lineData.setValueFormatter(new SignalValueFormatter(dbmLabels));
        // Value labels are always off for the all range.
        lineData.setDrawValues(timeRange == 3? false: hideValues);
        combinedData.setData(lineData);

        setupXAxis(chart, xAxisLabels);

        chart.getAxisLeft().setTextColor(context.getResources().getColor(highlightColorRes));
        chart.getXAxis().setTextColor(context.getResources().getColor(highlightColorRes));
        chart.setData(combinedData);
        chart.invalidate();
    }


    /**
     * Steps one day, week or month with Calendar.add, which clamps to the month's last day, so Jan
     * 31 plus one month gives the end of February. Every timeRange other than 0 and 1 steps by
     * month.
     */
    public long nextPeriod(long currentTimestamp) {
        Calendar calendar = Calendar.getInstance();
        if (timeRange == 0) { // Days
            calendar.setTimeInMillis(currentTimestamp);
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        else if (timeRange == 1) { // Weeks
            calendar.setTimeInMillis(currentTimestamp);
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
        }
        else { // Months, all
            calendar.setTimeInMillis(currentTimestamp);
            calendar.add(Calendar.MONTH, 1);
        }
        return calendar.getTimeInMillis();
    }

    /**
     * Mirror of nextPeriod, stepping one unit back.
     */
    public long previousPeriod(long currentTimestamp) {
        Calendar calendar = Calendar.getInstance();
        if (timeRange == 0) { // Days
            calendar.setTimeInMillis(currentTimestamp);
            calendar.add(Calendar.DAY_OF_YEAR, -1);
        }
        else if (timeRange == 1) { // Weeks
            calendar.setTimeInMillis(currentTimestamp);
            calendar.add(Calendar.WEEK_OF_YEAR, -1);
        }
        else { // Months, all
            calendar.setTimeInMillis(currentTimestamp);
            calendar.add(Calendar.MONTH, -1);
        }
        return calendar.getTimeInMillis();
    }

    /**
     * Rebuilds the line and bar data from records, historyRecords, timeRange and signalIndex, then
     * redraws. A single record in the all range becomes the three-point placeholder. Otherwise
     * empty periods come first and then one slot per record, so value label index x always belongs
     * to the entry at x.
     */
    public void refreshChart() {

        ArrayList<Entry> entries = new ArrayList<>();
        ArrayList<String> xAxisLabels = new ArrayList<>();
        ArrayList<Float> dbmLabels = new ArrayList<>();
        ArrayList<ILineDataSet> lineDataSets = new ArrayList<>();

        if (records.size() == 1 && timeRange == 3) { // Single record in the all time range
            addPlaceholderSeries(getStartTime(records), records.get(0).signalLevels[signalIndex], xAxisLabels, dbmLabels, lineDataSets);
        }
        else {
            int count = records.size();

            int xOffset = getXOffset(count);

            fillEmptyPeriods(xOffset, getStartTime(records), xAxisLabels, dbmLabels);

            for (int i = 0; i < records.size(); i++) {

                ChartEntry history = records.get(i);
                int signalValue = history.signalLevels[signalIndex];

                // A negative level means no reading for that period, and the null splits the line
                // in addLineSegments.
                if (signalValue < 0)
                    entries.add(null);
                else {
                    entries.add(new Entry(i + xOffset, signalValue));
                }

                if (timeRange == 3 && i != 0 && i != records.size() - 1)
                    xAxisLabels.add("");
                else
                    xAxisLabels.add(ChartFormats.formatDateLabel(timeRange, history.timestamp));

                // Average dBm for the series. The count is cast to float, so a zero count gives
                // infinity or NaN rather than an exception.
                dbmLabels.add(history.dbmSums.get(signalIndex) / (float) history.dbmCounts.get(signalIndex));
            }

            addLineSegments(entries, lineDataSets);
        }

        // Forces every line onto the left mode axis, the placeholder included.
        for (ILineDataSet i: lineDataSets)
            i.setAxisDependency(YAxis.AxisDependency.LEFT);

        lineData = new LineData(lineDataSets);
        lineData.setValueFormatter(new SignalValueFormatter(dbmLabels));
        lineData.setDrawValues(timeRange == 3? false: hideValues);

        setupXAxis(chart, xAxisLabels);

        chart.getAxisLeft().setTextColor(context.getResources().getColor(R.color.chartText));
        chart.getXAxis().setTextColor(context.getResources().getColor(R.color.chartText));

        // The invisible padding spans the period slots at y -1, so the axis covers every period
        // even when records are few.
        lineData.addDataSet(createPaddingDataSet());

        // BarData and LineData occupy separate slots in CombinedData, so both are kept; a period
        // without rates clears the bars of the period shown before.
        if (historyRecords != null && historyRecords.size() > 0)
            combinedData.setData(this.buildBarData());
        else combinedData.setData((BarData) null);

        combinedData.setData(lineData);

        chart.setData(combinedData);
        chart.invalidate();
    }

    // Invisible entries spanning the x range of the current time range
    public LineDataSet createPaddingDataSet() {
        // Days give 7 entries at x 0 to 6, weeks 8 and months 6; the all range gets none, leaving
        // its axis fitted to the records.
        ArrayList<Entry> paddingEntries = new ArrayList<>();
        int paddingCount = timeRange == 3? 0: timeRange == 0? 7: timeRange == 1? 8: 6;
        for (int i = 0; i < paddingCount; i++)
            paddingEntries.add(new Entry(i, -1));
        return createFlatLineDataSet(paddingEntries);
    }

    /**
     * The all range also returns 6, since anything other than 0 or 1 falls to the last case.
     */
    private int getPeriodCount() { // Data periods
        return timeRange == 0? 7: timeRange == 1? 8: 6;
    }

    /**
     * First record's timestamp, or 0 for an empty list.
     */
    private long getStartTime(ArrayList<ChartEntry> records) {
        return records.size() > 0? records.get(0).timestamp: 0;
    }
}
