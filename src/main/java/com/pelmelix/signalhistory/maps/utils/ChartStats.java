package com.pelmelix.signalhistory.maps.utils;

import java.util.ArrayList;

import cluster.WrappedItem;
import signal.SignalRecord;

/**
 * Figures taken over a list of clustered signal records.
 */
public class ChartStats {

    /**
     * The type (0, 3, 4, 5 or 6) with the most measurements over all items, counted as
     * AggregatePoint.getOverallType counts one point; the lower type wins a tie, and an empty list
     * gives 0.
     */
    public static int compute(ArrayList<WrappedItem> items) {
        int[] counts = new int[SignalRecord.SIGNAL_TYPES.length];

        for (WrappedItem item : items) {
            for (int type : new int[]{0, 3, 4, 5, 6}) {
                counts[type] += item.source.getCount(type);
            }
        }

        int overallType = 0;
        for (int type : new int[]{3, 4, 5, 6}) {
            if (counts[type] > counts[overallType]) overallType = type;
        }
        return overallType;
    }
}
