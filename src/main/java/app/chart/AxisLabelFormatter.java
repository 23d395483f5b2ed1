/*
 * Labels the left y-axis of the history chart: values 0 to 3 are truncated to int and passed to
 * ChartFormats.getModeLabel, while -1, -2 and anything above 3 come out blank.
 */
package app.chart;

import android.content.Context;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class AxisLabelFormatter implements IAxisValueFormatter {
    Context context;
    public AxisLabelFormatter(Context context) {
        this.context = context;
    }
    @Override
    public String getFormattedValue(float value,  AxisBase axis) {
        if (value == -2 || value == -1 || value > 3)
            return "";
        else {
            return ChartFormats.getModeLabel(context, (int) value);
        }
    }
}
