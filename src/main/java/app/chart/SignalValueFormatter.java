/*
 * Maps each chart entry to dBm text: the entry's x, made non-negative, indexes the list given to
 * the constructor, and ChartFormats.formatValue renders that element. An x outside the list gives
 * an empty string, and the y value is ignored.
 */
package app.chart;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;

// Return dbm value for signal
public class SignalValueFormatter implements IValueFormatter {

    /**
     * The constructor stores the caller's list reference.
     */
    ArrayList<Float> values;

    public SignalValueFormatter(ArrayList<Float> dbms) {
        values = dbms;
    }
    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {

        int index = Math.abs((int) entry.getX());
        if (index >= 0 && index < values.size())
            return ChartFormats.formatValue(values.get(index)); // Dbm
        else
            return "";
    }

}
