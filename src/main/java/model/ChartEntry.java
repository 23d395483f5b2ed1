package model;

import java.util.ArrayList;

/**
 * One period of a history chart: per signal type the dBm sum, the measurement count and the level
 * (0 to 3, or -1 when the type has no measurements).
 */
public class ChartEntry {
    public long timestamp;
    public ArrayList<Float> dbmSums;
    public ArrayList<Integer> dbmCounts;
    public int[] signalLevels;

    public ChartEntry(long timestamp, ArrayList<Float> dbmSums, ArrayList<Integer> dbmCounts, int[] signalLevels) {
        this.timestamp = timestamp;
        this.dbmSums = dbmSums;
        this.dbmCounts = dbmCounts;
        this.signalLevels = signalLevels;
    }

    /**
     * Level of the mean dBm, on the scale of the chart's sample data: -75 and up gives 3, -85 and
     * up 2, -95 and up 1, lower 0. No measurements give -1.
     */
    static int levelOf(float total, int count) {
        if (count <= 0) return -1;
        float mean = total / count;
        return mean >= -75 ? 3 : mean >= -85 ? 2 : mean >= -95 ? 1 : 0;
    }

    static int[] levelsOf(ArrayList<Float> totals, ArrayList<Integer> counts) {
        int[] levels = new int[totals.size()];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = levelOf(totals.get(i), counts.get(i));
        }
        return levels;
    }
}
