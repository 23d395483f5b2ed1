package signal;

/**
 * Base of the signal-history samples and aggregates: an id, a position, and the number of
 * measurements per network type. Stored signal lists hold one slot per entry of SIGNAL_TYPES,
 * indexed by the type codes of SignalSample.classifyNetworkType.
 */
public abstract class SignalRecord {
    public static final String[] SIGNAL_TYPES = {"no_signal", "unknown", "iwlan", "2G", "3G", "4G", "5G"};

    public int id;
    public double latitude;
    public double longitude;

    public int getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Number of measurements of the given network types that this record holds.
     */
    public abstract int getCount(int... types);
}
