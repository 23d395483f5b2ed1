/*
 * Shows a chart of wrapped items next to the total of their counts, and inflates its view lazily
 * on the first getView call.
 */
package com.pelmelix.signalhistory.maps.views;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import java.util.ArrayList;

import app.location.ViewScaler;
import com.melrotia.cellinfolite.R;

import cluster.WrappedItem;

public class SignalCountSummary {

    ContextThemeWrapper context;

    View rootView;

    SignalMapView chart;
    TextView countText;

    ArrayList<WrappedItem> items;

    public SignalCountSummary(ContextThemeWrapper context)
    {
        this.context = context;
    }

    private View createView()
    {
        rootView = View.inflate(context, R.layout.signal_count_summary,null);
        ViewScaler.scaleViewToScreen(context, rootView);

        chart = new SignalMapView(context);

        ((FrameLayout) rootView.findViewById(R.id.chart_container)).addView(chart.getView());

        countText = rootView.findViewById(R.id.count_text);

        return rootView;
    }

    /**
     * Adds up each item's source count for the arguments 0, 3, 4, 5 and 6; an empty list gives 0.
     */
    private int sumCounts()
    {
        int count = 0;

        for(WrappedItem item : items)
        {
            count += item.source.getCount(0, 3, 4, 5, 6);
        }

        return count;
    }

    private void refresh()
    {
        chart.setItems(items);

        countText.setText(Integer.toString(sumCounts()));
    }

    public View getView()
    {
        if(rootView == null)
            createView();

        return rootView;
    }

    /**
     * getView must run first, since refresh writes to the chart and text view created there; items
     * must not be null.
     */
    public void setItems(ArrayList<WrappedItem> items)
    {
        this.items = items;

        refresh();
    }

    public void addItem(WrappedItem item)
    {

        // Replaces any previous list with a new one holding only this item, so the chart and the
        // total reflect just that item.
        this.items = new ArrayList<>();
        this.items.add(item);

        refresh();
    }
}
