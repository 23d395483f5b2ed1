package model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import signal.SignalRecord;

/**
 * A user-drawn zone (a row of custom_area): its polygon, the dBm sums (signalAverages) and counts
 * of the measurements inside it, one slot per SIGNAL_TYPES entry, the times of its first and last
 * measurement, and its day, week and month aggregates keyed by their dateStart.
 */
public class CustomArea {
    public int id;
    public List<LatLng> points = new ArrayList<>();
    public String name;
    public float accuracy;
    public int accuracyCount;
    public ArrayList<Float> signalAverages = new ArrayList<>(Collections.nCopies(SignalRecord.SIGNAL_TYPES.length, 0f));
    public ArrayList<Integer> signalCounts = new ArrayList<>(Collections.nCopies(SignalRecord.SIGNAL_TYPES.length, 0));
    public long firstPoint;
    public long lastPoint;
    public HashMap<Long, CustomAggregate> monthAggregates = new HashMap<>();
    public HashMap<Long, CustomAggregate> weekAggregates = new HashMap<>();
    public HashMap<Long, CustomAggregate> dayAggregates = new HashMap<>();

    /**
     * Adds a bucket to the area's sums, counts and mean accuracy, and moves lastPoint to its end.
     * firstPoint is left to the caller.
     */
    public void addSample(AggregatePoint bucket) {
        for (int i = 0; i < signalAverages.size(); i++) {
            signalAverages.set(i, signalAverages.get(i) + bucket.signalTotals.get(i));
            signalCounts.set(i, signalCounts.get(i) + bucket.signalCounts.get(i));
        }
        accuracy = (accuracy * accuracyCount + bucket.accuracy) / (accuracyCount + 1);
        accuracyCount++;
        if (bucket.endTime > lastPoint) lastPoint = bucket.endTime;
    }

    /**
     * Adds a bucket to the aggregate of its month, and to those of its week and day when it starts
     * at or after weekCutoff and dayCutoff. A period with no aggregate yet gets a new one (isNew).
     */
    public void addRecentSample(AggregatePoint bucket, long weekCutoff, long dayCutoff) {
        addToAggregate(monthAggregates, 2, Calendar.MONTH, bucket);
        if (bucket.startTime >= weekCutoff) addToAggregate(weekAggregates, 1, Calendar.WEEK_OF_YEAR, bucket);
        if (bucket.startTime >= dayCutoff) addToAggregate(dayAggregates, 0, Calendar.DAY_OF_YEAR, bucket);
    }

    // Periods start at midnight, weeks on DAY_OF_WEEK 1 and months on the first.
    private void addToAggregate(HashMap<Long, CustomAggregate> aggregates, int timeMetric, int period, AggregatePoint bucket) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(bucket.startTime);
        if (period == Calendar.MONTH) calendar.set(Calendar.DAY_OF_MONTH, 1);
        if (period == Calendar.WEEK_OF_YEAR) {
            calendar.setFirstDayOfWeek(Calendar.SUNDAY);
            calendar.set(Calendar.DAY_OF_WEEK, 1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        CustomAggregate aggregate = aggregates.get(calendar.getTimeInMillis());
        if (aggregate == null) {
            aggregate = new CustomAggregate();
            aggregate.id = id;
            aggregate.timeMetric = timeMetric;
            aggregate.dateStart = calendar.getTimeInMillis();
            calendar.add(period, 1);
            aggregate.dateEnd = calendar.getTimeInMillis();
            aggregate.isNew = true;
            aggregates.put(aggregate.dateStart, aggregate);
        }
        for (int i = 0; i < aggregate.signalAverages.size(); i++) {
            aggregate.signalAverages.set(i, aggregate.signalAverages.get(i) + bucket.signalTotals.get(i));
            aggregate.signalCounts.set(i, aggregate.signalCounts.get(i) + bucket.signalCounts.get(i));
        }
        aggregate.accuracy = (aggregate.accuracy * aggregate.accuracyCount + bucket.accuracy) / (aggregate.accuracyCount + 1);
        aggregate.accuracyCount++;
        for (String provider : bucket.providers) {
            if (aggregate.providers == null || aggregate.providers.isEmpty()) {
                aggregate.providers = provider;
            } else if (!(","+aggregate.providers+",").contains(","+provider+",")) {
                aggregate.providers += "," + provider;
            }
        }
    }

    /**
     * Empties the area: no measurements, no times and no aggregates.
     */
    public void reset() {
        Collections.fill(signalAverages, 0f);
        Collections.fill(signalCounts, 0);
        accuracy = 0;
        accuracyCount = 0;
        firstPoint = 0;
        lastPoint = 0;
        monthAggregates.clear();
        weekAggregates.clear();
        dayAggregates.clear();
    }

    /**
     * Recomputes the area's sums, counts and mean accuracy from its month aggregates.
     */
    public void recalculate() {
        Collections.fill(signalAverages, 0f);
        Collections.fill(signalCounts, 0);
        float accuracySum = 0;
        accuracyCount = 0;
        for (CustomAggregate aggregate : monthAggregates.values()) {
            for (int i = 0; i < signalAverages.size(); i++) {
                signalAverages.set(i, signalAverages.get(i) + aggregate.signalAverages.get(i));
                signalCounts.set(i, signalCounts.get(i) + aggregate.signalCounts.get(i));
            }
            accuracySum += aggregate.accuracy * aggregate.accuracyCount;
            accuracyCount += aggregate.accuracyCount;
        }
        accuracy = accuracyCount > 0 ? accuracySum / accuracyCount : 0;
    }

    public int getMeasurementCount() {
        int count = 0;
        for (int signalCount : signalCounts) count += signalCount;
        return count;
    }

    public float getSignalTotal() {
        float total = 0;
        for (float signalTotal : signalAverages) total += signalTotal;
        return total;
    }

    /**
     * The type (0, 3, 4, 5 or 6) with the most measurements; the lower type wins a tie.
     */
    public int getNetworkType() {
        int networkType = 0;
        for (int type : new int[]{3, 4, 5, 6}) {
            if (signalCounts.get(type) > signalCounts.get(networkType)) networkType = type;
        }
        return networkType;
    }

    /**
     * Level (0 to 3) of the mean dBm over all measurements, -1 with none.
     */
    public int getSignalLevel() {
        return ChartEntry.levelOf(getSignalTotal(), getMeasurementCount());
    }
}
