package model;

import java.util.ArrayList;
import java.util.Collections;

import signal.SignalRecord;

/**
 * Signal measurements merged over a period, a map tile, or both (a row of an agg_table_<zoom> or
 * a *_history_table). signalTotals holds the dBm sums and signalCounts the measurement counts,
 * one slot per SIGNAL_TYPES entry.
 */
public class AggregatePoint extends SignalRecord implements Cloneable {
    public float accuracy;
    public int accuracyCount;
    public long startTime;
    public long endTime;
    public ArrayList<String> providers = new ArrayList<>();
    public ArrayList<Float> signalTotals = new ArrayList<>(Collections.nCopies(SIGNAL_TYPES.length, 0f));
    public ArrayList<Integer> signalCounts = new ArrayList<>(Collections.nCopies(SIGNAL_TYPES.length, 0));

    @Override
    public int getCount(int... types) {
        int count = 0;
        for (int type : types) {
            count += signalCounts.get(type);
        }
        return count;
    }

    /**
     * Mean dBm per type, 0 for a type with no measurements.
     */
    public int[] getAverages() {
        int[] averages = new int[signalTotals.size()];
        for (int i = 0; i < averages.length; i++) {
            if (signalCounts.get(i) > 0) averages[i] = Math.round(signalTotals.get(i) / signalCounts.get(i));
        }
        return averages;
    }

    /**
     * The type (0, 3, 4, 5 or 6) with the most measurements; the lower type wins a tie.
     */
    public int getOverallType() {
        int overallType = 0;
        for (int type : new int[]{3, 4, 5, 6}) {
            if (signalCounts.get(type) > signalCounts.get(overallType)) overallType = type;
        }
        return overallType;
    }

    /**
     * Level per type, as ChartEntry.signalLevels holds them.
     */
    public int[] getSignalLabel() {
        return ChartEntry.levelsOf(signalTotals, signalCounts);
    }

    /**
     * The lists are copied, so changing the clone leaves this point as it is.
     */
    @Override
    public AggregatePoint clone() {
        try {
            AggregatePoint copy = (AggregatePoint) super.clone();
            copy.providers = new ArrayList<>(providers);
            copy.signalTotals = new ArrayList<>(signalTotals);
            copy.signalCounts = new ArrayList<>(signalCounts);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
