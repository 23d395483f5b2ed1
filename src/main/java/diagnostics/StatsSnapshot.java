package diagnostics;

import java.util.ArrayList;

/**
 * What StatsDatabase.collectSnapshot found in the SDK database: the integrity check, the tables
 * and columns that are missing, and which test inserts worked.
 */
public class StatsSnapshot {
    public boolean integrityOk;

    public ArrayList<String> missingTables;
    public ArrayList<String> missingBatteryColumns;
    public ArrayList<String> missingDeviceInfoColumns;
    public ArrayList<String> missingDeviceStatsColumns;
    public ArrayList<String> missingLocationColumns;
    public ArrayList<String> missingMobileSignalColumns;
    public ArrayList<String> missingWifiColumns;
    public ArrayList<String> missingNoSignalColumns;

    public boolean batteryInsertOk;
    public boolean deviceInfoInsertOk;
    public boolean deviceStatsInsertOk;
    public boolean locationInsertOk;
    public boolean mobileSignalInsertOk;
    public boolean wifiInsertOk;
    public boolean noSignalInsertOk;
}
