/*
 * Opens a SQLite file by path and checks it for the tables and columns the statistics code
 * expects, gathering the results into a StatsSnapshot. collectSnapshot runs the integrity check,
 * then the table check, then one column check per table against the name lists in TableColumns and
 * LocationColumns, then one trial insert per table. The trial inserts go through insertRow, which
 * rolls each one back, so a snapshot reports whether writes would work without leaving rows
 * behind. Every method shares the one database field set by openDatabase; if opening fails in the
 * constructor that field stays null, and isIntegrityOk then reports false.
 */
package app.stats.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;

import com.pelmelix.sdk.utility.AnalyticsCrashReporter;
import diagnostics.StatsSnapshot;

import java.util.ArrayList;

/** Collects integrity snapshot + missing columns + placeholder insertion outcomes. */
public class StatsDatabase {

    /**
     * Checked in this order by getMissingTables, so missing names come back in this order too.
     */
    static final String[] tableNames = {
            "deviceinfo_tbl",
            "devicestats_tbl",
            "battery_tbl",
            "mobile_signal_info_tbl",
            "wifi_info_tbl",
            "location_tbl",
            "no_signal_tbl"
    };

    /**
     * Set only by openDatabase; stays null when the file could not be opened.
     */
    SQLiteDatabase database;

    public StatsDatabase(String dbPath) {
        // The boolean from openDatabase is dropped here, so a failed open is visible to callers
        // through isIntegrityOk returning false.
        openDatabase(dbPath);
    }

    // region Integrity / schema checks

    public boolean isIntegrityOk() {
        // Returns false without a query when no database is open; otherwise Android runs SQLite's
        // integrity check over the file.
        return (database != null) && database.isDatabaseIntegrityOk();
    }

    public ArrayList<String> getMissingTables() {
        ArrayList<String> missing = new ArrayList<>();
        for (String table : tableNames) {
            try {
                // A table counts as missing when sqlite_master has no entry with that tbl_name;
                // index and trigger entries carry their table's tbl_name as well, and DISTINCT
                // collapses them to one row.
                Cursor cur = database.rawQuery(
                        "select DISTINCT tbl_name from sqlite_master where tbl_name = '"+table+"'", null);
                if (cur.getCount() == 0) {
                    missing.add(table);
                }
                cur.close();
            } catch (Exception e) {
                AnalyticsCrashReporter.getInstance().recordException(e, null);
            }
        }
        return missing;
    }

    public ArrayList<String> getMissingBatteryColumns() {
        return getMissingColumns("battery_tbl", TableColumns.BATTERY_COLUMNS);
    }

    public ArrayList<String> getMissingDeviceInfoColumns() {
        return getMissingColumns("deviceinfo_tbl", TableColumns.DEVICE_INFO_COLUMNS);
    }

    public ArrayList<String> getMissingDeviceStatsColumns() {
        return getMissingColumns("devicestats_tbl", TableColumns.DEVICE_STATS_COLUMNS);
    }

    public ArrayList<String> getMissingLocationColumns() {
        return getMissingColumns("location_tbl", LocationColumns.COLUMNS);
    }

    public ArrayList<String> getMissingMobileSignalColumns() {
        return getMissingColumns("mobile_signal_info_tbl", TableColumns.MOBILE_SIGNAL_COLUMNS);
    }

    public ArrayList<String> getMissingWifiColumns() {
        return getMissingColumns("wifi_info_tbl", TableColumns.WIFI_COLUMNS);
    }

    public ArrayList<String> getMissingNoSignalColumns() {
        return getMissingColumns("no_signal_tbl", TableColumns.NO_SIGNAL_COLUMNS);
    }

    public ArrayList<String> getMissingColumns(String tableName, String[] expected) {
        ArrayList<String> missing = new ArrayList<>();
        String query = "PRAGMA table_info("+tableName+")";
        Cursor cursor = database.rawQuery(query, null);

        ArrayList<String> actualColumns = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                actualColumns.add(cursor.getString(cursor.getColumnIndex("name")));
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Each expected name is compared case-insensitively with every actual one; for expected
        // {id, transmitted} and actual {ID} the result is [transmitted]. Extra actual columns are
        // ignored.
        for (String colNameExpected : expected) {
            boolean matched = false;
            for (String colNameActual : actualColumns) {
                if (colNameExpected.equalsIgnoreCase(colNameActual)) {
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                missing.add(colNameExpected);
            }
        }
        return missing;
    }

    // endregion

    // region Placeholder inserts

    public boolean addBatteryPlaceholder() {
        // Each placeholder writes -1 to one named column and leaves the rest to the table's
        // defaults, so it succeeds only if the table and that column exist and the row is accepted
        // with that single value.
        ContentValues content = new ContentValues();
        content.put("drain_reading", -1);
        return insertRow("battery_tbl", content);
    }

    public boolean addDeviceInfoPlaceholder() {
        ContentValues content = new ContentValues();
        content.put("monthly_allowance", -1);
        return insertRow("deviceinfo_tbl", content);
    }

    public boolean addDeviceStatsPlaceholder() {
        ContentValues content = new ContentValues();
        content.put("battery_drained",-1);
        return insertRow("devicestats_tbl", content);
    }

    public boolean addLocationPlaceholder() {
        ContentValues content = new ContentValues();
        content.put("timeStamp", -1);
        return insertRow("location_tbl", content);
    }

    public boolean addMobileSignalPlaceholder() {
        ContentValues content = new ContentValues();
        content.put("timeStamp", -1);
        return insertRow("mobile_signal_info_tbl", content);
    }

    public boolean addWifiPlaceholder() {
        ContentValues content = new ContentValues();
        // The wifi table names its timestamp time_stamp, unlike the timeStamp used for the
        // location, mobile signal and no-signal tables, matching WIFI_COLUMNS.
        content.put("time_stamp", -1);
        return insertRow("wifi_info_tbl", content);
    }

    public boolean addNoSignalPlaceholder() {
        ContentValues content = new ContentValues();
        content.put("timeStamp", -1);
        return insertRow("no_signal_tbl", content);
    }

    // endregion

    // region Snapshot

    public StatsSnapshot collectSnapshot() {
        StatsSnapshot snapshot = new StatsSnapshot();

        // Integrity
        snapshot.integrityOk = isIntegrityOk();

        // Missing tables / columns
        snapshot.missingTables = getMissingTables();
        snapshot.missingBatteryColumns = getMissingBatteryColumns();
        snapshot.missingDeviceInfoColumns = getMissingDeviceInfoColumns();
        snapshot.missingDeviceStatsColumns = getMissingDeviceStatsColumns();
        snapshot.missingLocationColumns = getMissingLocationColumns();
        snapshot.missingMobileSignalColumns = getMissingMobileSignalColumns();
        snapshot.missingWifiColumns = getMissingWifiColumns();
        snapshot.missingNoSignalColumns = getMissingNoSignalColumns();

        // Placeholder results
        snapshot.batteryInsertOk = addBatteryPlaceholder();
        // Inserts run after all the read checks, and since insertRow rolls each back, none of them
        // sees rows left by another.
        snapshot.deviceInfoInsertOk = addDeviceInfoPlaceholder();
        snapshot.deviceStatsInsertOk = addDeviceStatsPlaceholder();
        snapshot.locationInsertOk = addLocationPlaceholder();
        snapshot.mobileSignalInsertOk = addMobileSignalPlaceholder();
        snapshot.wifiInsertOk = addWifiPlaceholder();
        snapshot.noSignalInsertOk = addNoSignalPlaceholder();

        return snapshot;
    }

    // endregion

    // Tries an insert inside a transaction that is never marked successful,
    // so the row is rolled back; only reports whether the insert worked.
    public boolean insertRow(String tableName, ContentValues values) {
        boolean success = false;
        try {
            database.beginTransaction();
            // insertOrThrow raises SQLException on failure; only a positive row id counts as
            // success, so 0 or a negative id leaves success false.
            long id = database.insertOrThrow(tableName, null, values);
            if (id > 0) {
                success = true;
            }
        } catch (SQLException e) {
            AnalyticsCrashReporter.getInstance().recordException(e, null);
        } finally{
            // endTransaction runs whether or not the insert threw, closing the transaction opened
            // above.
            if(database != null)
                database.endTransaction();
        }
        return success;
    }

    // Opens a database to read from and write to
    public boolean openDatabase(String path) {
        try {
            // OPEN_READWRITE without CREATE_IF_NECESSARY does not create a missing file; opening
            // then fails with SQLiteCantOpenDatabaseException, which is reported and returned as
            // false, leaving database unchanged. Other exception types are not caught.
            database = SQLiteDatabase.openDatabase(path,null, SQLiteDatabase.OPEN_READWRITE);
            return true;
        } catch(SQLiteCantOpenDatabaseException e) {
            AnalyticsCrashReporter.getInstance().recordException(e, null);
            return false;
        }
    }
}
