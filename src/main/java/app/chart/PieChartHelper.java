/*
 * Draws a doughnut chart of signal samples split across five network types, numbered 0, 3, 4, 5
 * and 6. applyStyle sets the chart's look and animation, and setupPieData fills it with one slice
 * per type, with colors taken from theme attributes and a center label for the overall type.
 * updateFromEntries builds the per-type counts and weighted averages from a list of wrapped items,
 * while updateFromStats reads them from one AggregatePoint. Both end in setupPieData, which
 * replaces the chart data and redraws.
 */
package app.chart;

import android.content.res.Resources;
import android.util.TypedValue;

import androidx.appcompat.view.ContextThemeWrapper;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.pelmelix.signalhistory.maps.utils.ChartStats;

import com.melrotia.cellinfolite.R;
import model.AggregatePoint;
import model.SignalSample;
import cluster.WrappedItem;

import java.util.ArrayList;

public class PieChartHelper {

    /**
     * Resolves the chartBackground theme attribute so the hole matches the chart background, and a
     * smallGauge of 1 selects the larger center text. The chart is left non-rotating and ignoring
     * taps, with its legend hidden, and it starts its entry animation and a full spin each time
     * this is called.
     */
    public static void applyStyle(ContextThemeWrapper ctx, PieChart chart, int smallGauge) {
        chart.setUsePercentValues(true);
        chart.setExtraOffsets(2.f, 5.f, 2.f, 2.f);
        int resId;
        TypedValue t = new TypedValue();
        Resources.Theme theme = ctx.getTheme();
        resId = R.attr.chartBackground;
        theme.resolveAttribute(resId, t, true);
        int background_color = t.resourceId;

        //Chart main UI elements.
        chart.setDragDecelerationFrictionCoef(0.95f);
        chart.setDrawSliceText(false);

        //Center graph elements.
        chart.setDrawHoleEnabled(true);
        chart.setHoleColor(ctx.getResources().getColor(background_color));
        // Hole radius is a percentage of the pie radius, so 58 leaves a ring a little over two
        // fifths of the radius thick.
        chart.setHoleRadius(58f);
        // Alpha, color and radius of zero together switch off the translucent ring drawn around
        // the hole.
        chart.setTransparentCircleAlpha(0);
        chart.setTransparentCircleColor(0);
        chart.setTransparentCircleRadius(0f);
        chart.setCenterTextColor(ctx.getResources().getColor(R.color.centerTextColor));
        if (smallGauge == 1) {
            chart.setCenterTextSize(20f);
        } else {
            chart.setCenterTextSize(10f);
        }
        chart.setDescription(null);
        chart.setDrawCenterText(true);

        chart.setRotationAngle(0);
        chart.setRotationEnabled(false);
        chart.setHighlightPerTapEnabled(false);


        chart.animateXY(1400, 1400);
        chart.spin(3000, 0, 360, Easing.EasingOption.Linear);

        Legend l = chart.getLegend();
        l.setEnabled(false);

    }

    /**
     * Counts set slice sizes and how many slices exist. overallType chooses the center label when
     * any count is above zero.
     */
    public static void setupPieData(ContextThemeWrapper ctx,
                              PieChart chart, int type6Count, int type6Avg,
                              int type5Count, int type5Avg,
                              int type4Count, int type4Avg,
                              int type3Count, int type3Avg,
                              int type0Count, int type0Avg,
                              int overallType) {
        // Entries are added in type order 6, 5, 4, 3, 0, and the chart matches colors in the list
        // built below to entries by position.
        ArrayList<PieEntry> entries = new ArrayList<PieEntry>();


        //Chart data
        entries.add(new PieEntry(type6Count, 0));
        entries.add(new PieEntry(type5Count, 0));
        entries.add(new PieEntry(type4Count, 0));
        entries.add(new PieEntry(type3Count, 0));
        entries.add(new PieEntry(type0Count, 0));

        // One TypedValue is reused for every lookup, so each resourceId is copied out right after
        // its own resolveAttribute call.
        TypedValue t = new TypedValue();
        int signal0 = 0;
        int signal3 = 0;
        int signal5 = 0;
        int signal6 = 0;
        int signalDisabled = 0;

        Resources.Theme theme = ctx.getTheme();


        theme.resolveAttribute(R.attr.signalDisabledColor, t, true);
        signalDisabled = t.resourceId;

        theme.resolveAttribute(R.attr.signal0Color, t, true);
        signal0 = t.resourceId;

        theme.resolveAttribute(R.attr.signal3Color, t, true);
        signal3 = t.resourceId;

        theme.resolveAttribute(R.attr.signal5Color, t, true);
        signal5 = t.resourceId;

        theme.resolveAttribute(R.attr.signal6Color, t, true);
        signal6 = t.resourceId;

        theme.resolveAttribute(R.attr.backgroundColor, t, true);






        PieDataSet dataSet = new PieDataSet(entries, "");

        // Counts the types with at least one sample: counts 0, 10, 0, 5, 0 for types 6, 5, 4, 3, 0
        // give slices = 2. The same count is used below to detect an all-empty chart.
        int slices = 0;
        if (type0Count > 0) {
            slices++;
        }
        if (type3Count > 0) {
            slices++;
        }
        if (type4Count > 0) {
            slices++;
        }
        if (type5Count > 0) {
            slices++;
        }
        if (type6Count > 0) {
            slices++;
        }
        if (slices > 1) {
            dataSet.setSliceSpace(4f);
        } else {
            dataSet.setSliceSpace(0f);
        }
        // A shift of zero keeps slices from moving outward when highlighted.
        dataSet.setSelectionShift(0f);

        ArrayList<String> pieDataLabels = new ArrayList<>();

        if (type6Count > 0) {
            pieDataLabels.add(ctx.getResources().getString(R.string.type6Label));
        } else {
            pieDataLabels.add("");
        }

        if (type5Count > 0) {
            pieDataLabels.add(ctx.getResources().getString(R.string.type5Label));
        } else {
            pieDataLabels.add("");
        }

        if (type4Count > 0) {
            pieDataLabels.add(ctx.getResources().getString(R.string.type4Label));
        } else {
            pieDataLabels.add("");
        }

        if (type3Count > 0) {
            pieDataLabels.add(ctx.getResources().getString(R.string.type3Label));
        } else {
            pieDataLabels.add("");
        }

        if (type0Count > 0) {
            pieDataLabels.add(ctx.getResources().getString(R.string.type0Label));
        } else {
            pieDataLabels.add("");
        }

        //Get chart colors.
        ArrayList<Integer> colors = new ArrayList<Integer>();
        // With no samples at all, the first entry is given a value of 1 and the empty-chart color
        // is put first in the list. The chart then shows one full ring in that color instead of
        // nothing.
        if (slices <= 0) {
            colors.add(ctx.getResources().getColor(R.color.emptyChartColor));
            entries.get(0).setY(1);
        }
        colors.add(ctx.getResources().getColor(signal6));
        colors.add(ctx.getResources().getColor(signal5));
        colors.add(ctx.getResources().getColor(signal3));
        colors.add(ctx.getResources().getColor(signal0));
        colors.add(ctx.getResources().getColor(signalDisabled));
        dataSet.setColors(colors);
        dataSet.setSliceSpace(2f);

        PieData data = new PieData(dataSet);
        data.setDrawValues(false);
        data.setValueTextColor(ctx.getResources().getColor(R.color.valueTextColor));
        data.setValueTextSize(12f);
        chart.setData(data);


        // Passing null clears any highlight left from earlier data.
        chart.highlightValues(null);

        // An all-zero chart gets a blank center regardless of overallType, and an overallType
        // outside 0 and 3 to 6 also leaves the center blank.
        if ((type0Count + type3Count + type4Count + type5Count + type6Count) <= 0) {
            chart.setCenterText("");
        } else if (overallType == 6) {
            chart.setCenterText(ctx.getResources().getString(R.string.type6Label));
        } else if (overallType == 5) {
            chart.setCenterText(ctx.getResources().getString(R.string.type5Label));
        } else if (overallType == 4) {
            chart.setCenterText(ctx.getResources().getString(R.string.type4Label));
        } else if (overallType == 3) {
            chart.setCenterText(ctx.getResources().getString(R.string.type3Label));
        } else if (overallType == 0) {
            chart.setCenterText(ctx.getResources().getString(R.string.type0Label));
        } else {
            chart.setCenterText("");
        }

        // Forces a redraw with the new data and center text.
        chart.invalidate();
    }







    /**
     * An empty list leaves every count at zero, which setupPieData draws as the empty ring. The
     * first item's source decides how the whole list is read, so every item must have the same
     * source kind or its cast fails.
     */
    public static void updateFromEntries(ContextThemeWrapper ctx, PieChart chart, ArrayList<WrappedItem> list) {
        // -2 marks a type with no average, and it is replaced only when that type's count is above
        // zero.
        int type0Avg = -2;
        int type0Count = 0;
        int type0Total = 0;
        int type3Avg = -2;
        int type3Count = 0;
        int type3Total = 0;
        int type4Avg = -2;
        int type4Count = 0;
        int type4Total = 0;
        int type5Avg = -2;
        int type5Count = 0;
        int type5Total = 0;
        int type6Avg = -2;
        int type6Count = 0;
        int type6Total = 0;

        if (list.size() > 0) {
            if (!(list.get(0).source instanceof AggregatePoint)) {
                for (WrappedItem dataItem : list) {
                    SignalSample stats = (SignalSample) dataItem.source;

                    // Each sample adds only to the bucket of its own network type, using the count
                    // and average for that type; samples of any other type are skipped.
                    if (stats.getNetworkType() == 0) {
                        type0Count += stats.getCount(0);
                        // Totals are average times count, so dividing by the summed count below
                        // gives a count-weighted mean: counts 2 and 2 with averages -90 and -100
                        // give -380 / 4 = -95.
                        type0Total += stats.getAverage(0) * stats.getCount(0);
                    } else if (stats.getNetworkType() == 3) {
                        type3Count += stats.getCount(3);
                        type3Total += stats.getAverage(3) * stats.getCount(3);
                    } else if (stats.getNetworkType() == 4) {
                        type4Count += stats.getCount(4);
                        type4Total += stats.getAverage(4) * stats.getCount(4);
                    } else if (stats.getNetworkType() == 5) {
                        type5Count += stats.getCount(5);
                        type5Total += stats.getAverage(5) * stats.getCount(5);
                    } else if (stats.getNetworkType() == 6) {
                        type6Count += stats.getCount(6);
                        type6Total += stats.getAverage(6) * stats.getCount(6);
                    }
                }
            } else {
                for (WrappedItem dataItem : list) {
                    AggregatePoint stats = (AggregatePoint) dataItem.source;

                    // Every aggregate adds to all five types at once, and its averages array is
                    // indexed by type number.
                    type0Count += stats.getCount(0);
                    type3Count += stats.getCount(3);
                    type4Count += stats.getCount(4);
                    type5Count += stats.getCount(5);
                    type6Count += stats.getCount(6);

                    int[] scores = stats.getAverages();
                    type0Total += scores[0] * stats.getCount(0);
                    type3Total += scores[3] * stats.getCount(3);
                    type4Total += scores[4] * stats.getCount(4);
                    type5Total += scores[5] * stats.getCount(5);
                    type6Total += scores[6] * stats.getCount(6);
                }
            }

        }

        // The overall type comes from ChartStats over the whole list and becomes the center label.
        int mode = ChartStats.compute(list);

        if (type0Count > 0) {
            type0Avg = Math.round(type0Total / type0Count);
        }
        if (type3Count > 0) {
            type3Avg = Math.round(type3Total / type3Count);
        }
        if (type4Count > 0) {
            type4Avg = Math.round(type4Total / type4Count);
        }
        if (type5Count > 0) {
            type5Avg = Math.round(type5Total / type5Count);
        }
        if (type6Count > 0) {
            type6Avg = Math.round(type6Total / type6Count);
        }

        setupPieData(ctx, chart, type6Count, type6Avg, type5Count,
                type5Avg, type4Count, type4Avg, type3Count, type3Avg, type0Count, type0Avg, mode);
    }

    /**
     * Passes one aggregate's per-type counts and averages straight through, with averages indexed
     * by type number and the center label taken from the aggregate's own overall type.
     */
    public static void updateFromStats(ContextThemeWrapper ctx, PieChart chart, AggregatePoint stats) {
        int[] avg = stats.getAverages();
        setupPieData(ctx, chart, stats.getCount(6), avg[6], stats.getCount(5),
                avg[5], stats.getCount(4), avg[4], stats.getCount(3), avg[3], stats.getCount(0), avg[0], stats.getOverallType());
    }
}
