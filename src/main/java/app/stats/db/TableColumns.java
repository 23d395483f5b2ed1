package app.stats.db;

import java.util.ArrayList;
import java.util.List;

public class TableColumns {

    /**
     * Compared case-insensitively against deviceinfo_tbl; any name absent from the table is
     * returned by getMissingDeviceInfoColumns.
     */
    public static final String[] DEVICE_INFO_COLUMNS = {
            "id",
            "monthly_allowance",
            "estimated_data_usage",
            "billing_start_date",
            "pay_period_duration",
            "max_memory",
            "num_cores",
            "collect_data",
            "notification_bar",
            "device_type",
            "m2_uuid"
    };

    /**
     * Expected columns of devicestats_tbl; battery_drained is also the column its trial insert
     * writes.
     */
    public static final String[] DEVICE_STATS_COLUMNS = {
            "id",
            "battery_drained",
            "battery_collect_duration",
            "avg_cpu",
            "cpu_counter",
            "avg_memory",
            "memory_counter",
            "data_total",
            "data_wifi",
            "data_mobile",
            "duration"
    };

    /**
     * Expected columns of battery_tbl; the trial insert writes drain_reading, so a missing
     * drain_reading shows up both here and as a failed insert.
     */
    public static final String[] BATTERY_COLUMNS = {
            "id",
            "charge_reading",
            "drain_reading",
            "time_in_seconds",
            "charging_or_draining",
            "battery_percentage",
            "date_time",
            "transmitted",
            "temperature",
            "voltage"
    };

    /**
     * Expected columns of mobile_signal_info_tbl; adding a name here makes every database without
     * that column report it as missing.
     */
    public static final String[] MOBILE_SIGNAL_COLUMNS = {
        "id",
        "transmitted",
        "timeStamp",
        "timeZone",
        "phoneType",
        "networkTypeString",
        "baseStationId",
        "baseStationLatitude",
        "baseStationLongitude",
        "networkId",
        "systemId",
        "cid",
        "lac",
        "cellTowerInfoTimeStamp",
        "dbm",
        "asu",
        "ecio",
        "rsrp",
        "rsrq",
        "bitErrorRate",
        "wcdmaBitErrorRate",
        "locationTimeStamp",
        "locationProvider",
        "latitude",
        "longitude",
        "accuracy",
        "networkOperatorName",
        "networkCountryIso",
        "networkMnc",
        "networkMcc",
        "simOperatorName",
        "simCountryIso",
        "simMnc",
        "simMcc",
        "resourcesMnc",
        "resourcesMcc",
        "registered",
        "lteSignalStrength",
        "lteRsrp",
        "lteRsrq",
        "lteRssnr",
        "lteCqi",
        "lteDbm",
        "lteAsu",
        "cdmaDbm",
        "cdmaAsu",
        "cdmaEcio",
        "evdoDbm",
        "evdoAsu",
        "evdoEcio",
        "evdoSnr",
        "gsmDbm",
        "gsmAsu",
        "gsmBitError",
        "tdscdmaDbm",
        "tdscdmaAsu",
        "gpsAvailable",
        "lteCi",
        "ltePci",
        "lteTac",
        "wcdmaDbm",
        "wcdmaAsu",
        "wcdmaCid",
        "wcdmaLac",
        "wcdmaPsc",
        "roaming",
        "networkType",
        "dataNetworkType",
        "voiceNetworkType",
        "gsmArfcn",
        "gsmBsic",
        "lteEarfcn",
        "lteTimingAdvance",
        "wcdmaUarfcn",
        "dataRX",
        "dataTX",
        "indoorOutdoorWeight",
        "nrNci",
        "nrArfcn",
        "nrPci",
        "nrTac",
        "nrAsuLevel",
        "nrCsiRsrp",
        "nrCsiRsrq",
        "nrCsiSinr",
        "nrDbm",
        "nrLevel",
        "nrSsRsrp",
        "nrSsRsrq",
        "nrSsSinr",
        "isUsingCarrierAggregation",
        "secondaryCellNrNci",
        "is5gConnected",
        "overrideNetworkType",
        "simslot",
        "isPrimaryConnection"
    };

    /**
     * Each constant pairs a SQLite table name with a short label, and lookup goes from label to
     * table name.
     */
    public enum TableName{
        TABLE_MOBILE_SIGNAL_INFO("mobile_signal_info_tbl", "MNSI"),
        TABLE_WIFI_INFO("wifi_info_tbl", "Wifi"),
        TABLE_NO_SIGNAL("no_signal_tbl", "No Signal"),
        TABLE_LOCATION("location_tbl", "Location"),

        TABLE_NETWORK_DIAGNOSTICS("network_diagnostics_tbl", "NDT");

        private String tableName;
        private String label;

        TableName(String tableName, String label){
            this.tableName = tableName;
            this.label = label;
        }

        /**
         * Linear scan with case-sensitive equals, so Wifi gives wifi_info_tbl while wifi or an
         * unknown label gives null; a null label also yields null because equals(null) is false.
         */
        public static String getTableNameForLabel(String label){
            for(TableName e : values()){
                if(e.label.equals(label)) return e.tableName;
            }
            return null;
        }

        /**
         * Builds a new list on each call in declaration order, so the result is MNSI, Wifi, No
         * Signal, Location, NDT and the caller may change it freely.
         */
        public static List<String> getLabels(){
            List<String> labels = new ArrayList<>();
            for(TableName e : values()){
                labels.add(e.label);
            }
            return labels;
        }
    }

    /**
     * Ordinal positions of mobile_signal_info_tbl columns for index-based cursor reads; inserting
     * a constant in the middle shifts every later ordinal and so every later column read.
     */
    enum MobileSignalColumn {
        COL_ID,
        COL_TRANSMITTED,
        COL_TIMESTAMP,
        COL_TIMEZONE,
        COL_PHONETYPE,
        COL_NETWORKTYPESTRING,

        // Current Cell info:
        COL_BASESTATIONID,
        COL_BASESTATIONLATITUDE,
        COL_BASESTATIONLONGITUDE,
        COL_NETWORKID,
        COL_SYSTEMID,
        COL_CID,
        COL_LAC,
        COL_CELLTOWERINFOTIMESTAMP,

        // Signal strength:
        COL_DBM,
        COL_ASU,
        COL_ECIO,
        COL_RSRP,
        COL_RSRQ,
        COL_BITERRORRATE,
        COL_WCDMABITERRORRATE,

        // Location
        COL_LOCATIONTIMESTAMP,
        COL_LOCATIONPROVIDER,
        COL_LATITUDE,
        COL_LONGITUDE,
        COL_ACCURACY,

        COL_NETWORKOPERATORNAME,
        COL_NETWORKCOUNTRYISO,
        COL_NETWORKMNC,
        COL_NETWORKMCC,
        COL_SIMOPERATORNAME,
        COL_SIMCOUNTRYISO,
        COL_SIMMNC,
        COL_SIMMCC,

        // Resources:
        COL_RESOURCESMNC,
        COL_RESOURCESMCC,

        COL_REGISTERED,

        // 4G signal information
        COL_LTESIGNALSTRENGTH,
        COL_LTERSRP,
        COL_LTERSRQ,
        COL_LTERSSNR,
        COL_LTECQI,
        COL_LTEDBM,
        COL_LTEASU,

        // CDMA signal information
        COL_CDMADBM,
        COL_CDMAASU,
        COL_CDMAECIO,

        // EVDO signal information
        COL_EVDODBM,
        COL_EVDOASU,
        COL_EVDOECIO,
        COL_EVDOSNR,

        // 2G signal strength information
        COL_GSMDBM,
        COL_GSMASU,
        COL_GSMBITERROR,

        COL_TDSCDMADBM,
        COL_TDSCDMAASU,
        COL_GPSAVAILABLE,

        // Information for 4G cell identity
        COL_LTECI,
        COL_LTEPCI,
        COL_LTETAC,

        // 3G signal strength information
        COL_WCDMADBM,
        COL_WCDMAASU,

        // 3G cell information
        COL_WCDMACID,
        COL_WCDMALAC,
        COL_WCDMAPSC,

        COL_ROAMING,
        COL_NETWORK_TYPE,
        COL_DATA_NETWORK_TYPE,
        COL_VOICE_NETWORK_TYPE,

        COL_GSM_ARFCN,
        COL_GSM_BSIC,
        COL_LTE_EARFCN,
        COL_LTE_TIMING_ADVANCE,
        COL_WCDMA_UARFCN,
        COL_DATARX,
        COL_DATATX,
        COL_INDOOR_OUTDOOR_WEIGHT,

        COL_NR_NCI,
        COL_NR_ARFCN,
        COL_NR_PCI,
        COL_NR_TAC,
        COL_NR_ASU_LEVEL,
        COL_NR_CSI_RSRP,
        COL_NR_CSI_RSRQ,
        COL_NR_CSI_SINR,
        COL_NR_DBM,
        COL_NR_LEVEL,
        COL_NR_SS_RSRP,
        COL_NR_SS_RSRQ,
        COL_NR_SS_SINR,
        COL_IS_USING_CARRIER_AGGREGATION,
        COL_SECONDARY_CELL_NR_NCI,
        COL_IS_5G_CONNECTED,
        COL_OVERRIDE_NETWORK_TYPE,

        COL_SIMSLOT,
        COL_IS_PRIMARY_CONNECTION
    }

    /**
     * Same ordinal-as-index role for network_diagnostics_tbl, which has no name array in this
     * class and is not among the tables StatsDatabase checks.
     */
    enum NetworkDiagnosticsColumn{
        COL_ID,

        // Testing information
        COL_STARTTEST,
        COL_ENDTEST,
        COL_SERVERIP,
        COL_LATENCYMIN,
        COL_LATENCYMAX,
        COL_LATENCYAVG,
        COL_LATENCYMDEV,
        COL_JITTER,
        COL_TIMEOFFSET,
        COL_CONNECTIONTYPE,

        // Upload information
        COL_UPLOADMIN,
        COL_UPLOADMAX,
        COL_UPLOADAVG,
        COL_UPLOADDATAUSED,

        // Download information
        COL_DOWNLOADMIN,
        COL_DOWNLOADMAX,
        COL_DOWNLOADAVG,
        COL_DOWNLOADDATAUSED,

        COL_TRANSMITTED,

        COL_CELLID,
        COL_CELLIDCHANGED,
        COL_LOCATIONDIFF,

        COL_MNSIID,

        // Test header information
        COL_TESTTRIGGER,
        COL_TESTTYPE,

        COL_WIFINETWORKINFO_ID,

        COL_UPLOADALGORITHM,
        COL_DOWNLOADALGORITHM,
        COL_LATENCYALGORITHM
    }


    /**
     * Expected columns of wifi_info_tbl, in snake_case such as time_stamp, the column
     * addWifiPlaceholder writes; the trailing comma after dataTx is allowed in a Java array
     * initializer.
     */
    public static final String[] WIFI_COLUMNS = {
            "id",
            "time_stamp",
            "ssid",
            "ip_address",
            "connection_speed",
            "connected_wifi_band_frequency",
            "signal_strength_dbm",
            "locationTimeStamp",
            "locationProvider",
            "latitude",
            "longitude",
            "accuracy",
            "dataRx",
            "dataTx",
    };

    /**
     * Kept separate from WIFI_COLUMNS: this enum gives read positions by ordinal, while the array
     * gives names for the missing-column check.
     */
    enum WifiColumn {
        COL_ID,
        COL_TIME_STAMP,
        COL_SSID,
        COL_IP_ADDRESS,
        COL_CONNECTION_SPEED,
        COL_CONNECTED_WIFI_BAND_FREQUENCY,
        COL_SIGNAL_STRENGTH_DBM,
        COL_LOCATION_TIME_STAMP,
        COL_LOCATION_PROVIDER,
        COL_LATITUDE,
        COL_LONGITUDE,
        COL_ACCURACY,
        COL_DATA_RX,
        COL_DATA_TX,
        COL_TRANSMITTED
    }

    /**
     * Expected columns of no_signal_tbl; timeStamp is also the column the no-signal trial insert
     * writes.
     */
    public static final String[] NO_SIGNAL_COLUMNS = {
            "id",
            "transmitted",
            "timeStamp",
            "timeZone",
            "timeZoneOffset",
            "phoneType",

            // Location
            "locationTimeStamp",
            "locationProvider",
            "latitude",
            "longitude",
            "accuracy",

            // Simcard information
            "simOperatorName",
            "simMcc",
            "simMnc",
            "simslot"
    };

    /**
     * Read positions for location_tbl used by LocationStore; the constants follow
     * LocationColumns.COLUMNS name for name, so ordinal i corresponds to COLUMNS[i], from COL_ID
     * at 0 to COL_INDOOR_OUTDOOR_WEIGHT at 12.
     */
    enum LocationColumn {
        COL_ID,
        COL_TRANSMITTED,
        COL_TIMESTAMP,
        COL_TIMEZONEID,
        COL_TIMEZONEOFFSET,

        COL_PROVIDER,
        COL_LATITUDE,
        COL_LONGITUDE,
        COL_ACCURACY,
        COL_ALTITUDE,
        COL_BEARING,
        COL_SPEED,
        COL_INDOOR_OUTDOOR_WEIGHT
    }

    /**
     * Read positions for no_signal_tbl rows, by ordinal like the other column enums.
     */
    enum NoSignalColumn {
        COL_ID,
        COL_TRANSMITTED,
        COL_TIMESTAMP,
        COL_TIMEZONE,
        COL_TIMEZONEOFFSET,
        COL_PHONETYPE,

        COL_LOCATIONTIMESTAMP,
        COL_LOCATIONPROVIDER,
        COL_LATITUDE,
        COL_LONGITUDE,
        COL_ACCURACY,

        COL_SIMOPERATORNAME,
        COL_SIMMNC,
        COL_SIMMCC,
        COL_SIMSLOT
    }
}
