package app.stats.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.signal2.SdkController;
import app.stats.db.TableColumns.MobileSignalColumn;
import app.stats.db.TableColumns.NetworkDiagnosticsColumn;
import app.stats.db.TableColumns.NoSignalColumn;
import app.stats.db.TableColumns.WifiColumn;
import com.pelmelix.sdk.utility.AnalyticsCrashReporter;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.vo.BandwidthTestResults;
import com.pelmelix.sdk.vo.CellTowerInfo;
import com.pelmelix.sdk.vo.DeviceInfo;
import com.pelmelix.sdk.vo.LatencyTestResults;
import com.pelmelix.sdk.vo.MetricsSnapshot;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;
import com.pelmelix.sdk.vo.NetworkDiagnosticTestResults;
import com.pelmelix.sdk.vo.NoNetworkSignalInfo;
import com.pelmelix.sdk.vo.WifiScanRecord;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The SDK's database "appMonitor": signal, no-signal, location, Wi-Fi, speed-test, battery and
 * device rows. Each table's columns are in the order of TableColumns and LocationColumns; where a
 * table has an enum there, rows are read from SELECT * by its ordinals, so the enum's order wins.
 */
public class AppSession extends SQLiteOpenHelper {

    private static final String LOG_TAG = "AppSession";
    static final String DATABASE_NAME = "appMonitor";
    private static final int DATABASE_VERSION = 1;

    private static AppSession instance;

    private M2SdkLogger logger = M2SdkLogger.getLogger();
    private Context context;

    private AppSession(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Both forms give the same instance; the one without a context uses the controller's app
     * context, so it needs SdkController.setAppContext to have run.
     */
    public static synchronized AppSession getInstance(Context context) {
        if (instance == null) {
            instance = new AppSession(context.getApplicationContext());
        }
        return instance;
    }

    public static AppSession getInstance() {
        return getInstance(SdkController.getAppContext());
    }

    /**
     * Drops the shared instance, so the next getInstance opens a new one. It is not closed here.
     */
    public static synchronized void releaseInstance() {
        instance = null;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE deviceinfo_tbl (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "monthly_allowance INTEGER, estimated_data_usage INTEGER, billing_start_date INTEGER, "
                + "pay_period_duration INTEGER, max_memory INTEGER, num_cores INTEGER, collect_data INTEGER, "
                + "notification_bar INTEGER, device_type TEXT, m2_uuid TEXT)");
        db.execSQL("CREATE TABLE devicestats_tbl (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "battery_drained REAL, battery_collect_duration INTEGER, avg_cpu REAL, cpu_counter INTEGER, "
                + "avg_memory REAL, memory_counter INTEGER, data_total INTEGER, data_wifi INTEGER, "
                + "data_mobile INTEGER, duration INTEGER)");
        db.execSQL("CREATE TABLE battery_tbl (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "charge_reading REAL, drain_reading REAL, time_in_seconds REAL, charging_or_draining TEXT, "
                + "battery_percentage REAL, date_time INTEGER, transmitted INTEGER DEFAULT 0, "
                + "temperature INTEGER, voltage INTEGER)");
        db.execSQL("CREATE TABLE mobile_signal_info_tbl ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, transmitted INTEGER DEFAULT 0, "
                + "timeStamp INTEGER, timeZone TEXT, phoneType TEXT, networkTypeString TEXT, "
                + "baseStationId INTEGER, baseStationLatitude REAL, baseStationLongitude REAL, "
                + "networkId INTEGER, systemId INTEGER, cid INTEGER, lac INTEGER, "
                + "cellTowerInfoTimeStamp INTEGER, dbm INTEGER, asu INTEGER, ecio INTEGER, "
                + "rsrp INTEGER, rsrq INTEGER, bitErrorRate INTEGER, wcdmaBitErrorRate INTEGER, "
                + "locationTimeStamp INTEGER, locationProvider TEXT, latitude REAL, "
                + "longitude REAL, accuracy REAL, networkOperatorName TEXT, "
                + "networkCountryIso TEXT, networkMnc INTEGER, networkMcc INTEGER, "
                + "simOperatorName TEXT, simCountryIso TEXT, simMnc INTEGER, simMcc INTEGER, "
                + "resourcesMnc INTEGER, resourcesMcc INTEGER, registered INTEGER, "
                + "lteSignalStrength INTEGER, lteRsrp INTEGER, lteRsrq INTEGER, lteRssnr INTEGER, "
                + "lteCqi INTEGER, lteDbm INTEGER, lteAsu INTEGER, cdmaDbm INTEGER, "
                + "cdmaAsu INTEGER, cdmaEcio INTEGER, evdoDbm INTEGER, evdoAsu INTEGER, "
                + "evdoEcio INTEGER, evdoSnr INTEGER, gsmDbm INTEGER, gsmAsu INTEGER, "
                + "gsmBitError INTEGER, tdscdmaDbm INTEGER, tdscdmaAsu INTEGER, "
                + "gpsAvailable INTEGER, lteCi INTEGER, ltePci INTEGER, lteTac INTEGER, "
                + "wcdmaDbm INTEGER, wcdmaAsu INTEGER, wcdmaCid INTEGER, wcdmaLac INTEGER, "
                + "wcdmaPsc INTEGER, roaming INTEGER, networkType INTEGER, "
                + "dataNetworkType INTEGER, voiceNetworkType INTEGER, gsmArfcn INTEGER, "
                + "gsmBsic INTEGER, lteEarfcn INTEGER, lteTimingAdvance INTEGER, "
                + "wcdmaUarfcn INTEGER, dataRX INTEGER, dataTX INTEGER, indoorOutdoorWeight REAL, "
                + "nrNci INTEGER, nrArfcn INTEGER, nrPci INTEGER, nrTac INTEGER, "
                + "nrAsuLevel INTEGER, nrCsiRsrp INTEGER, nrCsiRsrq INTEGER, nrCsiSinr INTEGER, "
                + "nrDbm INTEGER, nrLevel INTEGER, nrSsRsrp INTEGER, nrSsRsrq INTEGER, "
                + "nrSsSinr INTEGER, isUsingCarrierAggregation INTEGER, "
                + "secondaryCellNrNci INTEGER, is5gConnected INTEGER, overrideNetworkType INTEGER, "
                + "simslot INTEGER, isPrimaryConnection INTEGER)");
        db.execSQL("CREATE TABLE wifi_info_tbl (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "time_stamp INTEGER, ssid TEXT, ip_address TEXT, connection_speed INTEGER, "
                + "connected_wifi_band_frequency INTEGER, signal_strength_dbm INTEGER, "
                + "locationTimeStamp INTEGER, locationProvider TEXT, latitude REAL, longitude REAL, "
                + "accuracy REAL, dataRx INTEGER, dataTx INTEGER, transmitted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE location_tbl (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "transmitted INTEGER DEFAULT 0, timeStamp INTEGER, timeZoneId TEXT, timeZoneOffset INTEGER, "
                + "provider TEXT, latitude REAL, longitude REAL, accuracy REAL, altitude REAL, "
                + "bearing REAL, speed REAL, indoorOutdoorWeight REAL)");
        // simMnc comes before simMcc, as in NoSignalColumn.
        db.execSQL("CREATE TABLE no_signal_tbl (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "transmitted INTEGER DEFAULT 0, timeStamp INTEGER, timeZone TEXT, timeZoneOffset INTEGER, "
                + "phoneType TEXT, locationTimeStamp INTEGER, locationProvider TEXT, latitude REAL, "
                + "longitude REAL, accuracy REAL, simOperatorName TEXT, simMnc INTEGER, simMcc INTEGER, "
                + "simslot INTEGER)");
        db.execSQL("CREATE TABLE network_diagnostics_tbl (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "startTest INTEGER, endTest INTEGER, serverIP TEXT, latencyMin REAL, latencyMax REAL, "
                + "latencyAvg REAL, latencyMDev REAL, jitter REAL, timeOffset INTEGER, connectionType INTEGER, "
                + "uploadMin REAL, uploadMax REAL, uploadAvg REAL, uploadDataUsed INTEGER, "
                + "downloadMin REAL, downloadMax REAL, downloadAvg REAL, downloadDataUsed INTEGER, "
                + "transmitted INTEGER DEFAULT 0, cellID INTEGER, cellIDChanged INTEGER, locationDiff REAL, "
                + "mnsiID INTEGER, testTrigger INTEGER, testType INTEGER, wifiNetworkInfoID INTEGER, "
                + "uploadAlgorithm INTEGER, downloadAlgorithm INTEGER, latencyAlgorithm INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }

    // region Signal rows

    /**
     * Stores the record and writes its new row id to info.id. False when the insert fails.
     */
    public boolean insertSignalInfo(MobileNetworkSignalInfo info) {
        try {
            info.id = getWritableDatabase().insertOrThrow("mobile_signal_info_tbl", null, toSignalValues(info));
            return info.id > 0;
        } catch (SQLException e) {
            logger.e(LOG_TAG, "Error inserting signal info", e);
            AnalyticsCrashReporter.getInstance().recordException(e, null);
            return false;
        }
    }

    /**
     * Rewrites the stored row with the record's id, e.g. once its traffic counters are known.
     */
    public void updateSignalInfo(MobileNetworkSignalInfo info) {
        try {
            ContentValues values = toSignalValues(info);
            values.remove("transmitted"); // the row keeps its sent mark
            getWritableDatabase().update("mobile_signal_info_tbl", values, "id = ?", new String[]{Long.toString(info.id)});
        } catch (SQLException e) {
            logger.e(LOG_TAG, "Error updating signal info", e);
            AnalyticsCrashReporter.getInstance().recordException(e, null);
        }
    }

    /**
     * Rows with timeStamp in [lowerDateTime, upperDateTime], both inclusive. The table keeps no
     * subscription id, so subscriberId, when given, is matched against the SIM slot column.
     */
    public ArrayList<MobileNetworkSignalInfo> getMobileSignalEntries(Integer subscriberId, long lowerDateTime, long upperDateTime) {
        String selection = "timeStamp >= ? AND timeStamp <= ?";
        ArrayList<String> args = new ArrayList<>(Arrays.asList(Long.toString(lowerDateTime), Long.toString(upperDateTime)));
        if (subscriberId != null) {
            selection += " AND simslot = ?";
            args.add(subscriberId.toString());
        }
        return querySignalInfos(selection, args);
    }

    /**
     * Rows inside the box top/bottom (latitude) and left/right (longitude). unit names a signal
     * column (for example "dbm") whose value must be at least rangeMin; it is applied only when both
     * are given and unit is a column of the table. The other filters apply when not null.
     */
    public ArrayList<MobileNetworkSignalInfo> getMobileSignalInfoEntries(Integer subscriberId, float top, float left, float bottom,
                                                                        float right, String unit, Integer rangeMin,
                                                                        Long lowerDateTime, Long upperDateTime) {
        String selection = "latitude >= ? AND latitude <= ? AND longitude >= ? AND longitude <= ?";
        ArrayList<String> args = new ArrayList<>(Arrays.asList(Float.toString(bottom), Float.toString(top),
                Float.toString(left), Float.toString(right)));
        if (subscriberId != null) {
            selection += " AND simslot = ?";
            args.add(subscriberId.toString());
        }
        if (unit != null && rangeMin != null && Arrays.asList(TableColumns.MOBILE_SIGNAL_COLUMNS).contains(unit)) {
            selection += " AND " + unit + " >= ?";
            args.add(rangeMin.toString());
        }
        if (lowerDateTime != null) {
            selection += " AND timeStamp >= ?";
            args.add(lowerDateTime.toString());
        }
        if (upperDateTime != null) {
            selection += " AND timeStamp <= ?";
            args.add(upperDateTime.toString());
        }
        return querySignalInfos(selection, args);
    }

    private ArrayList<MobileNetworkSignalInfo> querySignalInfos(String selection, List<String> args) {
        ArrayList<MobileNetworkSignalInfo> infos = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM mobile_signal_info_tbl WHERE " + selection,
                args.toArray(new String[0]));
        while (cursor.moveToNext()) {
            infos.add(readSignalInfo(cursor));
        }
        cursor.close();
        return infos;
    }

    private ContentValues toSignalValues(MobileNetworkSignalInfo info) {
        ContentValues values = new ContentValues();
        values.put("transmitted", info.transmitted);
        values.put("timeStamp", info.timeStamp);
        values.put("timeZone", info.timeZone);
        values.put("phoneType", info.phoneType);
        values.put("networkTypeString", info.getNetworkTypeString());
        CellTowerInfo tower = info.cellTowerInfo;
        if (tower != null) {
            values.put("baseStationId", tower.baseStationId);
            values.put("baseStationLatitude", tower.baseStationLatitude);
            values.put("baseStationLongitude", tower.baseStationLongitude);
            values.put("networkId", tower.networkId);
            values.put("systemId", tower.systemId);
            values.put("cid", tower.cid);
            values.put("lac", tower.lac);
            values.put("cellTowerInfoTimeStamp", tower.timeStamp);
            values.put("lteCi", tower.lteCi);
            values.put("gsmArfcn", tower.gsmArfcn);
            values.put("gsmBsic", tower.gsmBsic);
            values.put("lteEarfcn", tower.lteEarfcn);
            values.put("wcdmaUarfcn", tower.wcdmaUarfcn);
            values.put("nrNci", tower.nrNci);
            values.put("nrArfcn", tower.nrArfcn);
            values.put("nrPci", tower.nrPci);
            values.put("nrTac", tower.nrTac);
        }
        values.put("dbm", info.dbm);
        values.put("asu", info.asu);
        values.put("ecio", info.ecio);
        values.put("rsrp", info.rsrp);
        values.put("rsrq", info.rsrq);
        values.put("bitErrorRate", info.bitErrorRate);
        values.put("wcdmaBitErrorRate", info.wcdmaBitErrorRate);
        values.put("locationTimeStamp", info.locationTimeStamp);
        values.put("locationProvider", info.locationProvider);
        values.put("latitude", info.latitude);
        values.put("longitude", info.longitude);
        values.put("accuracy", info.accuracy);
        values.put("networkOperatorName", info.networkOperatorName);
        values.put("networkCountryIso", info.networkCountryIso);
        values.put("networkMnc", info.networkMnc);
        values.put("networkMcc", info.networkMcc);
        values.put("simOperatorName", info.simOperatorName);
        values.put("simCountryIso", info.simCountryIso);
        values.put("simMnc", info.simMnc);
        values.put("simMcc", info.simMcc);
        values.put("resourcesMnc", info.resourcesMnc);
        values.put("resourcesMcc", info.resourcesMcc);
        values.put("registered", info.registered);
        values.put("lteSignalStrength", info.lteSignalStrength);
        values.put("lteRsrp", info.lteRsrp);
        values.put("lteRsrq", info.lteRsrq);
        values.put("lteRssnr", info.lteRssnr);
        values.put("lteCqi", info.lteCqi);
        values.put("lteDbm", info.lteDbm);
        values.put("lteAsu", info.lteAsu);
        values.put("cdmaDbm", info.cdmaDbm);
        values.put("cdmaAsu", info.cdmaAsu);
        values.put("cdmaEcio", info.cdmaEcio);
        values.put("evdoDbm", info.evdoDbm);
        values.put("evdoAsu", info.evdoAsu);
        values.put("evdoEcio", info.evdoEcio);
        values.put("evdoSnr", info.evdoSnr);
        values.put("gsmDbm", info.gsmDbm);
        values.put("gsmAsu", info.gsmAsu);
        values.put("gsmBitError", info.gsmBitError);
        values.put("tdscdmaDbm", info.tdscdmaDbm);
        values.put("tdscdmaAsu", info.tdscdmaAsu);
        values.put("gpsAvailable", info.gpsAvailable);
        values.put("ltePci", info.ltePci);
        values.put("lteTac", info.lteTac);
        values.put("wcdmaDbm", info.wcdmaDbm);
        values.put("wcdmaAsu", info.wcdmaAsu);
        values.put("wcdmaCid", info.wcdmaCid);
        values.put("wcdmaLac", info.wcdmaLac);
        values.put("wcdmaPsc", info.wcdmaPsc);
        values.put("roaming", info.roaming);
        values.put("networkType", info.getNetworkType());
        values.put("dataNetworkType", info.getDataNetworkType());
        values.put("voiceNetworkType", info.getVoiceNetworkType());
        values.put("lteTimingAdvance", info.getLteTimingAdvance());
        values.put("dataRX", info.dataRx);
        values.put("dataTX", info.dataTx);
        values.put("indoorOutdoorWeight", info.indoorOutdoorWeight);
        values.put("nrAsuLevel", info.nrAsuLevel);
        values.put("nrCsiRsrp", info.nrCsiRsrp);
        values.put("nrCsiRsrq", info.nrCsiRsrq);
        values.put("nrCsiSinr", info.nrCsiSinr);
        values.put("nrDbm", info.nrDbm);
        values.put("nrLevel", info.nrLevel);
        values.put("nrSsRsrp", info.nrSsRsrp);
        values.put("nrSsRsrq", info.nrSsRsrq);
        values.put("nrSsSinr", info.nrSsSinr);
        values.put("isUsingCarrierAggregation", info.isUsingCarrierAggregation);
        values.put("secondaryCellNrNci", info.secondaryCellTowerInfo != null ? info.secondaryCellTowerInfo.nrNci : null);
        values.put("is5gConnected", info.is5GConnected);
        values.put("overrideNetworkType", info.overrideNetworkType);
        values.put("simslot", info.simSlot);
        values.put("isPrimaryConnection", info.isPrimaryConnection);
        return values;
    }

    private MobileNetworkSignalInfo readSignalInfo(Cursor c) {
        MobileNetworkSignalInfo info = new MobileNetworkSignalInfo();
        info.id = c.getLong(MobileSignalColumn.COL_ID.ordinal());
        info.transmitted = c.getInt(MobileSignalColumn.COL_TRANSMITTED.ordinal());
        info.timeStamp = c.getLong(MobileSignalColumn.COL_TIMESTAMP.ordinal());
        info.timeZone = c.getString(MobileSignalColumn.COL_TIMEZONE.ordinal());
        info.phoneType = c.getString(MobileSignalColumn.COL_PHONETYPE.ordinal());

        CellTowerInfo tower = new CellTowerInfo();
        tower.baseStationId = intOrNull(c, MobileSignalColumn.COL_BASESTATIONID);
        tower.baseStationLatitude = CursorValues.getDoubleOrNull(c, MobileSignalColumn.COL_BASESTATIONLATITUDE);
        tower.baseStationLongitude = CursorValues.getDoubleOrNull(c, MobileSignalColumn.COL_BASESTATIONLONGITUDE);
        tower.networkId = intOrNull(c, MobileSignalColumn.COL_NETWORKID);
        tower.systemId = intOrNull(c, MobileSignalColumn.COL_SYSTEMID);
        tower.cid = intOrNull(c, MobileSignalColumn.COL_CID);
        tower.lac = intOrNull(c, MobileSignalColumn.COL_LAC);
        tower.timeStamp = longOrNull(c, MobileSignalColumn.COL_CELLTOWERINFOTIMESTAMP);
        tower.lteCi = intOrNull(c, MobileSignalColumn.COL_LTECI);
        tower.gsmArfcn = intOrNull(c, MobileSignalColumn.COL_GSM_ARFCN);
        tower.gsmBsic = intOrNull(c, MobileSignalColumn.COL_GSM_BSIC);
        tower.lteEarfcn = intOrNull(c, MobileSignalColumn.COL_LTE_EARFCN);
        tower.wcdmaUarfcn = intOrNull(c, MobileSignalColumn.COL_WCDMA_UARFCN);
        tower.nrNci = longOrNull(c, MobileSignalColumn.COL_NR_NCI);
        tower.nrArfcn = intOrNull(c, MobileSignalColumn.COL_NR_ARFCN);
        tower.nrPci = intOrNull(c, MobileSignalColumn.COL_NR_PCI);
        tower.nrTac = intOrNull(c, MobileSignalColumn.COL_NR_TAC);
        info.cellTowerInfo = tower;

        info.dbm = intOrNull(c, MobileSignalColumn.COL_DBM);
        info.asu = intOrNull(c, MobileSignalColumn.COL_ASU);
        info.ecio = intOrNull(c, MobileSignalColumn.COL_ECIO);
        info.rsrp = intOrNull(c, MobileSignalColumn.COL_RSRP);
        info.rsrq = intOrNull(c, MobileSignalColumn.COL_RSRQ);
        info.bitErrorRate = intOrNull(c, MobileSignalColumn.COL_BITERRORRATE);
        info.wcdmaBitErrorRate = intOrNull(c, MobileSignalColumn.COL_WCDMABITERRORRATE);
        info.locationTimeStamp = longOrNull(c, MobileSignalColumn.COL_LOCATIONTIMESTAMP);
        info.locationProvider = c.getString(MobileSignalColumn.COL_LOCATIONPROVIDER.ordinal());
        info.latitude = CursorValues.getDoubleOrNull(c, MobileSignalColumn.COL_LATITUDE);
        info.longitude = CursorValues.getDoubleOrNull(c, MobileSignalColumn.COL_LONGITUDE);
        info.accuracy = CursorValues.getFloatOrNull(c, MobileSignalColumn.COL_ACCURACY);
        info.networkOperatorName = c.getString(MobileSignalColumn.COL_NETWORKOPERATORNAME.ordinal());
        info.networkCountryIso = c.getString(MobileSignalColumn.COL_NETWORKCOUNTRYISO.ordinal());
        info.networkMnc = intOrNull(c, MobileSignalColumn.COL_NETWORKMNC);
        info.networkMcc = intOrNull(c, MobileSignalColumn.COL_NETWORKMCC);
        info.simOperatorName = c.getString(MobileSignalColumn.COL_SIMOPERATORNAME.ordinal());
        info.simCountryIso = c.getString(MobileSignalColumn.COL_SIMCOUNTRYISO.ordinal());
        info.simMnc = intOrNull(c, MobileSignalColumn.COL_SIMMNC);
        info.simMcc = intOrNull(c, MobileSignalColumn.COL_SIMMCC);
        info.resourcesMnc = intOrNull(c, MobileSignalColumn.COL_RESOURCESMNC);
        info.resourcesMcc = intOrNull(c, MobileSignalColumn.COL_RESOURCESMCC);
        info.registered = booleanOrNull(c, MobileSignalColumn.COL_REGISTERED);
        info.lteSignalStrength = intOrNull(c, MobileSignalColumn.COL_LTESIGNALSTRENGTH);
        info.lteRsrp = intOrNull(c, MobileSignalColumn.COL_LTERSRP);
        info.lteRsrq = intOrNull(c, MobileSignalColumn.COL_LTERSRQ);
        info.lteRssnr = intOrNull(c, MobileSignalColumn.COL_LTERSSNR);
        info.lteCqi = intOrNull(c, MobileSignalColumn.COL_LTECQI);
        info.lteDbm = intOrNull(c, MobileSignalColumn.COL_LTEDBM);
        info.lteAsu = intOrNull(c, MobileSignalColumn.COL_LTEASU);
        info.cdmaDbm = intOrNull(c, MobileSignalColumn.COL_CDMADBM);
        info.cdmaAsu = intOrNull(c, MobileSignalColumn.COL_CDMAASU);
        info.cdmaEcio = intOrNull(c, MobileSignalColumn.COL_CDMAECIO);
        info.evdoDbm = intOrNull(c, MobileSignalColumn.COL_EVDODBM);
        info.evdoAsu = intOrNull(c, MobileSignalColumn.COL_EVDOASU);
        info.evdoEcio = intOrNull(c, MobileSignalColumn.COL_EVDOECIO);
        info.evdoSnr = intOrNull(c, MobileSignalColumn.COL_EVDOSNR);
        info.gsmDbm = intOrNull(c, MobileSignalColumn.COL_GSMDBM);
        info.gsmAsu = intOrNull(c, MobileSignalColumn.COL_GSMASU);
        info.gsmBitError = intOrNull(c, MobileSignalColumn.COL_GSMBITERROR);
        info.tdscdmaDbm = intOrNull(c, MobileSignalColumn.COL_TDSCDMADBM);
        info.tdscdmaAsu = intOrNull(c, MobileSignalColumn.COL_TDSCDMAASU);
        info.gpsAvailable = booleanOrNull(c, MobileSignalColumn.COL_GPSAVAILABLE);
        info.ltePci = intOrNull(c, MobileSignalColumn.COL_LTEPCI);
        info.lteTac = intOrNull(c, MobileSignalColumn.COL_LTETAC);
        info.wcdmaDbm = intOrNull(c, MobileSignalColumn.COL_WCDMADBM);
        info.wcdmaAsu = intOrNull(c, MobileSignalColumn.COL_WCDMAASU);
        info.wcdmaCid = intOrNull(c, MobileSignalColumn.COL_WCDMACID);
        info.wcdmaLac = intOrNull(c, MobileSignalColumn.COL_WCDMALAC);
        info.wcdmaPsc = intOrNull(c, MobileSignalColumn.COL_WCDMAPSC);
        info.roaming = booleanOrNull(c, MobileSignalColumn.COL_ROAMING);
        info.setNetworkType(c.getInt(MobileSignalColumn.COL_NETWORK_TYPE.ordinal()));
        info.setDataNetworkType(c.getInt(MobileSignalColumn.COL_DATA_NETWORK_TYPE.ordinal()));
        info.setVoiceNetworkType(c.getInt(MobileSignalColumn.COL_VOICE_NETWORK_TYPE.ordinal()));
        info.setLteTimingAdvance(intOrNull(c, MobileSignalColumn.COL_LTE_TIMING_ADVANCE));
        info.dataRx = longOrNull(c, MobileSignalColumn.COL_DATARX);
        info.dataTx = longOrNull(c, MobileSignalColumn.COL_DATATX);
        info.indoorOutdoorWeight = CursorValues.getFloatOrNull(c, MobileSignalColumn.COL_INDOOR_OUTDOOR_WEIGHT);
        info.nrAsuLevel = intOrNull(c, MobileSignalColumn.COL_NR_ASU_LEVEL);
        info.nrCsiRsrp = intOrNull(c, MobileSignalColumn.COL_NR_CSI_RSRP);
        info.nrCsiRsrq = intOrNull(c, MobileSignalColumn.COL_NR_CSI_RSRQ);
        info.nrCsiSinr = intOrNull(c, MobileSignalColumn.COL_NR_CSI_SINR);
        info.nrDbm = intOrNull(c, MobileSignalColumn.COL_NR_DBM);
        info.nrLevel = intOrNull(c, MobileSignalColumn.COL_NR_LEVEL);
        info.nrSsRsrp = intOrNull(c, MobileSignalColumn.COL_NR_SS_RSRP);
        info.nrSsRsrq = intOrNull(c, MobileSignalColumn.COL_NR_SS_RSRQ);
        info.nrSsSinr = intOrNull(c, MobileSignalColumn.COL_NR_SS_SINR);
        info.isUsingCarrierAggregation = booleanOrNull(c, MobileSignalColumn.COL_IS_USING_CARRIER_AGGREGATION);
        Long secondaryNci = longOrNull(c, MobileSignalColumn.COL_SECONDARY_CELL_NR_NCI);
        if (secondaryNci != null) {
            info.secondaryCellTowerInfo = new CellTowerInfo();
            info.secondaryCellTowerInfo.nrNci = secondaryNci;
        }
        info.is5GConnected = booleanOrNull(c, MobileSignalColumn.COL_IS_5G_CONNECTED);
        info.overrideNetworkType = intOrNull(c, MobileSignalColumn.COL_OVERRIDE_NETWORK_TYPE);
        info.simSlot = intOrNull(c, MobileSignalColumn.COL_SIMSLOT);
        info.isPrimaryConnection = booleanOrNull(c, MobileSignalColumn.COL_IS_PRIMARY_CONNECTION);
        return info;
    }

    // endregion

    // region No-signal rows

    public boolean insertNoNetworkInfo(NoNetworkSignalInfo info) {
        ContentValues values = new ContentValues();
        values.put("transmitted", info.transmitted);
        values.put("timeStamp", info.timeStamp);
        values.put("timeZone", info.timeZone);
        values.put("timeZoneOffset", info.timeZoneOffset);
        values.put("phoneType", info.phoneType);
        values.put("locationTimeStamp", info.locationTimeStamp);
        values.put("locationProvider", info.locationProvider);
        values.put("latitude", info.latitude);
        values.put("longitude", info.longitude);
        values.put("accuracy", info.accuracy);
        values.put("simOperatorName", info.simOperatorName);
        values.put("simMnc", info.simMnc);
        values.put("simMcc", info.simMcc);
        values.put("simslot", info.simSlot);
        try {
            info.id = getWritableDatabase().insertOrThrow("no_signal_tbl", null, values);
            return info.id > 0;
        } catch (SQLException e) {
            logger.e(LOG_TAG, "Error inserting no signal info", e);
            AnalyticsCrashReporter.getInstance().recordException(e, null);
            return false;
        }
    }

    /**
     * Rows with timeStamp in [lowerDateTime, upperDateTime], both inclusive; subscriberId, when
     * given, is matched against the SIM slot column.
     */
    public ArrayList<NoNetworkSignalInfo> getNoSignalEntries(Integer subscriberId, long lowerDateTime, long upperDateTime) {
        String query = "SELECT * FROM no_signal_tbl WHERE timeStamp >= ? AND timeStamp <= ?";
        ArrayList<String> args = new ArrayList<>(Arrays.asList(Long.toString(lowerDateTime), Long.toString(upperDateTime)));
        if (subscriberId != null) {
            query += " AND simslot = ?";
            args.add(subscriberId.toString());
        }
        ArrayList<NoNetworkSignalInfo> infos = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(query, args.toArray(new String[0]));
        while (c.moveToNext()) {
            NoNetworkSignalInfo info = new NoNetworkSignalInfo();
            info.id = c.getLong(NoSignalColumn.COL_ID.ordinal());
            info.transmitted = c.getInt(NoSignalColumn.COL_TRANSMITTED.ordinal());
            info.timeStamp = c.getLong(NoSignalColumn.COL_TIMESTAMP.ordinal());
            info.timeZone = c.getString(NoSignalColumn.COL_TIMEZONE.ordinal());
            info.timeZoneOffset = c.getLong(NoSignalColumn.COL_TIMEZONEOFFSET.ordinal());
            info.phoneType = c.getString(NoSignalColumn.COL_PHONETYPE.ordinal());
            info.locationTimeStamp = longOrNull(c, NoSignalColumn.COL_LOCATIONTIMESTAMP);
            info.locationProvider = c.getString(NoSignalColumn.COL_LOCATIONPROVIDER.ordinal());
            info.latitude = CursorValues.getDoubleOrNull(c, NoSignalColumn.COL_LATITUDE);
            info.longitude = CursorValues.getDoubleOrNull(c, NoSignalColumn.COL_LONGITUDE);
            info.accuracy = CursorValues.getFloatOrNull(c, NoSignalColumn.COL_ACCURACY);
            info.simOperatorName = c.getString(NoSignalColumn.COL_SIMOPERATORNAME.ordinal());
            info.simMnc = intOrNull(c, NoSignalColumn.COL_SIMMNC);
            info.simMcc = intOrNull(c, NoSignalColumn.COL_SIMMCC);
            info.simSlot = intOrNull(c, NoSignalColumn.COL_SIMSLOT);
            infos.add(info);
        }
        c.close();
        return infos;
    }

    // endregion

    // region Wi-Fi rows

    /**
     * Stores the record and writes its new row id to record.networkId. connectedFlag has no
     * column and is not stored.
     */
    public void addWifiScanRecord(WifiScanRecord record) {
        ContentValues values = new ContentValues();
        values.put("time_stamp", record.timeStamp);
        values.put("ssid", record.ssid);
        values.put("ip_address", record.ipAddress);
        values.put("connection_speed", record.connectionSpeed);
        values.put("connected_wifi_band_frequency", record.connectedWifiBandFrequency);
        values.put("signal_strength_dbm", record.wifiSignalStrength);
        values.put("locationTimeStamp", record.locationTimeStamp);
        values.put("locationProvider", record.locationProvider);
        values.put("latitude", record.latitude);
        values.put("longitude", record.longitude);
        values.put("accuracy", record.accuracy);
        values.put("dataRx", record.dataRx);
        values.put("dataTx", record.dataTx);
        try {
            record.networkId = getWritableDatabase().insertOrThrow("wifi_info_tbl", null, values);
        } catch (SQLException e) {
            logger.e(LOG_TAG, "Error inserting wifi record", e);
            AnalyticsCrashReporter.getInstance().recordException(e, null);
        }
    }

    /**
     * Rows with time_stamp in [from, to], both inclusive.
     */
    public ArrayList<WifiScanRecord> getWifiRecords(long from, long to) {
        return queryWifiRecords("SELECT * FROM wifi_info_tbl WHERE time_stamp >= ? AND time_stamp <= ?",
                new String[]{Long.toString(from), Long.toString(to)});
    }

    /**
     * Rows in ascending id order; only those with this transmitted value when transmitted is given,
     * and no more than max when max is given.
     */
    public ArrayList<WifiScanRecord> getWifiNetworkInfo(Integer max, Boolean transmitted) {
        String query = "SELECT * FROM wifi_info_tbl";
        ArrayList<String> args = new ArrayList<>();
        if (transmitted != null) {
            query += " WHERE transmitted = ?";
            args.add(transmitted ? "1" : "0");
        }
        query += " ORDER BY id ASC";
        if (max != null) {
            query += " LIMIT ?";
            args.add(max.toString());
        }
        return queryWifiRecords(query, args.toArray(new String[0]));
    }

    private ArrayList<WifiScanRecord> queryWifiRecords(String query, String[] args) {
        ArrayList<WifiScanRecord> records = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(query, args);
        while (c.moveToNext()) {
            records.add(readWifiRecord(c));
        }
        c.close();
        return records;
    }

    private WifiScanRecord readWifiRecord(Cursor c) {
        WifiScanRecord record = new WifiScanRecord();
        record.networkId = c.getLong(WifiColumn.COL_ID.ordinal());
        record.timeStamp = longOrNull(c, WifiColumn.COL_TIME_STAMP);
        record.ssid = c.getString(WifiColumn.COL_SSID.ordinal());
        record.ipAddress = c.getString(WifiColumn.COL_IP_ADDRESS.ordinal());
        record.connectionSpeed = intOrNull(c, WifiColumn.COL_CONNECTION_SPEED);
        record.connectedWifiBandFrequency = intOrNull(c, WifiColumn.COL_CONNECTED_WIFI_BAND_FREQUENCY);
        record.wifiSignalStrength = intOrNull(c, WifiColumn.COL_SIGNAL_STRENGTH_DBM);
        record.locationTimeStamp = longOrNull(c, WifiColumn.COL_LOCATION_TIME_STAMP);
        record.locationProvider = c.getString(WifiColumn.COL_LOCATION_PROVIDER.ordinal());
        record.latitude = CursorValues.getDoubleOrNull(c, WifiColumn.COL_LATITUDE);
        record.longitude = CursorValues.getDoubleOrNull(c, WifiColumn.COL_LONGITUDE);
        record.accuracy = CursorValues.getFloatOrNull(c, WifiColumn.COL_ACCURACY);
        record.dataRx = longOrNull(c, WifiColumn.COL_DATA_RX);
        record.dataTx = longOrNull(c, WifiColumn.COL_DATA_TX);
        return record;
    }

    // endregion

    // region Speed-test rows

    /**
     * Stores a finished test and writes its new row id to results.id. Its signal and Wi-Fi records
     * are referenced by their row ids when they have been stored. False when the insert fails.
     */
    public boolean insertNetworkDiagnosticTestResults(NetworkDiagnosticTestResults results) {
        ContentValues values = new ContentValues();
        values.put("startTest", results.startTest);
        values.put("endTest", results.endTest);
        values.put("serverIP", results.serverIp);
        if (results.latencyResults != null) {
            values.put("latencyMin", results.latencyResults.min);
            values.put("latencyMax", results.latencyResults.max);
            values.put("latencyAvg", results.latencyResults.average);
            values.put("latencyMDev", results.latencyResults.mdev);
            values.put("jitter", results.latencyResults.jitter);
        }
        values.put("timeOffset", results.timeOffset);
        values.put("connectionType", results.connectionType);
        if (results.uploadTestResults != null) {
            values.put("uploadMin", results.uploadTestResults.min);
            values.put("uploadMax", results.uploadTestResults.max);
            values.put("uploadAvg", results.uploadTestResults.avg);
            values.put("uploadDataUsed", results.uploadTestResults.dataUsed);
        }
        if (results.downloadTestResults != null) {
            values.put("downloadMin", results.downloadTestResults.min);
            values.put("downloadMax", results.downloadTestResults.max);
            values.put("downloadAvg", results.downloadTestResults.avg);
            values.put("downloadDataUsed", results.downloadTestResults.dataUsed);
        }
        values.put("transmitted", results.transmitted);
        values.put("cellIDChanged", results.cellIdChanged);
        values.put("locationDiff", results.locationDiff);
        if (results.mobileNetworkSignalInfo != null && results.mobileNetworkSignalInfo.id > 0) {
            values.put("mnsiID", results.mobileNetworkSignalInfo.id);
        }
        values.put("testTrigger", results.testTrigger);
        values.put("testType", results.testType);
        if (results.wifiNetworkInfo != null && results.wifiNetworkInfo.networkId != null && results.wifiNetworkInfo.networkId > 0) {
            values.put("wifiNetworkInfoID", results.wifiNetworkInfo.networkId);
        }
        values.put("uploadAlgorithm", results.uploadAlgorithm);
        values.put("downloadAlgorithm", results.downloadAlgorithm);
        values.put("latencyAlgorithm", results.latencyAlgorithm);
        try {
            results.id = getWritableDatabase().insertOrThrow("network_diagnostics_tbl", null, values);
            return results.id > 0;
        } catch (SQLException e) {
            logger.e(LOG_TAG, "Error inserting speed test results", e);
            AnalyticsCrashReporter.getInstance().recordException(e, null);
            return false;
        }
    }

    /**
     * Tests that started in [startTime, endTime], both inclusive. networkType is matched against
     * connectionType, simSlot against the SIM slot of the test's signal row, transmitted against the
     * transmitted column; each only when not null.
     */
    public List<NetworkDiagnosticTestResults> getNetworkDiagnosticTestResults(long startTime, long endTime, Integer networkType,
                                                                             Integer simSlot, Boolean transmitted) {
        String query = "SELECT * FROM network_diagnostics_tbl WHERE startTest >= ? AND startTest <= ?";
        ArrayList<String> args = new ArrayList<>(Arrays.asList(Long.toString(startTime), Long.toString(endTime)));
        if (networkType != null) {
            query += " AND connectionType = ?";
            args.add(networkType.toString());
        }
        if (simSlot != null) {
            query += " AND mnsiID IN (SELECT id FROM mobile_signal_info_tbl WHERE simslot = ?)";
            args.add(simSlot.toString());
        }
        if (transmitted != null) {
            query += " AND transmitted = ?";
            args.add(transmitted ? "1" : "0");
        }
        return queryTestResults(query, args.toArray(new String[0]));
    }

    /**
     * The test that started at startTime, or null when there is none.
     */
    public NetworkDiagnosticTestResults getNetworkDiagnosticTestResult(long startTime) {
        List<NetworkDiagnosticTestResults> results = queryTestResults(
                "SELECT * FROM network_diagnostics_tbl WHERE startTest = ?", new String[]{Long.toString(startTime)});
        return results.isEmpty() ? null : results.get(0);
    }

    private List<NetworkDiagnosticTestResults> queryTestResults(String query, String[] args) {
        ArrayList<NetworkDiagnosticTestResults> results = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(query, args);
        while (c.moveToNext()) {
            NetworkDiagnosticTestResults result = new NetworkDiagnosticTestResults();
            result.id = c.getLong(NetworkDiagnosticsColumn.COL_ID.ordinal());
            result.startTest = longOrNull(c, NetworkDiagnosticsColumn.COL_STARTTEST);
            result.endTest = longOrNull(c, NetworkDiagnosticsColumn.COL_ENDTEST);
            result.serverIp = c.getString(NetworkDiagnosticsColumn.COL_SERVERIP.ordinal());
            result.latencyResults = new LatencyTestResults();
            result.latencyResults.min = CursorValues.getDoubleOrNull(c, NetworkDiagnosticsColumn.COL_LATENCYMIN);
            result.latencyResults.max = CursorValues.getDoubleOrNull(c, NetworkDiagnosticsColumn.COL_LATENCYMAX);
            result.latencyResults.average = CursorValues.getDoubleOrNull(c, NetworkDiagnosticsColumn.COL_LATENCYAVG);
            result.latencyResults.mdev = CursorValues.getDoubleOrNull(c, NetworkDiagnosticsColumn.COL_LATENCYMDEV);
            result.latencyResults.jitter = CursorValues.getDoubleOrNull(c, NetworkDiagnosticsColumn.COL_JITTER);
            result.timeOffset = longOrNull(c, NetworkDiagnosticsColumn.COL_TIMEOFFSET);
            result.connectionType = intOrNull(c, NetworkDiagnosticsColumn.COL_CONNECTIONTYPE);
            result.uploadTestResults = new BandwidthTestResults();
            result.uploadTestResults.min = CursorValues.getDoubleOrNull(c, NetworkDiagnosticsColumn.COL_UPLOADMIN);
            result.uploadTestResults.max = CursorValues.getDoubleOrNull(c, NetworkDiagnosticsColumn.COL_UPLOADMAX);
            result.uploadTestResults.avg = CursorValues.getDoubleOrNull(c, NetworkDiagnosticsColumn.COL_UPLOADAVG);
            result.uploadTestResults.dataUsed = longOrNull(c, NetworkDiagnosticsColumn.COL_UPLOADDATAUSED);
            result.downloadTestResults = new BandwidthTestResults();
            result.downloadTestResults.min = CursorValues.getDoubleOrNull(c, NetworkDiagnosticsColumn.COL_DOWNLOADMIN);
            result.downloadTestResults.max = CursorValues.getDoubleOrNull(c, NetworkDiagnosticsColumn.COL_DOWNLOADMAX);
            result.downloadTestResults.avg = CursorValues.getDoubleOrNull(c, NetworkDiagnosticsColumn.COL_DOWNLOADAVG);
            result.downloadTestResults.dataUsed = longOrNull(c, NetworkDiagnosticsColumn.COL_DOWNLOADDATAUSED);
            result.transmitted = c.getInt(NetworkDiagnosticsColumn.COL_TRANSMITTED.ordinal());
            result.cellIdChanged = booleanOrNull(c, NetworkDiagnosticsColumn.COL_CELLIDCHANGED);
            result.locationDiff = CursorValues.getDoubleOrNull(c, NetworkDiagnosticsColumn.COL_LOCATIONDIFF);
            result.testTrigger = intOrNull(c, NetworkDiagnosticsColumn.COL_TESTTRIGGER);
            result.testType = intOrNull(c, NetworkDiagnosticsColumn.COL_TESTTYPE);
            result.uploadAlgorithm = intOrNull(c, NetworkDiagnosticsColumn.COL_UPLOADALGORITHM);
            result.downloadAlgorithm = intOrNull(c, NetworkDiagnosticsColumn.COL_DOWNLOADALGORITHM);
            result.latencyAlgorithm = intOrNull(c, NetworkDiagnosticsColumn.COL_LATENCYALGORITHM);

            // The signal and Wi-Fi rows taken with the test, when their ids are stored
            Long mnsiId = longOrNull(c, NetworkDiagnosticsColumn.COL_MNSIID);
            if (mnsiId != null) {
                ArrayList<MobileNetworkSignalInfo> infos = querySignalInfos("id = ?", Arrays.asList(mnsiId.toString()));
                result.mobileNetworkSignalInfo = infos.isEmpty() ? null : infos.get(0);
            }
            Long wifiId = longOrNull(c, NetworkDiagnosticsColumn.COL_WIFINETWORKINFO_ID);
            if (wifiId != null) {
                ArrayList<WifiScanRecord> records = queryWifiRecords("SELECT * FROM wifi_info_tbl WHERE id = ?",
                        new String[]{wifiId.toString()});
                result.wifiNetworkInfo = records.isEmpty() ? null : records.get(0);
            }
            results.add(result);
        }
        c.close();
        return results;
    }

    // endregion

    // region Run dates

    /**
     * Time of the oldest signal row in milliseconds, 0 when there is none.
     */
    public long getEarliestRunDate() {
        return queryLong("SELECT MIN(timeStamp) FROM mobile_signal_info_tbl");
    }

    /**
     * Day of the oldest speed test (isDiag) or signal row as yyyyMMdd in local time, 0 when there
     * is none.
     */
    public int checkEarliestRunDate(boolean isDiag) {
        return toDateNumber(queryLong(isDiag ? "SELECT MIN(startTest) FROM network_diagnostics_tbl"
                : "SELECT MIN(timeStamp) FROM mobile_signal_info_tbl"));
    }

    /**
     * Day of the newest speed test (isDiag) or signal row as yyyyMMdd in local time, 0 when there
     * is none.
     */
    public int checkLatestRunDate(boolean isDiag) {
        return toDateNumber(queryLong(isDiag ? "SELECT MAX(startTest) FROM network_diagnostics_tbl"
                : "SELECT MAX(timeStamp) FROM mobile_signal_info_tbl"));
    }

    private int toDateNumber(long millis) {
        return millis == 0 ? 0 : Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date(millis)));
    }

    private long queryLong(String query) {
        Cursor c = getReadableDatabase().rawQuery(query, null);
        long value = c.moveToFirst() ? c.getLong(0) : 0;
        c.close();
        return value;
    }

    // endregion

    // region Battery

    /**
     * Stores one battery level step, stamped with the current time. sampleCount 0 marks a charge
     * step (rate in averageRate), 1 a drain step (rate in peakRate); totalRate holds the step's
     * minutes, stored in seconds.
     */
    public void addRecord(MetricsSnapshot slot) {
        ContentValues values = new ContentValues();
        values.put("charge_reading", slot.averageRate);
        values.put("drain_reading", slot.peakRate);
        values.put("time_in_seconds", slot.totalRate * 60);
        values.put("charging_or_draining", slot.sampleCount == 0 ? "charge" : "drain");
        values.put("battery_percentage", slot.ratio);
        values.put("date_time", System.currentTimeMillis());
        values.put("temperature", slot.uplinkCount);
        values.put("voltage", slot.downlinkCount);
        try {
            getWritableDatabase().insertOrThrow("battery_tbl", null, values);
        } catch (SQLException e) {
            logger.e(LOG_TAG, "Error inserting battery record", e);
            AnalyticsCrashReporter.getInstance().recordException(e, null);
        }
    }

    /**
     * Average of the "charge" or "drain" rates stored in the last period milliseconds, in levels
     * per minute; 0 when there are none.
     */
    public double getAverageRate(long period, String type) {
        String column = "drain".equals(type) ? "drain_reading" : "charge_reading";
        Cursor c = getReadableDatabase().rawQuery("SELECT AVG(" + column + ") FROM battery_tbl"
                        + " WHERE charging_or_draining = ? AND date_time >= ?",
                new String[]{type, Long.toString(System.currentTimeMillis() - period)});
        double rate = c.moveToFirst() ? c.getDouble(0) : 0;
        c.close();
        return rate;
    }

    // endregion

    // region Device and file

    /**
     * This device's info; its row in deviceinfo_tbl is written on first use. Null when the
     * database can't be read or written.
     */
    public DeviceInfo getDeviceInfo() {
        DeviceInfo device = new DeviceInfo();
        device.update(context);
        try {
            SQLiteDatabase db = getWritableDatabase();
            Cursor c = db.rawQuery("SELECT id FROM deviceinfo_tbl", null);
            boolean stored = c.moveToFirst();
            c.close();
            if (!stored) {
                ContentValues values = new ContentValues();
                values.put("device_type", device.getDeviceType());
                values.put("m2_uuid", device.getDeviceGuid());
                db.insertOrThrow("deviceinfo_tbl", null, values);
            }
            return device;
        } catch (SQLException e) {
            logger.e(LOG_TAG, "Error reading device info", e);
            AnalyticsCrashReporter.getInstance().recordException(e, null);
            return null;
        }
    }

    /**
     * The table's column names in their stored order.
     */
    public String[] getColumnNames(String tableName) {
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
        String[] names = c.getColumnNames();
        c.close();
        return names;
    }

    public String getDatabaseFilePath() {
        return context.getDatabasePath(DATABASE_NAME).getPath();
    }

    /**
     * Size of the database file in bytes.
     */
    public long getDatabaseSize() {
        return new File(getDatabaseFilePath()).length();
    }

    /**
     * The export's local date and time, yyyyMMdd_HHmmss, for the exported file's name.
     */
    public String getExportTag() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    }

    // endregion

    private static Integer intOrNull(Cursor c, Enum<?> column) {
        return c.isNull(column.ordinal()) ? null : c.getInt(column.ordinal());
    }

    private static Long longOrNull(Cursor c, Enum<?> column) {
        return c.isNull(column.ordinal()) ? null : c.getLong(column.ordinal());
    }

    private static Boolean booleanOrNull(Cursor c, Enum<?> column) {
        return c.isNull(column.ordinal()) ? null : c.getInt(column.ordinal()) != 0;
    }
}
