package com.pelmelix.signalhistory.maps.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import com.github.mikephil.charting.charts.PieChart;

import java.util.ArrayList;

import app.chart.PieChartHelper;
import cluster.WrappedItem;

/**
 * Ring chart of the share of each network type in a set of signal records, with the overall
 * type's average in its centre (PieChartHelper draws it).
 */
public class SignalMapView {

    ContextThemeWrapper context;
    PieChart chart;

    public SignalMapView(ContextThemeWrapper context) {
        this.context = context;
    }

    /**
     * Builds the chart on the first call.
     */
    public View getView() {
        if (chart == null) {
            chart = new PieChart(context);
            int size = context.getResources().getDimensionPixelSize(com.melrotia.cellinfolite.R.dimen.signal_map_view_size);
            chart.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            PieChartHelper.applyStyle(context, chart, 1);
        }
        return chart;
    }

    public void setItems(ArrayList<WrappedItem> items) {
        getView();
        PieChartHelper.updateFromEntries(context, chart, items);
        chart.invalidate();
    }
}
