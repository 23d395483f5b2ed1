package model;

import java.util.ArrayList;
import java.util.Collections;

import signal.SignalRecord;

/**
 * One day (timeMetric 0), week (1) or month (2) of a custom area's measurements, a row of
 * custom_agg_table. signalAverages holds the dBm sums and signalCounts the counts, one slot per
 * SIGNAL_TYPES entry. isNew marks an aggregate that has no stored row yet. Sorted by dateStart.
 */
public class CustomAggregate implements Comparable<CustomAggregate> {
    public int id;
    public int timeMetric;
    public long dateStart;
    public long dateEnd;
    public String providers;
    public float accuracy;
    public int accuracyCount;
    public ArrayList<Float> signalAverages = new ArrayList<>(Collections.nCopies(SignalRecord.SIGNAL_TYPES.length, 0f));
    public ArrayList<Integer> signalCounts = new ArrayList<>(Collections.nCopies(SignalRecord.SIGNAL_TYPES.length, 0));
    public boolean isNew;

    /**
     * Level per type, as ChartEntry.signalLevels holds them.
     */
    public int[] getLevels() {
        return ChartEntry.levelsOf(signalAverages, signalCounts);
    }

    @Override
    public int compareTo(CustomAggregate other) {
        return Long.compare(dateStart, other.dateStart);
    }
}
