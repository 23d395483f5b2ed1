/*
 * Reads and writes location fixes in the location_tbl SQLite table through a supplied
 * SQLiteOpenHelper. insertLocation maps one LocationEx into a row and writes the new row id back
 * onto it. getLocationsBetween and queryLocations run SELECT * and rebuild each row as a
 * LocationEx, reading columns at the ordinal positions of TableColumns.LocationColumn.
 * queryLocations returns rows in ascending id order, and markLocationsTransmitted sets the
 * transmitted flag to 1 for an inclusive id range, so a caller can fetch untransmitted rows and
 * then mark them. Both of those methods lock on this instance, and failures in them and in
 * insertLocation are logged and reported, then returned as -1, null or 0 rather than thrown.
 */
package app.stats.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelmelix.sdk.utility.AnalyticsCrashReporter;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.vo.LocationEx;

import java.util.ArrayList;

/**
 * This class is responsible for storing and retrieving {@link LocationEx} data
 */
public class LocationStore {

    private static final String LOG_TAG = "e";
    private M2SdkLogger logger = M2SdkLogger.getLogger();

    /**
     * Each method asks this helper for a readable or writable database on every call instead of
     * holding a database handle in a field.
     */
    private SQLiteOpenHelper dbHelper;


    public LocationStore(SQLiteOpenHelper dbHelper){
        this.dbHelper = dbHelper;
    }

    /**
     * Captures a {@link LocationEx} entry.
     * @return The ID of the new entry in the database
     */
    public long insertLocation(LocationEx location) {
        SQLiteDatabase db;
        // Stays -1 unless insertOrThrow succeeds, so both failure paths below return -1 to the
        // caller.
        long result = -1;
        try{
            // If the database can't be opened for writing, the error is logged and reported and -1
            // is returned before any values are built.
            db = this.dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            logger.e(LOG_TAG, "Error getting DB to insert a location", e);

            AnalyticsCrashReporter.getInstance().recordException(e, null);
            return result;
        }

        // Keys must match location_tbl's column names exactly; they are the names in
        // LocationColumns.COLUMNS except id, which the insert leaves for SQLite to assign.
        ContentValues values = new ContentValues();

        values.put("timeZoneId", location.timeZoneId);
        values.put("timeZoneOffset", location.timeZoneOffset);
        values.put("timeStamp", location.getTime());
        values.put("provider", location.getProvider());
        values.put("latitude", location.getLatitude());
        values.put("longitude", location.getLongitude());
        values.put("accuracy", location.getAccuracy());
        values.put("transmitted", location.transmitted);

        // Altitude, bearing and speed are put only when the fix reports them, so an absent value
        // leaves that column out of the insert and it takes the table's default instead of a zero.
        if(location.hasAltitude()) {
            values.put("altitude", location.getAltitude());
        }
        if(location.hasBearing()) {
            values.put("bearing", location.getBearing());
        }
        if(location.hasSpeed()) {
            values.put("speed", location.getSpeed());
        }
        values.put("indoorOutdoorWeight", location.indoorOutdoorWeight);

        try {
            // insertOrThrow throws SQLException instead of returning -1, so the catch below is the
            // only failure path; on success the new row id is copied onto the passed location so
            // the caller's object carries its database id.
            result = db.insertOrThrow("location_tbl", null, values);
            location.id = result;
        } catch (SQLException e) {
            logger.e(LOG_TAG, "Error Inserting location - " + e.getMessage());
            AnalyticsCrashReporter.getInstance().recordException(e, null);
        }
        return result;
    }

    /**
     * Returns every location whose timeStamp lies in [from, to], both ends included; for from =
     * 1000 and to = 2000, rows stamped 1000 and 2000 are both returned. There is no catch here, so
     * an SQLiteException from opening or querying reaches the caller, and an empty list means no
     * rows matched.
     */
    public ArrayList<LocationEx> getLocationsBetween(long from, long to){
        ArrayList<LocationEx> returnValues = new ArrayList<>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select * FROM location_tbl WHERE timeStamp >= " + from + " AND timeStamp <= " + to, null);

        LocationEx currentLocation;
        // moveToNext on a fresh cursor moves to the first row, so this loop visits each row once
        // and does nothing when the result is empty.
        while(cursor.moveToNext()){
            currentLocation = new LocationEx("db");
            // Reading by LocationColumn ordinal relies on SELECT * returning the table's columns
            // in the same order as that enum; a column placed anywhere but at the end would shift
            // every index after it.
            currentLocation.id = cursor.getInt(TableColumns.LocationColumn.COL_ID.ordinal());
            currentLocation.transmitted = cursor.getInt(TableColumns.LocationColumn.COL_TRANSMITTED.ordinal());

            currentLocation.setTime(cursor.getLong(TableColumns.LocationColumn.COL_TIMESTAMP.ordinal()));
            currentLocation.timeZoneId = cursor.getString(TableColumns.LocationColumn.COL_TIMEZONEID.ordinal());
            currentLocation.timeZoneOffset = cursor.getInt(TableColumns.LocationColumn.COL_TIMEZONEOFFSET.ordinal());
            currentLocation.setProvider(cursor.getString(TableColumns.LocationColumn.COL_PROVIDER.ordinal()));
            currentLocation.setLatitude(cursor.getDouble(TableColumns.LocationColumn.COL_LATITUDE.ordinal()));
            currentLocation.setLongitude(cursor.getDouble(TableColumns.LocationColumn.COL_LONGITUDE.ordinal()));

            // Nullable columns go through CursorValues, and each setter runs only for a non-null
            // result, so a value the helper reports as null leaves that field of the new
            // LocationEx as LocationEx starts it.
            Float accuracy = CursorValues.getFloatOrNull(cursor, TableColumns.LocationColumn.COL_ACCURACY);
            if(accuracy!=null)
                currentLocation.setAccuracy(accuracy);

            Double altitude = CursorValues.getDoubleOrNull(cursor, TableColumns.LocationColumn.COL_ALTITUDE);
            if(altitude!=null)
                currentLocation.setAltitude(altitude);

            Float bearing = CursorValues.getFloatOrNull(cursor, TableColumns.LocationColumn.COL_BEARING);
            if(bearing!=null)
                currentLocation.setBearing(bearing);

            Float speed = CursorValues.getFloatOrNull(cursor, TableColumns.LocationColumn.COL_SPEED);
            if(speed!=null)
                currentLocation.setSpeed(speed);

            Float indoorOutdoorWeight = CursorValues.getFloatOrNull(cursor, TableColumns.LocationColumn.COL_INDOOR_OUTDOOR_WEIGHT);
            if(indoorOutdoorWeight!=null)
                currentLocation.indoorOutdoorWeight = indoorOutdoorWeight;

            returnValues.add(currentLocation);
        }

        cursor.close();

        return returnValues;
    }

    /**
     * Returns values in the location table. How these values are queried is determined by the
     * included parameters.
     *
     * @param max If not null, return no more than this many entries.
     * @param transmitted If not null, include only rows with this value in the transmitted colum.
     * @param minTimeStamp If not null, return only rows with a timestamp of at least this value.
     * @return Query results, or null upon an error.
     */
    public synchronized ArrayList<LocationEx> queryLocations(Integer max, Boolean transmitted, Long minTimeStamp) {
        String tableName = "location_tbl";
        synchronized (this) {
            try {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                // With transmitted = false, minTimeStamp = 1000 and max = 50 the text becomes
                // SELECT * FROM location_tbl WHERE transmitted = 0 AND timeStamp >= 1000 ORDER BY
                // id ASC LIMIT 50; with all three null it is the whole table ordered by id.
                String query = "SELECT * FROM " + tableName;
                if (transmitted != null) {
                    query += " WHERE transmitted = " + (transmitted ? 1 : 0);
                }

                if(minTimeStamp != null){
                    // WHERE is used only when the transmitted filter did not already add one, so
                    // the two conditions join with AND.
                    query += (transmitted != null ? " AND" : " WHERE") + " timeStamp >= " + minTimeStamp;
                }

                // Ascending id order makes the first and last entries the smallest and largest ids
                // returned, the pair markLocationsTransmitted takes; the trailing space keeps
                // LIMIT apart from ASC.
                query += " ORDER BY id ASC ";

                // SQLite treats LIMIT 0 as no rows and a negative limit as no bound, so max = 0
                // yields an empty list.
                if (max != null) {
                    query += "LIMIT " + max;
                }

                ArrayList<LocationEx> returnValues = new ArrayList<>();

                Cursor cursor = db.rawQuery(query, null);
                // When moveToFirst is false there are no rows and an empty list is returned, not
                // null; null is kept for the exception path.
                if (cursor.moveToFirst()) {
                    do {
                        LocationEx currentLocation = new LocationEx("db");
                        // Same ordinal-based row mapping as getLocationsBetween, with the same
                        // reliance on the table's column order.
                        currentLocation.id = cursor.getInt(TableColumns.LocationColumn.COL_ID.ordinal());
                        currentLocation.transmitted = cursor.getInt(TableColumns.LocationColumn.COL_TRANSMITTED.ordinal());

                        currentLocation.setTime(cursor.getLong(TableColumns.LocationColumn.COL_TIMESTAMP.ordinal()));
                        currentLocation.timeZoneId = cursor.getString(TableColumns.LocationColumn.COL_TIMEZONEID.ordinal());
                        currentLocation.timeZoneOffset = cursor.getInt(TableColumns.LocationColumn.COL_TIMEZONEOFFSET.ordinal());
                        currentLocation.setProvider(cursor.getString(TableColumns.LocationColumn.COL_PROVIDER.ordinal()));
                        currentLocation.setLatitude(cursor.getDouble(TableColumns.LocationColumn.COL_LATITUDE.ordinal()));
                        currentLocation.setLongitude(cursor.getDouble(TableColumns.LocationColumn.COL_LONGITUDE.ordinal()));

                        Float accuracy = CursorValues.getFloatOrNull(cursor, TableColumns.LocationColumn.COL_ACCURACY);
                        if(accuracy!=null)
                            currentLocation.setAccuracy(accuracy);

                        Double altitude = CursorValues.getDoubleOrNull(cursor, TableColumns.LocationColumn.COL_ALTITUDE);
                        if(altitude!=null)
                            currentLocation.setAltitude(altitude);

                        Float bearing = CursorValues.getFloatOrNull(cursor, TableColumns.LocationColumn.COL_BEARING);
                        if(bearing!=null)
                            currentLocation.setBearing(bearing);

                        Float speed = CursorValues.getFloatOrNull(cursor, TableColumns.LocationColumn.COL_SPEED);
                        if(speed!=null)
                            currentLocation.setSpeed(speed);

                        Float indoorOutdoorWeight = CursorValues.getFloatOrNull(cursor, TableColumns.LocationColumn.COL_INDOOR_OUTDOOR_WEIGHT);
                        if(indoorOutdoorWeight!=null)
                            currentLocation.indoorOutdoorWeight = indoorOutdoorWeight;

                        returnValues.add(currentLocation);
                    } while (cursor.moveToNext());
                }

                cursor.close();
                return returnValues;
            } catch (SQLiteException e) {
                logger.e(LOG_TAG, "SQLiteException", e);
                AnalyticsCrashReporter.getInstance().recordException(e, null);
                return null;
            }
        }
    }


    /**
     * Mark rows (with IDs in the range of minId and maxId, inclusive) transmitted.
     * @return The number of rows affected.
     */
    public synchronized int markLocationsTransmitted(long minId, long maxId) {
        int result = 0;
        synchronized (this) {
            // An inverted range (minId > maxId) skips the database entirely and returns 0, the
            // same value as a range matching no rows or an update that throws.
            if (minId <= maxId) {
                String tableName = "location_tbl";
                try {
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    ContentValues updateValues = new ContentValues(1);
                    updateValues.put("transmitted", 1);
                    // Both bounds are inclusive and passed as bound arguments; rows already marked
                    // are rewritten and still counted, so for minId 5 and maxId 9 with all five
                    // ids present the result is 5.
                    result = db.update(tableName, updateValues, "id >= ? AND id <= ?",
                            new String[]{Long.toString(minId), Long.toString(maxId)});

                    String message = "LocationLog Entries Marked (" + minId + " - " + maxId + "): " + result;
                    logger.v(LOG_TAG, message);
                } catch (SQLiteException e) {
                    logger.e(LOG_TAG, "SQLiteException", e);
                    AnalyticsCrashReporter.getInstance().recordException(e, null);
                }
            }
        }
        return result;
    }



}
