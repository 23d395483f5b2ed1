package app.cellinfo;

import android.content.Context;
import android.content.res.Resources;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import com.melrotia.cellinfolite.R;

import java.util.List;

/**
 * Network-type tables: names and groups of the TelephonyManager network types, the technology
 * codes (0 GSM, 1 UMTS, 2 LTE, 3 CDMA, 4 LTECDMA, 5 NR, 6 unknown), ARFCN/UARFCN/EARFCN/NR-ARFCN
 * bands and frequencies, SIM-state and phone-type names.
 */
public class AppConstants {

    // Value a CellIdentity/CellSignalStrength getter returns when the modem doesn't report it
    public static final int INVALID_VALUE = CellInfo.UNAVAILABLE;
    public static final long UCID_UNAVAILABLE = CellInfo.UNAVAILABLE_LONG;

    // Indexed by technology code
    public static final String[] typeNames = {"GSM", "UMTS", "LTE", "CDMA", "LTECDMA", "5G(SA)", "unknown"};

    // GSM band numbers used by gsmBandFromArfcn (index into gsmBandNames)
    public static final String[] gsmBandNames = {"", "GSM 450", "GSM 480", "GSM 850", "P-GSM 900", "E-GSM 900", "R-GSM 900", "DCS 1800", "PCS 1900"};
    public static final String[] umtsBandNames = new String[27];
    public static final String[] lteBandNames = new String[86];

    // UMTS bands: band, first and last downlink UARFCN, downlink offset (MHz)
    private static final double[][] UMTS_BANDS = {
            {1, 10562, 10838, 0}, {2, 9662, 9938, 0}, {3, 1162, 1513, 1575}, {4, 1537, 1738, 1805},
            {5, 4357, 4458, 0}, {6, 4387, 4413, 0}, {7, 2237, 2563, 2175}, {8, 2937, 3088, 340},
            {9, 9237, 9387, 0}, {10, 3112, 3388, 1490}, {11, 3712, 3787, 736}, {12, 3842, 3903, -37},
            {13, 4017, 4043, -55}, {14, 4117, 4143, -63}, {19, 712, 763, 735}, {20, 4512, 4638, -109},
            {21, 862, 912, 1326}, {22, 4662, 5038, 2580}, {25, 5112, 5413, 910}, {26, 5762, 5913, -291}};
    // UMTS additional channels: band, first and last UARFCN, offset (MHz)
    private static final double[][] UMTS_ADDITIONAL = {
            {2, 412, 687, 1850.1}, {4, 1887, 2087, 1735.1}, {5, 1007, 1087, 670.1}, {6, 1037, 1062, 670.1},
            {7, 2587, 2912, 2105.1}, {10, 3412, 3687, 1430.1}, {12, 3932, 3957, -54.9}, {13, 4067, 4092, -63.9},
            {14, 4167, 4192, -72.9}, {19, 787, 837, 720.1}};
    // LTE bands: band, lowest downlink frequency (MHz), first and last downlink EARFCN
    private static final double[][] LTE_BANDS = {
            {1, 2110, 0, 599}, {2, 1930, 600, 1199}, {3, 1805, 1200, 1949}, {4, 2110, 1950, 2399},
            {5, 869, 2400, 2649}, {6, 875, 2650, 2749}, {7, 2620, 2750, 3449}, {8, 925, 3450, 3799},
            {9, 1844.9, 3800, 4149}, {10, 2110, 4150, 4749}, {11, 1475.9, 4750, 4949}, {12, 729, 5010, 5179},
            {13, 746, 5180, 5279}, {14, 758, 5280, 5379}, {17, 734, 5730, 5849}, {18, 860, 5850, 5999},
            {19, 875, 6000, 6149}, {20, 791, 6150, 6449}, {21, 1495.9, 6450, 6599}, {22, 3510, 6600, 7399},
            {23, 2180, 7500, 7699}, {24, 1525, 7700, 8039}, {25, 1930, 8040, 8689}, {26, 859, 8690, 9039},
            {27, 852, 9040, 9209}, {28, 758, 9210, 9659}, {29, 717, 9660, 9769}, {30, 2350, 9770, 9869},
            {31, 462.5, 9870, 9919}, {32, 1452, 9920, 10359}, {33, 1900, 36000, 36199}, {34, 2010, 36200, 36349},
            {35, 1850, 36350, 36949}, {36, 1930, 36950, 37549}, {37, 1910, 37550, 37749}, {38, 2570, 37750, 38249},
            {39, 1880, 38250, 38649}, {40, 2300, 38650, 39649}, {41, 2496, 39650, 41589}, {42, 3400, 41590, 43589},
            {43, 3600, 43590, 45589}, {44, 703, 45590, 46589}, {45, 1447, 46590, 46789}, {46, 5150, 46790, 54539},
            {47, 5855, 54540, 55239}, {48, 3550, 55240, 56739}, {65, 2110, 65536, 66435}, {66, 2110, 66436, 67335},
            {67, 738, 67336, 67535}, {68, 753, 67536, 67835}, {69, 2570, 67836, 68335}, {70, 1995, 68336, 68585},
            {71, 617, 68586, 68935}, {72, 461, 68936, 68985}, {73, 460, 68986, 69035}, {74, 1475, 69036, 69465},
            {75, 1432, 69466, 70315}, {76, 1427, 70316, 70365}, {85, 728, 70366, 70545}};
    // NR bands: band, first and last downlink NR-ARFCN (first match wins)
    private static final int[][] NR_BANDS = {
            {78, 620000, 653333}, {77, 620000, 680000}, {79, 693334, 733333}, {1, 422000, 434000},
            {3, 361000, 376000}, {7, 524000, 538000}, {28, 151600, 160600}, {20, 158200, 164200},
            {8, 185000, 192000}, {5, 173800, 178800}, {38, 514000, 524000}, {40, 460000, 480000},
            {41, 499200, 537999}, {66, 422000, 440000}, {71, 123400, 130400}, {261, 2070833, 2084999},
            {258, 2016667, 2070832}, {257, 2054166, 2104165}, {260, 2229166, 2279165}};

    static {
        for (double[] b : UMTS_BANDS) {
            umtsBandNames[(int) b[0]] = "B" + (int) b[0];
        }
        for (double[] b : LTE_BANDS) {
            lteBandNames[(int) b[0]] = "B" + (int) b[0] + " (" + Math.round(b[1]) + ")";
        }
    }

    // Detailed name of a TelephonyManager network type
    public static String networkTypeName(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE";
            case TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS";
            case TelephonyManager.NETWORK_TYPE_CDMA: return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EVDO_0: return "EVDO_0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A: return "EVDO_A";
            case TelephonyManager.NETWORK_TYPE_1xRTT: return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_HSDPA: return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA: return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA";
            case TelephonyManager.NETWORK_TYPE_IDEN: return "IDEN";
            case TelephonyManager.NETWORK_TYPE_EVDO_B: return "EVDO_B";
            case TelephonyManager.NETWORK_TYPE_LTE: return "LTE";
            case TelephonyManager.NETWORK_TYPE_EHRPD: return "EHRPD";
            case TelephonyManager.NETWORK_TYPE_HSPAP: return "HSPA+";
            case TelephonyManager.NETWORK_TYPE_GSM: return "GSM";
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA: return "TD_SCDMA";
            case TelephonyManager.NETWORK_TYPE_IWLAN: return "IWLAN";
            case 19: return "LTE_CA";
            case TelephonyManager.NETWORK_TYPE_NR: return "5G(SA)";
            default: return "Unknown";
        }
    }

    // Technology code of a network type: 0 GSM, 1 UMTS, 2 LTE, 3 CDMA, 5 NR, 6 unknown
    public static int techCodeFor(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GSM:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 0;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 1;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case 19:
                return 2;
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return 3;
            case TelephonyManager.NETWORK_TYPE_NR:
                return 5;
            default:
                return 6;
        }
    }

    // Technology name of a network type ("GSM", "UMTS", "LTE", "CDMA", "5G(SA)", "unknown")
    public static String technologyName(int networkType) {
        return typeNames[techCodeFor(networkType)];
    }

    // Technology code of a technology name; unknown names give 6
    public static int techCodeForTechnology(String technology) {
        for (int i = 0; i < typeNames.length; i++) {
            if (typeNames[i].equals(technology)) {
                return i;
            }
        }
        return 6;
    }

    // Representative network type of a technology name
    public static int networkTypeFor(String technology) {
        if (technology == null) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
        switch (technology) {
            case "GSM": return TelephonyManager.NETWORK_TYPE_GSM;
            case "UMTS": return TelephonyManager.NETWORK_TYPE_UMTS;
            case "LTE":
            case "LTECDMA":
                return TelephonyManager.NETWORK_TYPE_LTE;
            case "CDMA": return TelephonyManager.NETWORK_TYPE_CDMA;
            case "5G(SA)": return TelephonyManager.NETWORK_TYPE_NR;
            default: return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
    }

    public static boolean isCdmaNetworkType(int networkType) {
        return techCodeFor(networkType) == 3;
    }

    public static boolean is2gCdma(int networkType) {
        return networkType == TelephonyManager.NETWORK_TYPE_CDMA || networkType == TelephonyManager.NETWORK_TYPE_1xRTT;
    }

    public static boolean isLteNetworkType(int networkType) {
        return techCodeFor(networkType) == 2;
    }

    // LTE with carrier aggregation (the hidden NETWORK_TYPE_LTE_CA, 19)
    public static boolean isLteCa(int networkType) {
        return networkType == 19;
    }

    /**
     * Network type as shown: LTE reported while the service state uses carrier aggregation becomes
     * LTE_CA (19) from API 24 on.
     */
    public static int resolveNetworkType(int sdk, int networkType, boolean carrierAggregation) {
        if (sdk >= 24 && carrierAggregation && networkType == TelephonyManager.NETWORK_TYPE_LTE) {
            return 19;
        }
        return networkType;
    }

    // Name of the carrier a Fi (MVNO) SIM is on, from the network's MCC and MNC; null if unknown
    public static String getFiCarrierName(int mcc, int mnc) {
        if (mcc != 310 && mcc != 311 && mcc != 312) {
            return null;
        }
        switch (mnc) {
            case 120: return "Sprint";
            case 260: return "T-Mobile";
            case 580: return "U.S. Cellular";
            case 870: return "T-Mobile";
            default: return null;
        }
    }

    public static String getSimStateName(int simState, Resources res) {
        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT: return "ABSENT";
            case TelephonyManager.SIM_STATE_PIN_REQUIRED: return "PIN_REQUIRED";
            case TelephonyManager.SIM_STATE_PUK_REQUIRED: return "PUK_REQUIRED";
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED: return "NETWORK_LOCKED";
            case TelephonyManager.SIM_STATE_READY: return "READY";
            case TelephonyManager.SIM_STATE_NOT_READY: return "NOT_READY";
            case TelephonyManager.SIM_STATE_PERM_DISABLED: return "PERM_DISABLED";
            case TelephonyManager.SIM_STATE_CARD_IO_ERROR: return "CARD_IO_ERROR";
            case TelephonyManager.SIM_STATE_CARD_RESTRICTED: return "CARD_RESTRICTED";
            default: return res != null ? res.getString(R.string.one_dash) : "UNKNOWN";
        }
    }

    public static String getPhoneTypeName(int phoneType) {
        switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_GSM: return "GSM";
            case TelephonyManager.PHONE_TYPE_CDMA: return "CDMA";
            case TelephonyManager.PHONE_TYPE_SIP: return "SIP";
            default: return "NONE";
        }
    }

    // ---- GSM ----

    public static int gsmBandFromArfcn(int arfcn) {
        if (arfcn >= 1 && arfcn <= 124) return 4;
        if (arfcn == 0 || (arfcn >= 975 && arfcn <= 1023)) return 5;
        if (arfcn >= 955 && arfcn <= 974) return 6;
        if (arfcn >= 128 && arfcn <= 251) return 3;
        if (arfcn >= 259 && arfcn <= 293) return 1;
        if (arfcn >= 306 && arfcn <= 340) return 2;
        if (arfcn >= 512 && arfcn <= 885) return 7;
        return -1;
    }

    // Uplink frequency (MHz) of an ARFCN in a band of gsmBandFromArfcn
    public static float gsmBaseFrequency(int band, int arfcn) {
        switch (band) {
            case 1: return 450.6f + 0.2f * (arfcn - 259);
            case 2: return 479.0f + 0.2f * (arfcn - 306);
            case 3: return 824.2f + 0.2f * (arfcn - 128);
            case 4: return 890.0f + 0.2f * arfcn;
            case 5:
            case 6:
                return arfcn <= 124 ? 890.0f + 0.2f * arfcn : 890.0f + 0.2f * (arfcn - 1024);
            case 7: return 1710.2f + 0.2f * (arfcn - 512);
            case 8: return 1850.2f + 0.2f * (arfcn - 512);
            default: return 0f;
        }
    }

    // Downlink frequency (MHz): the uplink frequency plus the band's duplex distance
    public static float gsmFrequency(int band, float baseFrequency) {
        switch (band) {
            case 1:
            case 2:
                return baseFrequency + 10f;
            case 3:
            case 4:
            case 5:
            case 6:
                return baseFrequency + 45f;
            case 7: return baseFrequency + 95f;
            case 8: return baseFrequency + 80f;
            default: return 0f;
        }
    }

    // ---- UMTS ----

    // Band of a downlink UARFCN; an additional channel gives the band + 1000, -1 when unknown
    public static int umtsBandFromUarfcn(int uarfcn) {
        for (double[] b : UMTS_BANDS) {
            if (uarfcn >= b[1] && uarfcn <= b[2]) return (int) b[0];
        }
        for (double[] b : UMTS_ADDITIONAL) {
            if (uarfcn >= b[1] && uarfcn <= b[2]) return (int) b[0] + 1000;
        }
        return -1;
    }

    // Downlink frequency (MHz) of a UARFCN; normal false means an additional channel
    public static float umtsFrequency(int band, int uarfcn, boolean normal) {
        for (double[] b : normal ? UMTS_BANDS : UMTS_ADDITIONAL) {
            if ((int) b[0] == band) {
                return (float) (b[3] + uarfcn / 5.0);
            }
        }
        return 0f;
    }

    // ---- LTE ----

    public static int lteBandFromEarfcn(int earfcn) {
        for (double[] b : LTE_BANDS) {
            if (earfcn >= b[2] && earfcn <= b[3]) return (int) b[0];
        }
        return -1;
    }

    // Downlink frequency (MHz) of an EARFCN
    public static float lteFrequency(int band, int earfcn) {
        for (double[] b : LTE_BANDS) {
            if ((int) b[0] == band) {
                return (float) (b[1] + 0.1 * (earfcn - b[2]));
            }
        }
        return 0f;
    }

    // ---- NR ----

    public static int nrBandFromArfcn(int arfcn) {
        for (int[] b : NR_BANDS) {
            if (arfcn >= b[1] && arfcn <= b[2]) return b[0];
        }
        return -1;
    }

    // ---- Device ----

    public static boolean isAirplaneModeOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    // All cells the modem reports, or an empty list without the location permission
    public static List<CellInfo> getAllCellInfo(TelephonyManager tm) {
        List<CellInfo> cells = null;
        try {
            cells = tm == null ? null : tm.getAllCellInfo();
        } catch (SecurityException e) {
            cells = null;
        }
        return cells == null ? new java.util.ArrayList<CellInfo>() : cells;
    }

    /**
     * Asks the modem for fresh cell info (API 29+). The new list reaches the registered listeners
     * (CellStateListener.onCellInfoChanged), so the callback keeps nothing itself.
     */
    public static void requestCellInfoUpdate(Context context) {
        if (android.os.Build.VERSION.SDK_INT < 29) {
            return;
        }
        TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return;
        }
        try {
            tm.requestCellInfoUpdate(context.getMainExecutor(), new TelephonyManager.CellInfoCallback() {
                @Override
                public void onCellInfo(List<CellInfo> cellInfo) {
                }
            });
        } catch (SecurityException e) {
            // no location permission: the cached list stays
        }
    }

    // Signal-bars icon for a level 0..4
    public static void setSignalIcon(int level, ImageView view) {
        switch (level) {
            case 1: view.setImageResource(R.drawable.ic_action_network_cell1); break;
            case 2: view.setImageResource(R.drawable.ic_action_network_cell2); break;
            case 3: view.setImageResource(R.drawable.ic_action_network_cell3); break;
            case 4: view.setImageResource(R.drawable.ic_action_network_cell); break;
            default: view.setImageResource(R.drawable.ic_action_network_cell0); break;
        }
    }
}
