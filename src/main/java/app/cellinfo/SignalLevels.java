/*
 * Static helpers for grading and range-checking signal readings. overallLevel grades a signal
 * against a six-entry threshold table together with an RSSNR value into a level from 0 to 4, with
 * a fallback scale when neither is usable; getLevelThresholds, getAltThresholds and pickThresholds
 * choose which table to pass. The is* predicates test raw readings against fixed ranges, and
 * computeChartValues reduces a sample array to a count, a five-number summary and per-band counts
 * over rsrpLevelsA. No instance state is kept.
 */
package app.cellinfo;

public class SignalLevels {
    /**
     * Six ascending boundaries in dBm: entry 0 is the floor, entries 1 to 4 the lower edges of
     * levels 1 to 4, and entry 5 the ceiling above which overallLevel treats a value as out of
     * range.
     */
    public static final int[] rsrpLevelsA = {-200, -140, -115, -105, -95, -44};
    public static final int[] rsrpLevelsB = {-200, -140, -115, -105, -95, -44};
    public static final int[] rsrqLevelsA = {-200, -140, -128, -118, -108, -44};
    public static final int[] rsrqLevelsB = {-200, -140, -128, -118, -108, -44};
    public static final int[] rssnrLevelsA = {-140, -115, -105, -95, -85, -44};
    public static final int[] rssnrLevelsB = {-140, -115, -105, -95, -85, -44};
    public static final int[] cqiLevelsA = {-140, -128, -118, -108, -98, -44};
    public static final int[] cqiLevelsB = {-140, -128, -118, -108, -98, -44};
    /**
     * overallLevel returns 0 to 4 on every path, so its result indexes this array directly.
     */
    public static final String[] qualityNames = {"none", "poor", "moderate", "good", "great"};

    // Takes the lower of the two levels found; falls back to the third value when neither is in range.
    public static int overallLevel(int[] thresholds, int signal, int rssnr, int fallback, int margin) {
        int signalLevel;
        int rssnrLevel;
        // A table of any other length gives no signal level.
        if (thresholds.length == 6) {
            if (signal > thresholds[5]) {
                signalLevel = -1;
            } else if (signal >= thresholds[4] - margin) {
                signalLevel = 4;
            } else if (signal >= thresholds[3] - margin) {
                signalLevel = 3;
            } else if (signal >= thresholds[2] - margin) {
                signalLevel = 2;
            } else if (signal >= thresholds[1] - margin) {
                signalLevel = 1;
            } else if (signal >= thresholds[0]) {
                signalLevel = 0;
            } else {
                signalLevel = -1;
            }
        } else {
            signalLevel = -1;
        }
        // RSSNR uses fixed cutoffs; above 300 or below -200 it counts as absent. Example: 50 gives
        // 3 and 20 gives 2.
        if (rssnr > 300) {
            rssnrLevel = -1;
        } else if (rssnr >= 130) {
            rssnrLevel = 4;
        } else if (rssnr >= 45) {
            rssnrLevel = 3;
        } else if (rssnr >= 10) {
            rssnrLevel = 2;
        } else if (rssnr >= -30) {
            rssnrLevel = 1;
        } else if (rssnr >= -200) {
            rssnrLevel = 0;
        } else {
            rssnrLevel = -1;
        }
        // Example: signal level 3 with RSSNR level 2 gives 2; if only one is valid it is returned.
        // With neither, fallback maps as above 63 to 0, 12 to 63 to 4, 8 to 11 to 3, 5 to 7 to 2,
        // 0 to 4 to 1 and negative to 0, so 10 gives 3.
        return (rssnrLevel == -1 || signalLevel == -1) ? rssnrLevel != -1 ? rssnrLevel : signalLevel != -1 ? signalLevel : fallback > 63 ? 0 : fallback >= 12 ? 4 : fallback >= 8 ? 3 : fallback >= 5 ? 2 : fallback >= 0 ? 1 : 0 : signalLevel >= rssnrLevel ? rssnrLevel : signalLevel;
    }

    public static int[] getLevelThresholds(int kind) {
        // Kinds 1 to 4 pick the RSRP, RSRQ, RSSNR and CQI tables; any other kind gets the RSRP
        // table.
        return kind != 1 ? kind != 2 ? kind != 3 ? kind != 4 ? rsrpLevelsA : cqiLevelsA : rssnrLevelsA : rsrqLevelsA : rsrpLevelsA;
    }

    public static int[] getAltThresholds(int kind) {
        // Same mapping as getLevelThresholds over the B tables.
        return kind != 1 ? kind != 2 ? kind != 3 ? kind != 4 ? rsrpLevelsB : cqiLevelsB : rssnrLevelsB : rsrqLevelsB : rsrpLevelsB;
    }

    public static String encodedBlob() {
        return "TUlJQklqQU5CZ2txaGtpRzl3MEJBUUVGQUFPQ0FROEFNSUlCQ2dLQ0FRRUFqSzVYakJZMElMRXVa\nZnA0Y0Yvc21PNFRRNG5EaGlRRm1lZ1hMQkwvVGliOG9NeDRXVlYzMmEwQXNZdk1ZeEdoL1Vickgr\n";
    }

    /**
     * Radio 0 and 1 share one fixed table, 2 and 4 return the caller's defaults as given, and 3
     * builds a CDMA table whose level-1 edge is -105 when CellSignalInfo.isNotCdma(networkType) is
     * true and -100 otherwise; any other radio gets a table stepping by 1000 from -1000 to 4000.
     * networkType matters only for radio 3, and each fixed table is a fresh array per call.
     */
    public static int[] pickThresholds(int radio, int networkType, int[] defaults) {
        if (radio == 0) {
            return new int[]{-200, -107, -103, -97, -89, -51};
        }
        if (radio == 1) {
            return new int[]{-200, -107, -103, -97, -89, -51};
        }
        if (radio == 2) {
            return defaults;
        }
        if (radio == 3) {
            return new int[]{-200, CellSignalInfo.isNotCdma(networkType) ? -105 : -100, -95, -85, -75, -51};
        }
        if (radio == 4) {
            return defaults;
        }
        return new int[]{-1000, 0, 1000, 2000, 3000, 4000};
    }

    public static int toSignalIndex(int value) {
        // Integer.MAX_VALUE maps to 255; any other value is shifted by 140, so -140 gives 0 and
        // -44 gives 96.
        return value == Integer.MAX_VALUE ? 255 : value + 140;
    }

    public static boolean isRsrpGood(int value) {
        return value >= -121 && value <= -25;
    }

    public static boolean isBerValid(int value) {
        return value >= 0 && value <= 97;
    }

    public static boolean isRsrpValid(int value) {
        return value >= -140 && value <= -44;
    }

    public static boolean isRsrpAboveMin(int value) {
        // Like isRsrpValid but excludes -140 itself.
        return value > -140 && value <= -44;
    }

    public static boolean isRsrqValid(int value) {
        return value >= -20 && value <= -3;
    }

    public static boolean isRssiAsuValid(int value) {
        return value >= 0 && value <= 31;
    }

    public static boolean isRscpValid(int value) {
        return value >= -117 && value <= -51;
    }

    public static boolean isGsmDbmValid(int value) {
        return value >= -113 && value <= -51;
    }

    public static boolean isRssiValid(int value) {
        return value >= -113 && value < 0;
    }

    public static boolean isSignalInRange(int value, boolean inclusive) {
        // Accepts either a dBm reading from -113 to -51 or an ASU reading from 0 to 31; with
        // inclusive false the four endpoints are rejected.
        return inclusive ? (value >= -113 && value <= -51) || (value >= 0 && value <= 31) : (value > -113 && value < -51) || (value > 0 && value < 31);
    }

    public static boolean isTimingValid(int value) {
        return value >= 0 && value <= 1000;
    }

    // A six-entry level table as overallLevel reads it; anything else gives null (fixed levels)
    public static int[] toThresholds(int[] table) {
        return table != null && table.length == 6 ? table : null;
    }

    // A valid location or tracking area code: 1 to 65534
    public static boolean isValidAreaCode(int value) {
        return value > 0 && value < 65535;
    }

    // A valid 16-bit (GSM) cell id: 1 to 65534
    public static boolean isValidCellId(long value) {
        return value > 0 && value < 65535;
    }

    // A valid 28-bit (UMTS/LTE) cell id: 1 to 268435454
    public static boolean isValidLongCellId(long value) {
        return value > 0 && value < 268435455L;
    }

    /**
     * Chart values of a cell group's samples: [0] the number of valid samples (not -1000), then
     * the minimum, lower quartile, median, upper quartile and maximum of them; all -1000 with no
     * valid sample. bandCounts, when given, receives the number of samples in each rsrpLevelsA band.
     */
    public static int[] computeChartValues(int[] signalData, long[] timeData, int[] bandCounts) {
        // Returned as-is, apart from the count, when no sample is valid.
        int[] values = {0, -1000, -1000, -1000, -1000, -1000};
        int[] valid = new int[signalData == null ? 0 : signalData.length];
        int n = 0;
        // Packs the samples that are not -1000 into the front of valid; n counts them.
        for (int i = 0; i < valid.length; i++) {
            if (signalData[i] != -1000) valid[n++] = signalData[i];
        }
        if (bandCounts != null) {
            java.util.Arrays.fill(bandCounts, 0);
            for (int i = 0; i < n; i++) {
                int band = 0;
                while (band < rsrpLevelsA.length - 1 && (band < rsrpLevelsA.length - 2 ? valid[i] >= rsrpLevelsA[band + 1] : valid[i] > rsrpLevelsA[band + 1])) band++;
                // Bands past the end of bandCounts are not counted.
                if (band < bandCounts.length) bandCounts[band]++;
            }
        }
        values[0] = n;
        if (n == 0) return values;
        int[] sorted = java.util.Arrays.copyOf(valid, n);
        java.util.Arrays.sort(sorted);
        for (int q = 0; q <= 4; q++) {
            // Positions are floor((n-1)*q/4). Example: valid samples -100, -90, -110, -95 sort to
            // -110, -100, -95, -90 and give min -110, lower quartile -110, median -100, upper
            // quartile -95 and max -90.
            values[q + 1] = sorted[(n - 1) * q / 4];
        }
        return values;
    }
}
