package model;

import signal.SignalRecord;

/**
 * One stored signal measurement (a row of base_table). The NR and 5G fields stay null when the
 * reading was absent.
 */
public class SignalSample extends SignalRecord {
    public float accuracy;
    public long timeStamp;
    public String timeZone;
    public String networkOperatorName;
    public String networkTypeString;
    public float dbm;
    public int ecio;
    public int rsrp;
    public int rsrq;
    public int bitErrorRate;
    public int snr;
    public int networkMcc;
    public int networkMnc;
    public int roaming;
    public int rsrqQuality;
    public Integer nrAsuLevel;
    public Integer nrCsiRsrp;
    public Integer nrCsiRsrq;
    public Integer nrCsiSinr;
    public Integer nrDbm;
    public Integer nrLevel;
    public Integer nrSsRsrp;
    public Integer nrSsRsrq;
    public Integer nrSsSinr;
    public Boolean is5GConnected;
    public Boolean isUsingCarrierAggregation;

    /**
     * Type code of a network type name, the index into SIGNAL_TYPES: 0 no signal, 1 unknown,
     * 2 IWLAN, 3 2G, 4 3G, 5 4G, 6 5G. LTE counts as 5G while a 5G connection is reported.
     */
    public static int classifyNetworkType(String networkTypeString, Boolean is5GConnected) {
        if (networkTypeString == null) return 1;
        String type = networkTypeString.toLowerCase();
        if (type.equals("no_signal")) return 0;
        if (type.equals("iwlan")) return 2;
        if (type.equals("cdma") || type.equals("edge") || type.equals("iden") || type.equals("gprs") || type.equals("1xrtt") || type.equals("gsm")) return 3;
        if (type.equals("hspa") || type.equals("hspap") || type.equals("ehrpd") || type.equals("evdo_a") || type.equals("evdo_b") || type.equals("evdo_o") || type.equals("hsupa") || type.equals("hsdpa") || type.equals("umts") || type.equals("td_scdma")) return 4;
        if (type.equals("lte")) return is5GConnected != null && is5GConnected ? 6 : 5;
        if (type.equals("nr")) return 6;
        return 1;
    }

    public int getNetworkType() {
        return classifyNetworkType(networkTypeString, is5GConnected);
    }

    /**
     * A sample is one measurement of its own type.
     */
    @Override
    public int getCount(int... types) {
        for (int type : types) {
            if (type == getNetworkType()) return 1;
        }
        return 0;
    }

    public float getAverage(int type) {
        return type == getNetworkType() ? dbm : 0;
    }
}
