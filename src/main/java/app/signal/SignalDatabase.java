/*
 * Stores signal samples and their summaries in one SQLite file. Raw samples go to base_table,
 * per-zoom summaries to agg_table_N, period summaries to the day, week and month history tables,
 * battery rates to their own tables, and user polygons with their time buckets to custom_area and
 * custom_agg_table. Callers get one shared instance from getInstance, and every query goes through
 * two handles that are opened lazily and cached. Signal value lists are saved as comma text by
 * joinList and read back by parseFloatList or parseIntList at exactly
 * SignalRecord.SIGNAL_TYPES.length entries. onCreate builds only the raw and custom tables, so
 * onCreateHistoryTables and createAggregateTables must run before their tables are used.
 */
package app.signal;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import signal.map.SignalMonitor;

import geo.PolygonUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.pelmelix.signalhistory.maps.utils.SignalHistoryAggregator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import signal.SignalRecord;
import model.AggregatePoint;
import model.BatteryRate;
import model.CustomAggregate;
import model.CustomArea;
import model.SignalSample;

/**
 * As a SQLiteOpenHelper subclass, onCreate or onUpgrade runs the first time getReadableDatabase or
 * getWritableDatabase opens the file and finds a missing file or a stored version below
 * DATABASE_VERSION.
 */
public class SignalDatabase extends SQLiteOpenHelper {

    /**
     * File name handed to SQLiteOpenHelper. Every table of this class lives in this one database.
     */
    private static final String DATABASE_NAME = "signalTracker";
    /**
     * Stored schema version. Opening an older file runs onUpgrade, whose steps are keyed on
     * oldVersion below 2 and below 3 and run in order, so a version 1 file gets both.
     */
    private static final int DATABASE_VERSION = 4;
    /**
     * Shared instance created by getInstance. getReadDatabase and getWriteDatabase open their
     * handles through this field rather than through this, so it must be set before any query
     * runs.
     */
    private static SignalDatabase instance;

    /**
     * Preference key for the zoom list, saved by saveZoomLevels as numbers each followed by a
     * comma, for example "8,12,16,".
     */
    private static final String PREF_STORED_ZOOM_LEVELS = "storedZoomLevels";

    /**
     * Kept so saveCustomArea can build a SignalHistoryAggregator.
     */
    protected Context context;

    /**
     * Default shared preferences of the app. Only the zoom-level list is read from or written to
     * them here.
     */
    private SharedPreferences preferences;
    /**
     * Lower edge of the window padSignalString compares row dates against. Until
     * padAggregateSignals sets it, it holds the time this object was created.
     */
    Calendar rangeStart = Calendar.getInstance();
    /**
     * Upper edge of the same window, set together with rangeStart by padAggregateSignals.
     */
    Calendar rangeEnd = Calendar.getInstance();

    /**
     * Cached handles, reopened by getReadDatabase or getWriteDatabase whenever they are null or
     * have been closed.
     */
    private SQLiteDatabase readDatabase, writeDatabase;

    /**
     * Protected so callers go through getInstance. It stores the preferences and context used
     * later by getZoomLevels and saveCustomArea.
     */
    protected SignalDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
    }

    /**
     * Synchronized so two threads making the first call still create only one instance. Once it
     * exists, the context argument of later calls is ignored.
     */
    public static synchronized SignalDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context is stored, so the long-lived instance does not keep a
            // shorter-lived context such as an Activity reachable.
            instance = new SignalDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns raw samples strictly inside a latitude and longitude box. The box is one range per
     * axis, so when minLng is greater than maxLng no row can meet both longitude conditions and
     * the result is empty.
     */
    private ArrayList<SignalRecord> querySignalsInBounds(
            double minLat, double minLng,
            double maxLat, double maxLng
    ) {
        ArrayList<SignalRecord> list = new ArrayList<>();

        String query;

        // Strict comparisons leave out samples lying exactly on an edge. The bounds are written
        // into the SQL text as decimal numbers.
        query = "SELECT * FROM base_table WHERE latitude < "+maxLat+ " AND latitude > "+minLat+" AND longitude < "+maxLng+ " AND longitude > "+minLng;

        SQLiteDatabase db = getReadDatabase();
        // readSignals takes over the cursor and closes it.
        return readSignals(db.rawQuery(query, null));
    }

    /**
     * Turns every row of the cursor into a SignalSample and closes the cursor in finally, even if
     * a getter throws partway. It returns SignalSample objects typed as SignalRecord, which is why
     * getSignalsInTimeRange can cast each element back.
     */
    private ArrayList<SignalRecord> readSignals(Cursor cursor) {
        ArrayList<SignalRecord> list = new ArrayList<>();
        try {
            // moveToFirst is false for an empty result, so an empty list is returned and the loop
            // body never runs.
            if (cursor.moveToFirst()) {
                do {
                    SignalSample signalPoint = new SignalSample();
                    signalPoint.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                    signalPoint.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                    signalPoint.accuracy = cursor.getFloat(cursor.getColumnIndex("accuracy"));
                    signalPoint.timeStamp = cursor.getLong(cursor.getColumnIndex("timeStamp"));
                    signalPoint.timeZone = cursor.getString(cursor.getColumnIndex("timeZone"));
                    signalPoint.networkOperatorName = cursor.getString(cursor.getColumnIndex("networkOperatorName"));
                    signalPoint.networkTypeString = cursor.getString(cursor.getColumnIndex("networkTypeString"));
                    signalPoint.dbm = cursor.getFloat(cursor.getColumnIndex("dbm"));
                    signalPoint.ecio = cursor.getInt(cursor.getColumnIndex("ecio"));
                    signalPoint.rsrp = cursor.getInt(cursor.getColumnIndex("rsrp"));
                    signalPoint.rsrq = cursor.getInt(cursor.getColumnIndex("rsrq"));
                    signalPoint.bitErrorRate = cursor.getInt(cursor.getColumnIndex("bitErrorRate"));
                    signalPoint.snr = cursor.getInt(cursor.getColumnIndex("snr"));
                    signalPoint.networkMcc = cursor.getInt(cursor.getColumnIndex("networkMcc"));
                    signalPoint.networkMnc = cursor.getInt(cursor.getColumnIndex("networkMnc"));
                    signalPoint.roaming = cursor.getInt(cursor.getColumnIndex("roaming"));
                    // The NR columns are read only when the cursor has them. getColumnIndex
                    // returns -1 for a missing column, so a cursor without them leaves these
                    // fields at their defaults instead of failing.
                    if (cursor.getColumnIndex("nrAsuLevel") != -1)
                        signalPoint.nrAsuLevel = cursor.getInt(cursor.getColumnIndex("nrAsuLevel"));
                    if (cursor.getColumnIndex("nrCsiRsrp") != -1)
                        signalPoint.nrCsiRsrp = cursor.getInt(cursor.getColumnIndex("nrCsiRsrp"));
                    if (cursor.getColumnIndex("nrCsiRsrq") != -1)
                        signalPoint.nrCsiRsrq = cursor.getInt(cursor.getColumnIndex("nrCsiRsrq"));
                    if (cursor.getColumnIndex("nrCsiSinr") != -1)
                        signalPoint.nrCsiSinr = cursor.getInt(cursor.getColumnIndex("nrCsiSinr"));
                    if (cursor.getColumnIndex("nrDbm") != -1)
                        signalPoint.nrDbm = cursor.getInt(cursor.getColumnIndex("nrDbm"));
                    if (cursor.getColumnIndex("nrLevel") != -1)
                        signalPoint.nrLevel = cursor.getInt(cursor.getColumnIndex("nrLevel"));
                    if (cursor.getColumnIndex("nrSsRsrp") != -1)
                        signalPoint.nrSsRsrp = cursor.getInt(cursor.getColumnIndex("nrSsRsrp"));
                    if (cursor.getColumnIndex("nrSsRsrq") != -1)
                        signalPoint.nrSsRsrq = cursor.getInt(cursor.getColumnIndex("nrSsRsrq"));
                    if (cursor.getColumnIndex("nrSsSinr") != -1)
                        signalPoint.nrSsSinr = cursor.getInt(cursor.getColumnIndex("nrSsSinr"));
                    // insertSignals stores these Booleans as 1 or 0, so any other stored integer
                    // reads back as false.
                    signalPoint.is5GConnected = cursor.getInt(cursor.getColumnIndex("is5GConnected")) == 1;
                    signalPoint.isUsingCarrierAggregation = cursor.getInt(cursor.getColumnIndex("isUsingCarrierAggregation")) == 1;
                    list.add(signalPoint);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Splits a stored provider list on commas and drops empty parts and the literal text "null",
     * which joinList writes for a null element. For example "a,,null,b" gives [a, b]. Null or
     * empty input gives an empty list.
     */
    private ArrayList<String> parseProviders(String providers) {
        ArrayList<String> list = new ArrayList<>();
        if (providers == null || providers.length() == 0) return list;

        String[] parts = providers.split(",");
        for (int i=0;i<parts.length;i++) {
            if (parts[i] == null || parts[i].length() <= 0 || parts[i].equals("null")) continue;
            list.add(parts[i]);
        }
        return list;
    }

    /**
     * Reopens the read handle only when it is missing or closed, so every query shares one handle.
     */
    private SQLiteDatabase getReadDatabase() {
        if (readDatabase == null || !readDatabase.isOpen()) {
            readDatabase = instance.getReadableDatabase();
        }

        return this.readDatabase;
    }

    /**
     * Rebuilds a stored count list at exactly SIGNAL_TYPES.length entries, adding a leading zero
     * when the text is short or ends with a comma. With four types, "5,6" gives [0,5,6,0],
     * "1,2,3,4" gives [1,2,3,4], and "1,2,3,4," gives [0,1,2,3], losing its last value. Null or
     * empty input gives four zeros. A part that is not an integer throws NumberFormatException.
     */
    private ArrayList<Integer> parseIntList(String intList) {
        ArrayList<Integer> list = new ArrayList<>();

        if (intList != null && intList.length() > 0) {
            // Prepend a zero when the stored list is short or ends with a comma
            String[] parts = intList.split(",");
            if (parts.length < SignalRecord.SIGNAL_TYPES.length || intList.charAt(intList.length() - 1) == ',')
                list.add(0);
            // add is 1 when a zero was prepended. The loop then copies one value fewer, so the
            // list never grows past SIGNAL_TYPES.length, and extra stored values are dropped.
            int add = list.size();
            for (int i=0; i+add < SignalRecord.SIGNAL_TYPES.length; i++) {
                if (i >= parts.length) break;
                list.add(Integer.parseInt(parts[i]));
            }
        }

        // Pads the tail with zeros, so a short list or an empty input still comes back at full
        // length.
        while (list.size() < SignalRecord.SIGNAL_TYPES.length)
            list.add(0);
        return list;
    }

    /**
     * Reads only the current row into a SignalSample. It neither moves nor closes the cursor, and
     * it skips the NR and 5G columns, so those fields keep their defaults. The calling loop owns
     * the cursor.
     */
    private SignalSample readSignalPoint(Cursor cursor) {
        SignalSample signalPoint = new SignalSample();
        signalPoint.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        signalPoint.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
        signalPoint.accuracy = cursor.getFloat(cursor.getColumnIndex("accuracy"));
        signalPoint.timeStamp = cursor.getLong(cursor.getColumnIndex("timeStamp"));
        signalPoint.timeZone = cursor.getString(cursor.getColumnIndex("timeZone"));
        signalPoint.networkOperatorName = cursor.getString(cursor.getColumnIndex("networkOperatorName"));
        signalPoint.networkTypeString = cursor.getString(cursor.getColumnIndex("networkTypeString"));
        signalPoint.dbm = cursor.getFloat(cursor.getColumnIndex("dbm"));
        signalPoint.ecio = cursor.getInt(cursor.getColumnIndex("ecio"));
        signalPoint.rsrp = cursor.getInt(cursor.getColumnIndex("rsrp"));
        signalPoint.rsrq = cursor.getInt(cursor.getColumnIndex("rsrq"));
        signalPoint.bitErrorRate = cursor.getInt(cursor.getColumnIndex("bitErrorRate"));
        signalPoint.snr = cursor.getInt(cursor.getColumnIndex("snr"));
        signalPoint.networkMcc = cursor.getInt(cursor.getColumnIndex("networkMcc"));
        signalPoint.networkMnc = cursor.getInt(cursor.getColumnIndex("networkMnc"));
        signalPoint.roaming = cursor.getInt(cursor.getColumnIndex("roaming"));
        return signalPoint;
    }

    /**
     * Float twin of parseIntList with the same rules. With four types, "1.5,2" gives [0, 1.5, 2,
     * 0], and null gives four zeros.
     */
    private ArrayList<Float> parseFloatList(String floatList) {
        ArrayList<Float> list = new ArrayList<>();

        if (floatList != null && floatList.length() > 0) {
            // Prepend a zero when the stored list is short or ends with a comma
            String[] parts = floatList.split(",");
            if (parts.length < SignalRecord.SIGNAL_TYPES.length || floatList.charAt(floatList.length() - 1) == ',')
                list.add(0.f);
            int add = list.size();
            for (int i=0; i+add < SignalRecord.SIGNAL_TYPES.length; i++) {
                if (i >= parts.length) break;
                list.add(Float.parseFloat(parts[i]));
            }
        }

        while (list.size() < SignalRecord.SIGNAL_TYPES.length)
            list.add(0.f);
        return list;
    }

    /**
     * Reopens the write handle only when it is missing or closed. Every write method shares this
     * one handle.
     */
    private SQLiteDatabase getWriteDatabase() {
        if (writeDatabase == null || !writeDatabase.isOpen()) {
            writeDatabase = instance.getWritableDatabase();
        }

        return this.writeDatabase;
    }

    /**
     * Builds the smallest box around the polygon corners. LatLngBounds.Builder.build throws
     * IllegalStateException when no point was included, so an empty polygon fails here. For points
     * on both sides of 180 degrees it can return a box whose southwest longitude is greater than
     * its northeast one.
     */
    private LatLngBounds buildBounds(List<LatLng> points) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng point : points) {
            builder.include(point);
        }
        return builder.build();
    }

    /**
     * Deletes the row with the smallest id in one history table. 1 selects week, 2 selects month,
     * and any other value falls back to day. insertHistory lets SQLite assign increasing ids, so
     * the smallest id is the row inserted first.
     */
    private void deleteOldestHistory(int periodType) {
        final SQLiteDatabase db = getWriteDatabase();
        String minQuery = "DELETE FROM day_history_table WHERE id = (SELECT MIN(ID) FROM day_history_table)";
        if (periodType == 1)
            minQuery = "DELETE FROM week_history_table WHERE id = (SELECT MIN(ID) FROM week_history_table)";
        else if (periodType == 2)
            minQuery = "DELETE FROM month_history_table WHERE id = (SELECT MIN(ID) FROM month_history_table)";
        db.execSQL(minQuery);
    }

    /**
     * Returns raw samples inside the polygon's bounding box only. saveCustomArea then keeps those
     * that fall inside the polygon itself.
     */
    private ArrayList<SignalSample> queryPointsInBounds(
            List<LatLng> poly,
            LatLngBounds bounds
    ) {
        ArrayList<SignalSample> list = new ArrayList<>();

        SQLiteDatabase db = getReadDatabase();
        String queryClose = "SELECT * FROM base_table WHERE latitude < "+bounds.northeast.latitude+ " AND latitude > "+bounds.southwest.latitude+" AND longitude < "+bounds.northeast.longitude+ " AND longitude > "+bounds.southwest.longitude;

        // The east half runs from the box's west edge up to and including 180, and the west half
        // from -180 up to the east edge. For a box from 170 to -170 these match longitudes in
        // (170, 180] and [-180, -170).
        String queryEastSide = "SELECT * FROM base_table WHERE latitude < "+bounds.northeast.latitude+ " AND latitude > "+bounds.southwest.latitude+" AND longitude <= 180 AND longitude > "+bounds.southwest.longitude;
        String queryWestSide = "SELECT * FROM base_table WHERE latitude < "+bounds.northeast.latitude+ " AND latitude > "+bounds.southwest.latitude+" AND longitude < "+bounds.northeast.longitude+ " AND longitude >= -180";

        Cursor cursor = null;
        // A southwest longitude greater than the northeast one means the box crosses the 180
        // meridian, so two range queries are needed.
        if (bounds.southwest.longitude > bounds.northeast.longitude) {
            Log.d("Poly", "Two queries");
            // Spans 180 degrees
            try {
                cursor = db.rawQuery(queryEastSide, null);

                if (cursor.moveToFirst()) {
                    do {
                        SignalSample signalPoint = readSignalPoint(cursor);
                        list.add(signalPoint);
                    } while (cursor.moveToNext());
                }
                // The first cursor is closed before the variable is pointed at the second. The
                // finally block then only has to close the second.
                cursor.close();

                // Second query
                cursor = db.rawQuery(queryWestSide, null);

                if (cursor.moveToFirst()) {
                    do {
                        SignalSample signalPoint = readSignalPoint(cursor);
                        list.add(signalPoint);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            // There is no catch in the two-query branch, so its errors reach the caller. In this
            // branch errors are logged, and whatever was read so far is returned.
            Log.d("Poly", "One query");
            try {
                cursor = db.rawQuery(queryClose, null);

                if (cursor.moveToFirst()) {
                    do {
                        SignalSample signalPoint = readSignalPoint(cursor);
                        list.add(signalPoint);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("Poly", "Error: " + e.toString());
            } finally {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Saves the levels as text with a trailing comma, for example [8,12,16] as "8,12,16,".
     * String.split drops the final empty part when getZoomLevels reads it back. commit writes to
     * storage before returning.
     */
    private void saveZoomLevels(int[] levels) {
        StringBuilder levelString = new StringBuilder();
        for (int level : levels) {
            levelString.append(level).append(",");
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_STORED_ZOOM_LEVELS, levelString.toString());
        editor.commit();
    }

    /**
     * Rewrites one stored list to SIGNAL_TYPES.length comma-separated values. It prepends "0" when
     * there are too few segments. Rows starting before rangeStart or ending at or after rangeEnd
     * also prepend when a trailing comma comes with a specific segment count. With four types,
     * "5,6" for a row inside the window becomes "0,5,6,0".
     */
    private String padSignalString(String signalString, long timeA, long timeB) {
        StringBuilder builder = new StringBuilder();

        int count = 0;
        int add = 0;
        if (signalString != null && signalString.length() > 0) {
            String[] segments = signalString.split(",");
            if (timeA < rangeStart.getTimeInMillis()) {
                if (segments.length < SignalRecord.SIGNAL_TYPES.length || (segments.length == 7 && signalString.charAt(signalString.length() - 1) == ',')) {
                    builder.append("0");
                    add = 1;
                }
            } else if (timeB >= rangeEnd.getTimeInMillis()) {
                if (segments.length < SignalRecord.SIGNAL_TYPES.length || (segments.length == 8 && signalString.charAt(signalString.length() - 1) == ',')) {
                    builder.append("0");
                    add = 1;
                }
            } else {
                if (segments.length < SignalRecord.SIGNAL_TYPES.length) {
                    builder.append("0");
                    add = 1;
                }
            }
            // Copies stored segments after the optional leading zero. add limits the copy so the
            // total never passes SIGNAL_TYPES.length, and segments beyond that are dropped.
            for (count = 0; (count+add) < SignalRecord.SIGNAL_TYPES.length; count++) {
                if (count >= segments.length) break;

                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append(segments[count]);
            }
            // count now counts the prepended zero as well, so the padding loop below adds only the
            // values still missing.
            count += add;
        }

        while (count < SignalRecord.SIGNAL_TYPES.length) {
            // Pad the end with zeros
            builder.append(",0");

            count++;
        }

        return builder.toString();
    }

    /**
     * Walks every row and returns a point built from the last one, or null when the cursor is
     * empty. It does not close the cursor. getLatestHistory turns null into an empty point, while
     * getHistoryForTime passes null on.
     */
    private AggregatePoint readAggregate(Cursor cursor) {
        AggregatePoint aggregatePoint = null;

        if (cursor.moveToFirst()) {
            do {
                aggregatePoint = new AggregatePoint();
                aggregatePoint.id = cursor.getInt(cursor.getColumnIndex("id"));
                aggregatePoint.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                aggregatePoint.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                aggregatePoint.accuracy = cursor.getFloat(cursor.getColumnIndex("accuracy"));
                aggregatePoint.accuracyCount = cursor.getInt(cursor.getColumnIndex("accuracyCount"));
                aggregatePoint.startTime = cursor.getLong(cursor.getColumnIndex("dateStart"));
                aggregatePoint.endTime = cursor.getLong(cursor.getColumnIndex("dateEnd"));
                aggregatePoint.providers = parseProviders(cursor.getString(cursor.getColumnIndex("providers")));
                aggregatePoint.signalTotals = parseFloatList(cursor.getString(cursor.getColumnIndex("signalAverages")));
                aggregatePoint.signalCounts = parseIntList(cursor.getString(cursor.getColumnIndex("signalCounts")));
            } while (cursor.moveToNext());
        }

        return aggregatePoint;
    }

    /**
     * Keeps the first value, inserts a zero at index 1 and shifts the rest up by one, cutting or
     * padding to SIGNAL_TYPES.length. With four types, ["7","8","9"] gives [7,0,8,9], and
     * ["7","8","9","10"] gives [7,0,8,9]. An empty array throws ArrayIndexOutOfBoundsException.
     */
    public ArrayList<Float> parseFloatArray(String[] segments) {
        ArrayList<Float> list = new ArrayList<>();

        // Keep the first value, then insert a zero
        list.add(Float.parseFloat(segments[0]));
        list.add(0f);
        int j = 1;
        // The loop runs for at most SIGNAL_TYPES.length minus 2 copies, because two places are
        // already taken by the first value and the inserted zero.
        for (int i=1; (i+1) < SignalRecord.SIGNAL_TYPES.length; i++) {
            if (j >= segments.length) break;
            list.add(Float.parseFloat(segments[j]));
            j++;
        }
        while (list.size() < SignalRecord.SIGNAL_TYPES.length)
            list.add(0f);

        return list;
    }

    /**
     * Returns the row with the highest id from the chosen history table. 1 is week, 2 is month,
     * and any other value is day. It never returns null. An empty table gives a fresh
     * AggregatePoint with default fields.
     */
    public AggregatePoint getLatestHistory(int periodType) {
        SQLiteDatabase db = getReadDatabase();
        String rowQuery = "SELECT * FROM day_history_table WHERE id = (SELECT MAX(ID) FROM day_history_table)";
        if (periodType == 1)
            rowQuery = "SELECT * FROM week_history_table WHERE id = (SELECT MAX(ID) FROM week_history_table)";
        else if (periodType == 2)
            rowQuery = "SELECT * FROM month_history_table WHERE id = (SELECT MAX(ID) FROM month_history_table)";
        Cursor cursor = null;
        AggregatePoint aggregatePoint = null;
        try {
            cursor = db.rawQuery(rowQuery, null);
            aggregatePoint = readAggregate(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (aggregatePoint == null)
            aggregatePoint = new AggregatePoint();
        return aggregatePoint;
    }

    /**
     * Counts all rows in base_table. insertSignals uses it to decide whether to trim.
     */
    public long countBaseRows() {
        final SQLiteDatabase db = getReadDatabase();
        return DatabaseUtils.queryNumEntries(db, "base_table");
    }

    /**
     * Returns aggregate points inside the box from the table for ceil(zoomLevel), so zoom 11.2
     * reads agg_table_12. Each point's signal lists are padded by parseFloatList and parseIntList.
     * The table for that level must exist, otherwise the logged error leaves the list empty or
     * partial.
     */
    public ArrayList<SignalRecord> queryAggregates(
            double minLat, double minLng,
            double maxLat, double maxLng,
            float zoomLevel
    ) {
        ArrayList<SignalRecord> list = new ArrayList<>();

        String query;

        SQLiteDatabase db = getReadDatabase();
        // Strict comparisons leave out points exactly on an edge, as in querySignalsInBounds.
        query = "SELECT * FROM agg_table_"+ (int)Math.ceil(zoomLevel) +
                " WHERE latitude < "+maxLat+ " AND latitude > "+minLat+" "+
                "AND longitude < "+maxLng+ " AND longitude > "+minLng;
        String queryEastSide = "SELECT * FROM agg_table_"+ (int)Math.ceil(zoomLevel) +
                " WHERE latitude < "+maxLat+ " AND latitude > "+minLat+" "+
                "AND longitude <= 180 AND longitude > "+minLng;
        String queryWestSide = "SELECT * FROM agg_table_"+ (int)Math.ceil(zoomLevel) +
                " WHERE latitude < "+maxLat+ " AND latitude > "+minLat+" "+
                "AND longitude < "+maxLng+ " AND longitude >= -180";
        Cursor cursor = null;

        // minLng above maxLng means the box crosses 180. For minLng 170 and maxLng -170, the east
        // query matches 170 < lng <= 180 and the west query matches -180 <= lng < -170.
        if (minLng > maxLng) {
            // Spans 180 degrees
            try {
                cursor = db.rawQuery(queryEastSide, null);

                if (cursor.moveToFirst()) {
                    do {
                        AggregatePoint aggregatePoint = new AggregatePoint();
                        aggregatePoint.id = cursor.getInt(cursor.getColumnIndex("id"));
                        aggregatePoint.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                        aggregatePoint.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                        aggregatePoint.accuracy = cursor.getFloat(cursor.getColumnIndex("accuracy"));
                        aggregatePoint.accuracyCount = cursor.getInt(cursor.getColumnIndex("accuracyCount"));
                        aggregatePoint.startTime = cursor.getLong(cursor.getColumnIndex("dateStart"));
                        aggregatePoint.endTime = cursor.getLong(cursor.getColumnIndex("dateEnd"));
                        aggregatePoint.providers = parseProviders(cursor.getString(cursor.getColumnIndex("providers")));
                        aggregatePoint.signalTotals = parseFloatList(cursor.getString(cursor.getColumnIndex("signalAverages")));
                        aggregatePoint.signalCounts = parseIntList(cursor.getString(cursor.getColumnIndex("signalCounts")));
                        list.add(aggregatePoint);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
                if (cursor != null) {
                    cursor.close();
                }
                // A failure in the east query returns only the east rows read before it, and the
                // west query is not run.
                return list;
            }

            // Second query
            try {
                cursor = db.rawQuery(queryWestSide, null);

                if (cursor.moveToFirst()) {
                    do {
                        AggregatePoint aggregatePoint = new AggregatePoint();
                        aggregatePoint.id = cursor.getInt(cursor.getColumnIndex("id"));
                        aggregatePoint.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                        aggregatePoint.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                        aggregatePoint.accuracy = cursor.getFloat(cursor.getColumnIndex("accuracy"));
                        aggregatePoint.accuracyCount = cursor.getInt(cursor.getColumnIndex("accuracyCount"));
                        aggregatePoint.startTime = cursor.getLong(cursor.getColumnIndex("dateStart"));
                        aggregatePoint.endTime = cursor.getLong(cursor.getColumnIndex("dateEnd"));
                        aggregatePoint.providers = parseProviders(cursor.getString(cursor.getColumnIndex("providers")));
                        aggregatePoint.signalTotals = parseFloatList(cursor.getString(cursor.getColumnIndex("signalAverages")));
                        aggregatePoint.signalCounts = parseIntList(cursor.getString(cursor.getColumnIndex("signalCounts")));
                        list.add(aggregatePoint);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            try {
                cursor = db.rawQuery(query, null);

                if (cursor.moveToFirst()) {
                    do {
                        AggregatePoint aggregatePoint = new AggregatePoint();
                        aggregatePoint.id = cursor.getInt(cursor.getColumnIndex("id"));
                        aggregatePoint.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                        aggregatePoint.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                        aggregatePoint.accuracy = cursor.getFloat(cursor.getColumnIndex("accuracy"));
                        aggregatePoint.accuracyCount = cursor.getInt(cursor.getColumnIndex("accuracyCount"));
                        aggregatePoint.startTime = cursor.getLong(cursor.getColumnIndex("dateStart"));
                        aggregatePoint.endTime = cursor.getLong(cursor.getColumnIndex("dateEnd"));
                        aggregatePoint.providers = parseProviders(cursor.getString(cursor.getColumnIndex("providers")));
                        aggregatePoint.signalTotals = parseFloatList(cursor.getString(cursor.getColumnIndex("signalAverages")));
                        aggregatePoint.signalCounts = parseIntList(cursor.getString(cursor.getColumnIndex("signalCounts")));
                        list.add(aggregatePoint);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return list;
    }

    /**
     * Saves the level list first, which replaces any earlier list, then creates one table per
     * level if it is missing. Tables for levels left out of the new list stay in the file. The id
     * column is filled by the caller, and saveAggregates relies on a duplicate id raising a
     * constraint error.
     */
    public void createAggregateTables(int[] zoomLevels) {
        saveZoomLevels(zoomLevels);
        final SQLiteDatabase db = getWriteDatabase();
        for (int zoomLevel : zoomLevels) {
            db.execSQL("CREATE TABLE IF NOT EXISTS agg_table_" + zoomLevel + "(" +
                    "    id                     INTEGER PRIMARY KEY, " +
                    "    latitude               REAL, " +
                    "    longitude              REAL, " +
                    "    dateStart              INTEGER, " +
                    "    dateEnd                INTEGER, " +
                    "    accuracy               FLOAT, " +
                    "    accuracyCount          INTEGER, " +
                    "    providers              TEXT, " +
                    "    signalAverages         TEXT, " +
                    "    signalCounts           TEXT" +
                    ")");
        }
        // Logs every table name and the saved levels under the tag "DatabaseCheck".
        logTableNames();
        Log.d("DatabaseCheck", "Zoom levels: "+getZoomLevels());
    }

    /**
     * Returns raw samples whose timeStamp lies in the closed range from timeStart to timeEnd, with
     * both ends included. The cast holds because readSignals only creates SignalSample objects.
     */
    public ArrayList<SignalSample> getSignalsInTimeRange(
            long timeStart,
            long timeEnd
    ) {
        ArrayList<SignalSample> list = new ArrayList<>();
        String query = "SELECT * FROM base_table WHERE timeStamp >= "+timeStart+" AND "+
                " timeStamp <= "+timeEnd;

        SQLiteDatabase db = getReadDatabase();

        for (SignalRecord record : readSignals(db.rawQuery(query, null))) {
            list.add((SignalSample) record);
        }
        return list;
    }

    /**
     * Builds the custom area tables on the handle passed in. onCreate and onUpgrade call it while
     * the helper is still opening, and there asking the helper for a handle fails. IF NOT EXISTS
     * leaves tables that already exist untouched.
     */
    public void createCustomTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS custom_area(" +
                "    id                     INTEGER PRIMARY KEY, " +
                "    poly                   TEXT, " +
                "    name                   TEXT," +
                "    accuracy               FLOAT, " +
                "    accuracyCount          INTEGER, " +
                "    providers              TEXT, " +
                "    signalAverages               TEXT," +
                "    signalCounts           TEXT," +
                "    firstPoint             INTEGER," +
                "    lastPoint              INTEGER" +
                ")");

        // The composite key allows one bucket row per area id, time metric and bucket start.
        // getCustomAreas reads timeMetric 0, 1 and 2 into the day, week and month maps.
        db.execSQL("CREATE TABLE IF NOT EXISTS custom_agg_table(" +
                "    id                     INTEGER, " +
                "    timeMetric             INTEGER, " +
                "    dateStart              INTEGER, " +
                "    dateEnd                INTEGER, " +
                "    accuracy               FLOAT, " +
                "    accuracyCount          INTEGER, " +
                "    providers              TEXT, " +
                "    signalAverages         TEXT, " +
                "    signalCounts           TEXT, " +
                "    PRIMARY KEY (id, timeMetric, dateStart)" +
                ")");
    }

    /**
     * Returns battery rate rows oldest first. 0 is day, 1 is week, 2 is the newest six months, and
     * 3 is every month. Values outside 0 to 3 give an empty list. The month table must already
     * exist, as created by onCreateHistoryTables.
     */
    public ArrayList<BatteryRate> getBatteryRates(int periodType) {
        ArrayList<BatteryRate> list = new ArrayList<>();

        if (periodType < 0 || periodType > 3) return list;

        String rowQuery = "SELECT * FROM day_battery_rate_table ORDER BY dateStart ASC";
        if (periodType == 1)
            rowQuery = "SELECT * FROM week_battery_rate_table ORDER BY dateStart ASC";
        else if (periodType == 2)
            rowQuery = "SELECT * FROM (SELECT * FROM month_battery_rate_table ORDER BY dateStart DESC LIMIT 6) ORDER BY dateStart ASC";
        else if (periodType == 3)
            rowQuery = "SELECT * FROM month_battery_rate_table ORDER BY dateStart ASC";

        final SQLiteDatabase db = getReadDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(rowQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    BatteryRate batteryRate = new BatteryRate();
                    batteryRate.id = cursor.getInt(cursor.getColumnIndex("id"));
                    batteryRate.startTime = cursor.getLong(cursor.getColumnIndex("dateStart"));
                    batteryRate.endTime = cursor.getLong(cursor.getColumnIndex("dateEnd"));
                    batteryRate.batteryDrainLevel = cursor.getInt(cursor.getColumnIndex("batteryDrainLevel"));
                    batteryRate.batteryDrainTime = cursor.getLong(cursor.getColumnIndex("batteryDrainTime"));
                    batteryRate.batteryChargeLevel = cursor.getInt(cursor.getColumnIndex("batteryChargeLevel"));
                    batteryRate.batteryChargeTime = cursor.getLong(cursor.getColumnIndex("batteryChargeTime"));
                    list.add(batteryRate);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Creates the three history tables and the three battery tables through the write handle.
     * onCreate does not call this, so it must be called after the database is open and before any
     * history or battery method. Repeated calls leave existing tables and rows untouched.
     */
    public void onCreateHistoryTables() {
        final SQLiteDatabase db = getWriteDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS day_history_table(" +
                "    id                     INTEGER PRIMARY KEY, " +
                "    latitude               REAL, " +
                "    longitude              REAL, " +
                "    dateStart              INTEGER, " +
                "    dateEnd                INTEGER, " +
                "    accuracy               FLOAT, " +
                "    accuracyCount          INTEGER, " +
                "    providers              TEXT, " +
                "    signalAverages         TEXT, " +
                "    signalCounts           TEXT" +
                ")");
        db.execSQL("CREATE TABLE IF NOT EXISTS week_history_table(" +
                "    id                     INTEGER PRIMARY KEY, " +
                "    latitude               REAL, " +
                "    longitude              REAL, " +
                "    dateStart              INTEGER, " +
                "    dateEnd                INTEGER, " +
                "    accuracy               FLOAT, " +
                "    accuracyCount          INTEGER, " +
                "    providers              TEXT, " +
                "    signalAverages         TEXT, " +
                "    signalCounts           TEXT" +
                ")");
        db.execSQL("CREATE TABLE IF NOT EXISTS month_history_table(" +
                "    id                     INTEGER PRIMARY KEY, " +
                "    latitude               REAL, " +
                "    longitude              REAL, " +
                "    dateStart              INTEGER, " +
                "    dateEnd                INTEGER, " +
                "    accuracy               FLOAT, " +
                "    accuracyCount          INTEGER, " +
                "    providers              TEXT, " +
                "    signalAverages         TEXT, " +
                "    signalCounts           TEXT" +
                ")");
        db.execSQL("CREATE TABLE IF NOT EXISTS day_battery_rate_table(" +
                "    id                     INTEGER PRIMARY KEY, " +
                "    dateStart              INTEGER, " +
                "    dateEnd                INTEGER, " +
                "    batteryDrainLevel      INTEGER, " +
                "    batteryDrainTime       INTEGER, " +
                "    batteryChargeLevel     INTEGER, " +
                "    batteryChargeTime      INTEGER " +
                ")");
        db.execSQL("CREATE TABLE IF NOT EXISTS week_battery_rate_table(" +
                "    id                     INTEGER PRIMARY KEY, " +
                "    dateStart              INTEGER, " +
                "    dateEnd                INTEGER, " +
                "    batteryDrainLevel      INTEGER, " +
                "    batteryDrainTime       INTEGER, " +
                "    batteryChargeLevel     INTEGER, " +
                "    batteryChargeTime     INTEGER " +
                ")");
        db.execSQL("CREATE TABLE IF NOT EXISTS month_battery_rate_table(" +
                "    id                     INTEGER PRIMARY KEY, " +
                "    dateStart              INTEGER, " +
                "    dateEnd                INTEGER, " +
                "    batteryDrainLevel      INTEGER, " +
                "    batteryDrainTime       INTEGER, " +
                "    batteryChargeLevel     INTEGER, " +
                "    batteryChargeTime      INTEGER " +
                ")");
    }

    /**
     * Returns the row with the given id from the table for ceil(zoomLevel). When no such row
     * exists it returns an AggregatePoint with default fields, not null. id is the primary key, so
     * at most one row matches.
     */
    public AggregatePoint getAggregate(float zoomLevel, int id) {
        String selectQuery;

        SQLiteDatabase db = getWriteDatabase();
        selectQuery = "SELECT * FROM agg_table_"+ (int)Math.ceil(zoomLevel) + " WHERE id = "+id;
        AggregatePoint aggregatePoint = new AggregatePoint();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    aggregatePoint.id = cursor.getInt(cursor.getColumnIndex("id"));
                    aggregatePoint.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                    aggregatePoint.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                    aggregatePoint.accuracy = cursor.getFloat(cursor.getColumnIndex("accuracy"));
                    aggregatePoint.accuracyCount = cursor.getInt(cursor.getColumnIndex("accuracyCount"));
                    aggregatePoint.startTime = cursor.getLong(cursor.getColumnIndex("dateStart"));
                    aggregatePoint.endTime = cursor.getLong(cursor.getColumnIndex("dateEnd"));
                    aggregatePoint.providers = parseProviders(cursor.getString(cursor.getColumnIndex("providers")));
                    aggregatePoint.signalTotals = parseFloatList(cursor.getString(cursor.getColumnIndex("signalAverages")));
                    aggregatePoint.signalCounts = parseIntList(cursor.getString(cursor.getColumnIndex("signalCounts")));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return aggregatePoint;
    }

    /**
     * Removes the area row and then all of its bucket rows. Both deletes match on the same integer
     * id.
     */
    public void deleteCustomArea(int id) {
        final SQLiteDatabase db = getWriteDatabase();
        db.delete("custom_area", "id="+id, null);
        db.delete("custom_agg_table", "id="+id, null);
    }

    /**
     * Returns history rows oldest first. With recentOnly, period 2 is cut to the six newest
     * months. Period 3, or 2 without recentOnly, reads every month. Rows whose start is not after
     * SignalMonitor.getPeriodStartMillis are dropped only after reading, so the six-row limit can
     * return fewer. Values outside 0 to 3 give an empty list. Errors are logged and the rows read
     * so far are returned.
     */
    public ArrayList<AggregatePoint> getHistory(int periodType, boolean recentOnly) {
        ArrayList<AggregatePoint> list = new ArrayList<>();

        if (periodType < 0 || periodType > 3) return list;

        String rowQuery = "SELECT * FROM day_history_table ORDER BY dateStart ASC";
        if (periodType == 1)
            rowQuery = "SELECT * FROM week_history_table ORDER BY dateStart ASC";
        else if (periodType == 2 && recentOnly)
            rowQuery = "SELECT * FROM (SELECT * FROM month_history_table ORDER BY dateStart DESC LIMIT 6) ORDER BY dateStart ASC";
        else if (periodType == 2 || periodType == 3)
            rowQuery = "SELECT * FROM month_history_table ORDER BY dateStart ASC";

        final SQLiteDatabase db = getReadDatabase();
        long cutoffTime = SignalMonitor.getPeriodStartMillis(periodType);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(rowQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    AggregatePoint aggregatePoint = new AggregatePoint();
                    aggregatePoint.id = cursor.getInt(cursor.getColumnIndex("id"));
                    aggregatePoint.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                    aggregatePoint.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                    aggregatePoint.accuracy = cursor.getFloat(cursor.getColumnIndex("accuracy"));
                    aggregatePoint.accuracyCount = cursor.getInt(cursor.getColumnIndex("accuracyCount"));
                    aggregatePoint.startTime = cursor.getLong(cursor.getColumnIndex("dateStart"));
                    aggregatePoint.endTime = cursor.getLong(cursor.getColumnIndex("dateEnd"));
                    aggregatePoint.providers = parseProviders(cursor.getString(cursor.getColumnIndex("providers")));
                    aggregatePoint.signalTotals = parseFloatList(cursor.getString(cursor.getColumnIndex("signalAverages")));
                    aggregatePoint.signalCounts = parseIntList(cursor.getString(cursor.getColumnIndex("signalCounts")));
                    if (aggregatePoint.startTime > cutoffTime)
                        list.add(aggregatePoint);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Removes every bucket row of the area while keeping the custom_area row itself.
     */
    public void deleteCustomAggregates(CustomArea area) {
        final SQLiteDatabase db = getWriteDatabase();
        ContentValues values = new ContentValues();
        db.delete("custom_agg_table", "id="+area.id, null);
    }

    /**
     * Picks the data source for a zoom. Above the largest stored level it returns raw samples.
     * Otherwise it uses the first stored level that is greater than or equal to the zoom, so the
     * stored levels must be ascending. With levels [8,12,16], zoom 10 reads agg_table_12 and zoom
     * 17 reads base_table. With no stored levels it returns raw samples too, as no aggregate
     * table exists then.
     */
    public ArrayList<SignalRecord> getSignalsInBoundsForZoom(
            double minLat, double minLng,
            double maxLat, double maxLng,
            int zoomLevel
    ) {
        ArrayList<SignalRecord> list = new ArrayList<>();

        ArrayList<Integer> zoomLevels = getZoomLevels();
        // The last saved level is taken as the largest. For levels [8,12,16], zoom 17 goes to raw
        // samples at this point.
        if (zoomLevels.isEmpty() || zoomLevel > zoomLevels.get(zoomLevels.size()-1)) {
            return querySignalsInBounds(minLat, minLng, maxLat, maxLng);
        }
        for (int i : zoomLevels) {
            if (zoomLevel <= i) {
                return queryAggregates(minLat, minLng, maxLat, maxLng, i);
            }
        }
        return list;
    }

    /**
     * Returns the raw signalAverages and signalCounts text of one month history row, unparsed.
     * When the row is missing or the query fails, it returns the two fixed fallback strings below.
     */
    public String[] getHistorySignalStrings(int id) {
        String selectQuery = "SELECT * FROM month_history_table WHERE id = "+id;

        final SQLiteDatabase db = getReadDatabase();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                String[] strings = new String[] {
                        cursor.getString(cursor.getColumnIndex("signalAverages")),
                        cursor.getString(cursor.getColumnIndex("signalCounts"))
                };
                return strings;
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return new String[] {
                "0,0,0,0,0,0,0", "0,0,0,0,0,0,0"
        };
    }

    /**
     * Deletes every month row whose end is at or after the cutoff. That includes a row that
     * started before the cutoff but ends after it.
     */
    public void deleteMonthHistoryFrom(Calendar cutoffTime) {
        final SQLiteDatabase db = getWriteDatabase();
        db.delete("month_history_table", "dateEnd  >= "+cutoffTime.getTimeInMillis(), null);
    }

    /**
     * Inserts each point into the table for ceil(zoomLevel). insertOrThrow is used so that an id
     * that already exists raises SQLiteConstraintException instead of being skipped. The existing
     * row is then merged with the new point through SignalHistoryAggregator.mergeBuckets,
     * keeping the stored dateStart and ending at the current time, and is written back by id.
     */
    public void saveAggregates(
            ArrayList<AggregatePoint> aggregatePoints,
            float zoomLevel
    ) {
        final SQLiteDatabase db = getWriteDatabase();
        ArrayList<AggregatePoint> consolidatedPoints;
        // Each point is inserted on its own. A conflict in one point only sends that point through
        // the merge path, and the loop goes on.
        for (AggregatePoint point : aggregatePoints) {
            ContentValues values = new ContentValues();
            values.put("id", point.getId());
            values.put("latitude", point.latitude);
            values.put("longitude", point.longitude);
            values.put("accuracy", point.accuracy);
            values.put("accuracyCount", point.accuracyCount);
            values.put("dateStart", point.startTime);
            values.put("dateEnd", point.endTime);
            values.put("providers", joinList(point.providers));
            values.put("signalAverages", joinList(point.signalTotals));
            values.put("signalCounts", joinList(point.signalCounts));
            try {
                db.insertOrThrow("agg_table_"+(int)Math.ceil(zoomLevel), null, values);
            } catch (SQLiteConstraintException e) {
                // Row already exists: merge with the stored aggregate
                consolidatedPoints = new ArrayList<>();
                consolidatedPoints.add(point);
                AggregatePoint existingPoint = getAggregate(zoomLevel, point.id);
                // Reassigning the loop variable does not change the caller's list, which still
                // holds the unmerged point. Only the database row receives the merged values.
                point = SignalHistoryAggregator.mergeBuckets(existingPoint, consolidatedPoints, existingPoint.startTime, System.currentTimeMillis());
                updateAggregate(point, zoomLevel);
            }
        }
    }

    /**
     * Appends a history row with an id from SQLite. The day table is kept to 7 rows and the week
     * table to 8. The month table has no cap. A historyType other than 0, 1 or 2 writes nothing.
     */
    public void insertHistory(AggregatePoint aggregatePoint, int historyType) {
        final SQLiteDatabase db = getWriteDatabase();

        ContentValues values = new ContentValues();
        values.put("latitude", aggregatePoint.latitude);
        values.put("longitude", aggregatePoint.longitude);
        values.put("accuracy", aggregatePoint.accuracy);
        values.put("accuracyCount", aggregatePoint.accuracyCount);
        values.put("dateStart", aggregatePoint.startTime);
        values.put("dateEnd", aggregatePoint.endTime);
        values.put("providers", joinList(aggregatePoint.providers));
        values.put("signalAverages", joinList(aggregatePoint.signalTotals));
        values.put("signalCounts", joinList(aggregatePoint.signalCounts));
        if (historyType == 0) {
            db.insert("day_history_table", null, values);
            // Checked after the insert, so a day table with 7 rows grows to 8 and then loses its
            // oldest row, leaving 7. Only one row is removed per call.
            if (DatabaseUtils.queryNumEntries(db, "day_history_table") > 7) {
                deleteOldestHistory(0);
            }
        }
        else if (historyType == 1) {
            db.insert("week_history_table", null, values);
            if (DatabaseUtils.queryNumEntries(db, "week_history_table") > 8) {
                deleteOldestHistory(1);
            }
        }
        else if (historyType == 2)
            db.insert("month_history_table", null, values);
    }

    /**
     * Saves a polygon as an area. Samples in its bounding box are loaded and kept only if inside
     * the polygon. They are summarised into the area row, then split into month, week and day
     * buckets. The returned id is the hash code of the encoded path, so the same path always gives
     * the same id.
     */
    public int saveCustomArea(List<LatLng> poly, String name) {
        final SQLiteDatabase db = getWriteDatabase();

        LatLngBounds bounds = buildBounds(poly);
        Log.d("Poly", "Rectangle: "+bounds.toString());
        String polyString = PolygonUtils.encodePath(poly);

        CustomArea area = new CustomArea();
        // Same encoded path, same id. Both custom tables are keyed on this value.
        area.id = polyString.hashCode();
        area.points = poly;
        area.name = name;

        // Populate area with signal points

        SignalHistoryAggregator historyAggregator = new SignalHistoryAggregator(context);
        ArrayList<SignalSample> consolidatedPoints = new ArrayList<>();

        ArrayList<SignalSample> points = queryPointsInBounds(
                poly,
                bounds
        );
        for (SignalSample signalPoint : points) {
            if (PolygonUtils.containsLatLng(new LatLng(
                            signalPoint.getLatitude(),
                            signalPoint.getLongitude()
                    ),
                    poly, true)) {
                consolidatedPoints.add(signalPoint);
            }
        }
        area = historyAggregator.aggregateArea(area, consolidatedPoints);

        ContentValues values2 = new ContentValues();
        values2.put("id", polyString.hashCode());
        values2.put("poly", polyString);
        values2.put("name", name);
        values2.put("accuracy", area.accuracy);
        values2.put("accuracyCount", area.accuracyCount);
        values2.put("signalAverages", joinList(area.signalAverages));
        values2.put("signalCounts", joinList(area.signalCounts));
        values2.put("firstPoint", area.firstPoint);
        values2.put("lastPoint", area.lastPoint);
        // Insert area into database
        db.insert("custom_area", null, values2);

        // Index points
        historyAggregator.indexAreaAggregates(area, consolidatedPoints);

        // Insert indexes
        ArrayList<CustomAggregate> aggregates = new ArrayList<>();
        aggregates.addAll(area.monthAggregates.values());
        aggregates.addAll(area.weekAggregates.values());
        aggregates.addAll(area.dayAggregates.values());

        ContentValues values3;
        // Each bucket is stored under the area id together with its own timeMetric and dateStart,
        // which makes up the composite key of custom_agg_table.
        for (CustomAggregate point : aggregates) {
            values3 = new ContentValues();
            values3.put("id", area.id);
            values3.put("timeMetric", point.timeMetric);
            values3.put("dateStart", point.dateStart);
            values3.put("dateEnd", point.dateEnd);
            values3.put("providers", point.providers);
            values3.put("accuracy", point.accuracy);
            values3.put("accuracyCount", point.accuracyCount);
            values3.put("signalAverages", joinList(point.signalAverages));
            values3.put("signalCounts", joinList(point.signalCounts));
            getWriteDatabase().insert("custom_agg_table", null, values3);
        }

        return area.id;
    }

    /**
     * Prunes old day and week buckets relative to a reference time, which is the later of the
     * newest stored bucket start and the current time. Month buckets, with timeMetric 2, are never
     * removed here.
     */
    public void deleteOldCustomAggregates() {
        final SQLiteDatabase db = getWriteDatabase();

        // Get latest aggregate start date
        long lastTime = -1;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT MAX(dateStart) FROM custom_agg_table", null);

            if (cursor.moveToFirst()) {
                lastTime = cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        // lastTime stays -1 only if the aggregate query returned no row at all. A newest bucket
        // start that is already in the past is also replaced by now.
        if (lastTime == -1 || lastTime < System.currentTimeMillis())
            lastTime = System.currentTimeMillis();

        // Start of week, seven weeks back
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        calendar.setTimeInMillis(lastTime);
        // Weeks are taken to start on Sunday whatever the default locale, so setting DAY_OF_WEEK
        // moves back to the Sunday of the current week.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The cutoff is Sunday midnight of the reference week, moved back seven weeks. With a
        // Wednesday reference, weekly buckets starting before the Sunday seven weeks before this
        // week's Sunday are deleted, leaving the current week and seven earlier ones.
        calendar.add(Calendar.WEEK_OF_YEAR, -7);
        db.delete("custom_agg_table", "dateStart < "+calendar.getTimeInMillis()+" AND timeMetric = 1", null);

        // Start of day, six days back
        calendar.setTimeInMillis(lastTime);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The cutoff is midnight of the reference day minus six days, so daily buckets for that
        // day and the six days before it remain.
        calendar.add(Calendar.DAY_OF_YEAR, -6);
        db.delete("custom_agg_table", "dateStart < "+calendar.getTimeInMillis()+" AND timeMetric = 0", null);
    }

    /**
     * Inserts each sample into base_table as its own row, then trims the table. NR and 5G values
     * are put only when non-null, so absent values stay NULL in their columns, and readSignals
     * leaves them at their defaults.
     */
    public void insertSignals(ArrayList<SignalSample> signalPoints) {
        final SQLiteDatabase db = getWriteDatabase();
        for (SignalSample signalPoint : signalPoints) {
            ContentValues values = new ContentValues();
            values.put("timeStamp", signalPoint.timeStamp);
            values.put("timeZone", signalPoint.timeZone);
            values.put("networkTypeString", signalPoint.networkTypeString);
            values.put("dbm", signalPoint.dbm);
            values.put("ecio", signalPoint.ecio);
            values.put("rsrp", signalPoint.rsrp);
            values.put("rsrq", signalPoint.rsrq);
            values.put("bitErrorRate", signalPoint.bitErrorRate);
            values.put("snr", signalPoint.snr);
            values.put("latitude", signalPoint.latitude);
            values.put("longitude", signalPoint.longitude);
            values.put("accuracy", signalPoint.accuracy);
            values.put("networkOperatorName", signalPoint.networkOperatorName);
            values.put("networkMnc", signalPoint.networkMnc);
            values.put("networkMcc", signalPoint.networkMcc);
            values.put("roaming", signalPoint.roaming);
            if (signalPoint.nrAsuLevel != null)
                values.put("nrAsuLevel", signalPoint.nrAsuLevel);
            if (signalPoint.nrCsiRsrp != null)
                values.put("nrCsiRsrp", signalPoint.nrCsiRsrp);
            if (signalPoint.nrCsiRsrq != null)
                values.put("nrCsiRsrq", signalPoint.nrCsiRsrq);
            if (signalPoint.nrCsiSinr != null)
                values.put("nrCsiSinr", signalPoint.nrCsiSinr);
            if (signalPoint.nrDbm != null)
                values.put("nrDbm", signalPoint.nrDbm);
            if (signalPoint.nrLevel != null)
                values.put("nrLevel", signalPoint.nrLevel);
            if (signalPoint.nrSsRsrp != null)
                values.put("nrSsRsrp", signalPoint.nrSsRsrp);
            if (signalPoint.nrSsRsrq != null)
                values.put("nrSsRsrq", signalPoint.nrSsRsrq);
            if (signalPoint.nrSsSinr != null)
                values.put("nrSsSinr", signalPoint.nrSsSinr);
            // ContentValues stores a Boolean as 1 or 0, which readSignals turns back into a
            // Boolean by comparing with 1.
            if (signalPoint.is5GConnected != null)
                values.put("is5GConnected", signalPoint.is5GConnected);
            if (signalPoint.isUsingCarrierAggregation != null)
                values.put("isUsingCarrierAggregation", signalPoint.isUsingCarrierAggregation);
            db.insert("base_table", null, values);
        }

        // Keep only the newest 75000 rows
        if (countBaseRows() > 75000) {
            // Ranking is by timeStamp, not by id. With 75010 rows, the 10 samples with the oldest
            // timeStamp are deleted, whatever order they were inserted in.
            db.execSQL("DELETE FROM base_table WHERE ID NOT IN (SELECT ID FROM base_table ORDER BY timeStamp DESC LIMIT 75000)");
        }
    }

    /**
     * Logs every table name found in sqlite_master under the tag "DatabaseCheck".
     * createAggregateTables calls it after creating tables.
     */
    public void logTableNames() {
        SQLiteDatabase db = getReadDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);

            if (cursor.moveToFirst()){
                while ( !cursor.isAfterLast() ) {
                    Log.d("DatabaseCheck", "Table name: "+cursor.getString(0));
                    cursor.moveToNext();
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy HH:mm");
    }

    // Signal Database Overrides

    @Override
    public void onCreate(SQLiteDatabase db) {synchronized (this) {
        synchronized (this) {
            // A fresh file gets base_table with the NR and 5G columns already present, the same
            // shape that onUpgrade gives older files. History, battery and aggregate tables are
            // not created here.
            db.execSQL("CREATE TABLE base_table(" +
                    "    id                     INTEGER PRIMARY KEY, " +
                    "    timeStamp              INTEGER, " +
                    "    timeZone               TEXT, " +
                    "    networkTypeString      TEXT, " +
                    "    dbm                    REAL, " +
                    "    ecio                   REAL, " +
                    "    rsrp                   REAL, " +
                    "    rsrq                   REAL, " +
                    "    bitErrorRate           REAL, " +
                    "    snr                    REAL, " +
                    "    latitude               REAL, " +
                    "    longitude              REAL, " +
                    "    accuracy               REAL, " +
                    "    networkOperatorName    TEXT, " +
                    "    networkMnc             INTEGER, " +
                    "    networkMcc             INTEGER, " +
                    "    roaming                INTEGER, " +
                    "    nrAsuLevel             INTEGER, " +
                    "    nrCsiRsrp              INTEGER, " +
                    "    nrCsiRsrq              INTEGER, " +
                    "    nrCsiSinr              INTEGER, " +
                    "    nrDbm                  INTEGER, " +
                    "    nrLevel                INTEGER, " +
                    "    nrSsRsrp               INTEGER, " +
                    "    nrSsRsrq               INTEGER, " +
                    "    nrSsSinr               INTEGER, " +
                    "    is5GConnected          INTEGER, " +
                    "    isUsingCarrierAggregation INTEGER " +
                    ")");

            // Passes the handle that is being created, because the helper cannot hand out another
            // handle during onCreate.
            createCustomTables(db);
        }
    }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps below run in order of version, so a file at version 1 gets the list rewrite
        // and then the new columns.
        Log.d("DBUpdate", "Old version: " + oldVersion + " New version: "+newVersion);

        // The zoom tables to rewrite come from preferences, so only levels saved by
        // createAggregateTables are touched. SQLite table names ignore case, so AGG_TABLE_ matches
        // agg_table_. With ||, "5,6" becomes "0,0,5,6", while a NULL list stays NULL.
        if (oldVersion < 2) {
            // Prepend two zero entries to the stored signal lists
            for (int zoomLevel : getZoomLevels())
                db.execSQL("UPDATE AGG_TABLE_" + zoomLevel + " SET signalAverages = "+
                        "'0,0,'" + " || signalAverages, signalCounts = "+
                        "'0,0,'" + " || signalCounts");

            db.execSQL("UPDATE day_history_table SET signalAverages = "+
                    "'0,0,'" + " || signalAverages, signalCounts = "+
                    "'0,0,'" + " || signalCounts");

            db.execSQL("UPDATE week_history_table SET signalAverages = "+
                    "'0,0,'" + " || signalAverages, signalCounts = "+
                    "'0,0,'" + " || signalCounts");

            db.execSQL("UPDATE month_history_table SET signalAverages = "+
                    "'0,0,'" + " || signalAverages, signalCounts = "+
                    "'0,0,'" + " || signalCounts");

            // Older files had no custom area tables, so they are created on the upgrade handle.
            createCustomTables(db);
        }

        // Rows already stored get NULL in each added column. readSignals can still read older
        // cursors because it checks for each NR column before using it.
        if(oldVersion < 3) {

            // Add 5G NR columns
            db.execSQL("ALTER TABLE base_table ADD COLUMN nrAsuLevel INTEGER");
            db.execSQL("ALTER TABLE base_table ADD COLUMN nrCsiRsrp INTEGER");
            db.execSQL("ALTER TABLE base_table ADD COLUMN nrCsiRsrq INTEGER");
            db.execSQL("ALTER TABLE base_table ADD COLUMN nrCsiSinr INTEGER");
            db.execSQL("ALTER TABLE base_table ADD COLUMN nrDbm INTEGER");
            db.execSQL("ALTER TABLE base_table ADD COLUMN nrLevel INTEGER");
            db.execSQL("ALTER TABLE base_table ADD COLUMN nrSsRsrp INTEGER");
            db.execSQL("ALTER TABLE base_table ADD COLUMN nrSsRsrq INTEGER");
            db.execSQL("ALTER TABLE base_table ADD COLUMN nrSsSinr INTEGER");
            db.execSQL("ALTER TABLE base_table ADD COLUMN is5GConnected INTEGER");
            db.execSQL("ALTER TABLE base_table ADD COLUMN isUsingCarrierAggregation INTEGER");
        }
    }

    /**
     * Writes the elements with commas between them and no trailing comma. Each element goes
     * through StringBuilder.append, so a float prints like "1.5" and a null prints "null". An
     * empty list gives "". The parse methods above read this format back.
     */
    public String joinList(ArrayList<?> objectList) {
        StringBuilder string = new StringBuilder();

        for (int i=0;i<objectList.size();i++) {
            if (i > 0) {
                string.append(",");
            }
            string.append(objectList.get(i));
        }

        return string.toString();
    }

    /**
     * Rewrites the summary fields of an existing area row matched by id. The polygon and the name
     * are not changed.
     */
    public void updateCustomArea(CustomArea area) {
        final SQLiteDatabase db = getWriteDatabase();

        ContentValues values2 = new ContentValues();
        values2.put("id", area.id);
        values2.put("accuracy", area.accuracy);
        values2.put("accuracyCount", area.accuracyCount);
        values2.put("signalAverages", joinList(area.signalAverages));
        values2.put("signalCounts", joinList(area.signalCounts));
        values2.put("firstPoint", area.firstPoint);
        values2.put("lastPoint", area.lastPoint);
        db.update("custom_area", values2, "id="+area.id, null);
    }

    /**
     * Updates only bucket rows that already exist for the same id, timeMetric and dateStart. A
     * bucket with no stored row changes nothing and is not inserted. rebuildCustomAreas uses isNew
     * to insert those instead.
     */
    public void updateCustomAggregates(CustomArea area) {
        ArrayList<CustomAggregate> aggregates = new ArrayList<>();
        aggregates.addAll(area.monthAggregates.values());
        aggregates.addAll(area.weekAggregates.values());
        aggregates.addAll(area.dayAggregates.values());
        for (CustomAggregate customAggregate : aggregates) {
            ContentValues values3 = new ContentValues();
            values3.put("id", area.id);
            values3.put("timeMetric", customAggregate.timeMetric);
            values3.put("dateStart", customAggregate.dateStart);
            values3.put("dateEnd", customAggregate.dateEnd);
            values3.put("providers", customAggregate.providers);
            values3.put("accuracy", customAggregate.accuracy);
            values3.put("accuracyCount", customAggregate.accuracyCount);
            values3.put("signalAverages", joinList(customAggregate.signalAverages));
            values3.put("signalCounts", joinList(customAggregate.signalCounts));
            getWriteDatabase().update(
                    "custom_agg_table",
                    values3,
                    "id="+area.id+" AND timeMetric = "+customAggregate.timeMetric+" AND dateStart = "+customAggregate.dateStart,
                    null
            );
        }
    }

    /**
     * Empties one history table. 1 is week, 2 or 3 is month, and any other value is day. The
     * battery tables are not touched.
     */
    public void clearHistory(int periodType) {
        final SQLiteDatabase db = getWriteDatabase();
        String rowQuery = "DELETE FROM day_history_table";
        if (periodType == 1)
            rowQuery = "DELETE FROM week_history_table";
        else if (periodType == 3 || periodType == 2)
            rowQuery = "DELETE FROM month_history_table";
        db.execSQL(rowQuery);
    }

    /**
     * Deletes one history row by id. A periodType other than 0, 1 or 2 falls back to the day
     * table.
     */
    public void deleteHistoryRecord(AggregatePoint point, int periodType) {
        final SQLiteDatabase db = getWriteDatabase();
        String rowQuery = "DELETE FROM day_history_table WHERE id = "+point.id;
        if (periodType == 0)
            rowQuery = "DELETE FROM day_history_table WHERE id = "+point.id;
        else if (periodType == 1)
            rowQuery = "DELETE FROM week_history_table WHERE id = "+point.id;
        else if (periodType == 2)
            rowQuery = "DELETE FROM month_history_table WHERE id = "+point.id;
        db.execSQL(rowQuery);
    }

    /**
     * Deletes every row but keeps the table, so later saves into that level still work without
     * calling createAggregateTables again.
     */
    public void deleteAggregateTable(int zoomLevel) {
        final SQLiteDatabase db = getWriteDatabase();
        db.delete("agg_table_"+(int)Math.ceil(zoomLevel), null, null);
    }

    /**
     * Reads the saved zoom list back in the order it was saved. For example "8,12,16," gives
     * [8,12,16]. When nothing was saved, it gives an empty list, and getSignalsInBoundsForZoom
     * then falls back to raw samples.
     */
    public ArrayList<Integer> getZoomLevels() {
        ArrayList<Integer> ints = new ArrayList<>();
        String levelString = preferences.getString(PREF_STORED_ZOOM_LEVELS, "");

        if (levelString.equals("")) return ints;

        String[] arrayString = levelString.split(",");

        int i;
        for (i = 0; i < arrayString.length; i++) {
            ints.add(Integer.parseInt(arrayString[i]));
        }

        return ints;
    }

    /**
     * Removes every aggregate whose start or end is at or after the cutoff, so a row that only
     * overlaps the cutoff is deleted too.
     */
    public void deleteAggregatesAfter(int zoomLevel, Calendar cutOffTime) {
        final SQLiteDatabase db = getWriteDatabase();
        db.delete("agg_table_"+(int)Math.ceil(zoomLevel), "dateStart >= "+cutOffTime.getTimeInMillis()+" OR dateEnd  >= "+cutOffTime.getTimeInMillis(), null);
    }

    /**
     * Overwrites the row with the highest id in the chosen table. The date columns are left as
     * they were. An empty table, or a historyType other than 0, 1 or 2, changes nothing.
     */
    public void updateHistory(
            AggregatePoint aggregatePoint,
            int historyType
    ) {
        final SQLiteDatabase db = getWriteDatabase();

        ContentValues values = new ContentValues();
        values.put("latitude", aggregatePoint.latitude);
        values.put("longitude", aggregatePoint.longitude);
        values.put("accuracy", aggregatePoint.accuracy);
        values.put("accuracyCount", aggregatePoint.accuracyCount);
        values.put("providers", joinList(aggregatePoint.providers));
        values.put("signalAverages", joinList(aggregatePoint.signalTotals));
        values.put("signalCounts", joinList(aggregatePoint.signalCounts));
        if (historyType == 0)
            db.update("day_history_table", values,
                    "id = (SELECT MAX(ID) FROM day_history_table)",
                    null);
        else if (historyType == 1)
            db.update("week_history_table", values,
                    "id = (SELECT MAX(ID) FROM week_history_table)",
                    null);
        else if (historyType == 2)
            db.update("month_history_table", values,
                    "id = (SELECT MAX(ID) FROM month_history_table)",
                    null);
    }

    /**
     * Sets the window used by padSignalString, then rewrites the signal lists of every row in the
     * table for this level. Rows are read in pages of 1000 and each row is updated by id. The
     * first failing page stops all remaining pages.
     */
    public void padAggregateSignals(int zoomLevel) {
        rangeStart.set(2021, Calendar.OCTOBER, 15, 0, 0, 0);
        rangeEnd.set(2021, Calendar.DECEMBER, 22, 0, 0, 0);

        SQLiteDatabase db = getReadDatabase();

        Cursor cursor = db.rawQuery(
                "SELECT COUNT(*) FROM agg_table_"+(int)Math.ceil(zoomLevel),
                null
        );
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();

        // Process the table in pages of 1000 rows
        for (int i = 0;i < count; i += 1000) {
            String query = "SELECT * FROM agg_table_"+(int)Math.ceil(zoomLevel)+" " +
                    "LIMIT "+(i)+",1000";
            try {
                cursor = getReadDatabase().rawQuery(query, null);

                ContentValues values;

                String average;
                String counts;
                int points;
                if (cursor.moveToFirst()) {
                    do {
                        // Holds the row id used in the update below.
                        points = cursor.getInt(cursor.getColumnIndex("id"));
                        long timeA = cursor.getLong(cursor.getColumnIndex("dateStart"));
                        long timeB = cursor.getLong(cursor.getColumnIndex("dateEnd"));
                        average = padSignalString(cursor.getString(cursor.getColumnIndex("signalAverages")), timeA, timeB);
                        counts = padSignalString(cursor.getString(cursor.getColumnIndex("signalCounts")), timeA, timeB);

                        values = new ContentValues();
                        values.put("signalAverages", average);
                        values.put("signalCounts", counts);

                        // Update table with new values
                        SQLiteDatabase db2 = getWriteDatabase();
                        db2.update("agg_table_"+(int)Math.ceil(zoomLevel), values,
                                "id = "+points, null);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Overwrites one history row chosen by id, leaving its dates as they were. Whenever the table
     * has rows, the scalar subquery yields the given id, so the WHERE clause matches the row with
     * that id.
     */
    public void updateHistoryAt(
            AggregatePoint aggregatePoint,
            int id,
            int historyType
    ) {
        final SQLiteDatabase db = getWriteDatabase();

        ContentValues values = new ContentValues();
        values.put("latitude", aggregatePoint.latitude);
        values.put("longitude", aggregatePoint.longitude);
        values.put("accuracy", aggregatePoint.accuracy);
        values.put("accuracyCount", aggregatePoint.accuracyCount);
        values.put("providers", joinList(aggregatePoint.providers));
        values.put("signalAverages", joinList(aggregatePoint.signalTotals));
        values.put("signalCounts", joinList(aggregatePoint.signalCounts));
        if (historyType == 0)
            db.update("day_history_table", values,
                    "id = (SELECT "+id+" FROM day_history_table)",
                    null);
        else if (historyType == 1)
            db.update("week_history_table", values,
                    "id = (SELECT "+id+" FROM week_history_table)",
                    null);
        else if (historyType == 2)
            db.update("month_history_table", values,
                    "id = (SELECT "+id+" FROM month_history_table)",
                    null);
    }

    /**
     * Writes every field of one aggregate to the row with the same id in the table for
     * ceil(zoomLevel). When no row has that id, nothing is written.
     */
    public void updateAggregate(AggregatePoint point, float zoomLevel) {
        final SQLiteDatabase db = getWriteDatabase();

        ContentValues values = new ContentValues();
        values.put("latitude", point.latitude);
        values.put("longitude", point.longitude);
        values.put("accuracy", point.accuracy);
        values.put("accuracyCount", point.accuracyCount);
        values.put("dateStart", point.startTime);
        values.put("dateEnd", point.endTime);
        values.put("providers", joinList(point.providers));
        values.put("signalAverages", joinList(point.signalTotals));
        values.put("signalCounts", joinList(point.signalCounts));
        db.update("agg_table_"+(int)Math.ceil(zoomLevel), values, "id="+point.id, null);
    }

    /**
     * Recomputes every stored area from the given samples. Each area keeps the samples inside its
     * polygon, and the summary and buckets are rebuilt and written. Old day and week buckets are
     * pruned at the end. The cost grows with the number of areas times the number of samples.
     */
    public void rebuildCustomAreas(
            ArrayList<SignalSample> signalPoints,
            SignalHistoryAggregator historyAggregator
    ) {
        final SQLiteDatabase db = getWriteDatabase();
        ArrayList<SignalSample> consolidatedPoints = new ArrayList<>();
        ContentValues values3;

        ArrayList<CustomArea> areas = getCustomAreas();

        for (CustomArea area : areas) {
            // The same list is reused for each area, so it is cleared first to stop points from
            // one area leaking into the next.
            consolidatedPoints.clear();
            for (SignalSample signalPoint : signalPoints) {
                if (PolygonUtils.containsLatLng(new LatLng(
                                signalPoint.getLatitude(),
                                signalPoint.getLongitude()
                        ),
                        area.points, true)) {
                    consolidatedPoints.add(signalPoint);
                }
            }

            // The values written just after are read from this same area object.
            historyAggregator.aggregateArea(area, consolidatedPoints);

            ContentValues values2 = new ContentValues();
            values2.put("id", area.id);
            values2.put("accuracy", area.accuracy);
            values2.put("accuracyCount", area.accuracyCount);
            values2.put("signalAverages", joinList(area.signalAverages));
            values2.put("signalCounts", joinList(area.signalCounts));
            values2.put("firstPoint", area.firstPoint);
            values2.put("lastPoint", area.lastPoint);
            getWriteDatabase().update("custom_area", values2, "id=" + area.id, null);

            // Index points
            historyAggregator.indexAreaAggregates(area, consolidatedPoints);

            // Insert new indexes, update existing ones
            ArrayList<CustomAggregate> aggregates = new ArrayList<>();
            aggregates.addAll(area.monthAggregates.values());
            aggregates.addAll(area.weekAggregates.values());
            aggregates.addAll(area.dayAggregates.values());

            for (CustomAggregate customAggregate : aggregates) {
                values3 = new ContentValues();
                values3.put("id", area.id);
                values3.put("timeMetric", customAggregate.timeMetric);
                values3.put("dateStart", customAggregate.dateStart);
                values3.put("dateEnd", customAggregate.dateEnd);
                values3.put("providers", customAggregate.providers);
                values3.put("accuracy", customAggregate.accuracy);
                values3.put("accuracyCount", customAggregate.accuracyCount);
                values3.put("signalAverages", joinList(customAggregate.signalAverages));
                values3.put("signalCounts", joinList(customAggregate.signalCounts));
                // Buckets already stored are updated on the composite key, and new ones are
                // inserted. Updating a bucket that has no row would change nothing.
                if (!customAggregate.isNew)
                    getWriteDatabase().update(
                            "custom_agg_table",
                            values3,
                            "id=" + area.id + " AND timeMetric=" + customAggregate.timeMetric + " AND dateStart= " + customAggregate.dateStart,
                            null
                    );
                else {
                    getWriteDatabase().insert(
                            "custom_agg_table",
                            null,
                            values3
                    );
                }
            }
        }
        // Runs once after every area is written, so buckets indexed above can be pruned in the
        // same call.
        deleteOldCustomAggregates();
    }

    /**
     * Writes each point to the row with the same id in the table for ceil(zoomLevel). Points with
     * no matching row are skipped, not inserted.
     */
    public void updateAggregates(
            ArrayList<AggregatePoint> aggregatePoints,
            float zoomLevel
    ) {
        final SQLiteDatabase db = getWriteDatabase();
        for (AggregatePoint point : aggregatePoints) {
            ContentValues values = new ContentValues();
            values.put("latitude", point.latitude);
            values.put("longitude", point.longitude);
            values.put("accuracy", point.accuracy);
            values.put("accuracyCount", point.accuracyCount);
            values.put("dateStart", point.startTime);
            values.put("dateEnd", point.endTime);
            values.put("providers", joinList(point.providers));
            values.put("signalAverages", joinList(point.signalTotals));
            values.put("signalCounts", joinList(point.signalCounts));
            db.update("agg_table_"+(int)Math.ceil(zoomLevel), values, "id="+point.id, null);
        }
    }

    /**
     * Integer twin of parseFloatArray with the same layout. With four types, ["7","8","9"] gives
     * [7,0,8,9].
     */
    public ArrayList<Integer> parseIntArray(String[] values) {
        ArrayList<Integer> list = new ArrayList<>();

        // Keep the first value, then insert a zero
        list.add(Integer.parseInt(values[0]));
        list.add(0);
        int j = 1;
        for (int i=1; (i+1) < SignalRecord.SIGNAL_TYPES.length; i++) {
            if (j >= values.length) break;
            list.add(Integer.parseInt(values[j]));
            j++;
        }
        while (list.size() < SignalRecord.SIGNAL_TYPES.length)
            list.add(0);

        return list;
    }

    /**
     * Loads every area with its polygon decoded and its month, week and day bucket maps filled.
     * That takes three extra queries per area while the outer cursor is still open.
     */
    public ArrayList<CustomArea> getCustomAreas() {
        ArrayList<CustomArea> list = new ArrayList<>();

        final SQLiteDatabase db = getReadDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM custom_area", null);

            if (cursor.moveToFirst()) {
                do {
                    CustomArea area = new CustomArea();
                    area.id = cursor.getInt(cursor.getColumnIndex("id"));
                    area.points = PolygonUtils.decode(cursor.getString(cursor.getColumnIndex("poly")));
                    area.name = cursor.getString(cursor.getColumnIndex("name"));
                    area.accuracy = cursor.getFloat(cursor.getColumnIndex("accuracy"));
                    area.accuracyCount = cursor.getInt(cursor.getColumnIndex("accuracyCount"));
                    area.signalAverages = parseFloatList(cursor.getString(cursor.getColumnIndex("signalAverages")));
                    area.signalCounts = parseIntList(cursor.getString(cursor.getColumnIndex("signalCounts")));
                    area.firstPoint = cursor.getLong(cursor.getColumnIndex("firstPoint"));
                    area.lastPoint = cursor.getLong(cursor.getColumnIndex("lastPoint"));

                    loadCustomAggregates(area.id, 2, area.monthAggregates);
                    loadCustomAggregates(area.id, 1, area.weekAggregates);
                    loadCustomAggregates(area.id, 0, area.dayAggregates);
                    list.add(area);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return list;
    }

    /**
     * Loads one area and its buckets by id. When no row matches, the CustomArea is returned with
     * default fields and empty maps, not null.
     */
    public CustomArea getCustomArea(int id) {
        CustomArea area = new CustomArea();

        String selectQuery = "SELECT * FROM custom_area WHERE id="+id;

        final SQLiteDatabase db = getReadDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    area.id = cursor.getInt(cursor.getColumnIndex("id"));
                    area.points = PolygonUtils.decode(cursor.getString(cursor.getColumnIndex("poly")));
                    area.name = cursor.getString(cursor.getColumnIndex("name"));
                    area.accuracy = cursor.getFloat(cursor.getColumnIndex("accuracy"));
                    area.accuracyCount = cursor.getInt(cursor.getColumnIndex("accuracyCount"));
                    area.signalAverages = parseFloatList(cursor.getString(cursor.getColumnIndex("signalAverages")));
                    area.signalCounts = parseIntList(cursor.getString(cursor.getColumnIndex("signalCounts")));
                    area.firstPoint = cursor.getLong(cursor.getColumnIndex("firstPoint"));
                    area.lastPoint = cursor.getLong(cursor.getColumnIndex("lastPoint"));

                    loadCustomAggregates(area.id, 2, area.monthAggregates);
                    loadCustomAggregates(area.id, 1, area.weekAggregates);
                    loadCustomAggregates(area.id, 0, area.dayAggregates);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return area;
    }

    /**
     * Fills the given map with the area's buckets of one time metric, keyed by dateStart. The map
     * is not cleared first, and a stored bucket replaces any entry with the same start.
     */
    public void loadCustomAggregates(
            int areaId,
            int timeMetric,
            HashMap<Long, CustomAggregate> aggregates
    ) {
        String selectQuery = "SELECT * FROM custom_agg_table WHERE id = "+areaId+" AND timeMetric = "+timeMetric;

        SQLiteDatabase db = getReadDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    CustomAggregate aggregatePoint = new CustomAggregate();
                    aggregatePoint.id = cursor.getInt(cursor.getColumnIndex("id"));
                    aggregatePoint.timeMetric = cursor.getInt(cursor.getColumnIndex("timeMetric"));
                    aggregatePoint.dateStart = cursor.getLong(cursor.getColumnIndex("dateStart"));
                    aggregatePoint.dateEnd = cursor.getLong(cursor.getColumnIndex("dateEnd"));
                    aggregatePoint.providers = cursor.getString(cursor.getColumnIndex("providers"));
                    aggregatePoint.accuracy = cursor.getFloat(cursor.getColumnIndex("accuracy"));
                    aggregatePoint.accuracyCount = cursor.getInt(cursor.getColumnIndex("accuracyCount"));
                    aggregatePoint.signalAverages = parseFloatList(cursor.getString(cursor.getColumnIndex("signalAverages")));
                    aggregatePoint.signalCounts = parseIntList(cursor.getString(cursor.getColumnIndex("signalCounts")));

                    aggregates.put(aggregatePoint.dateStart, aggregatePoint);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Finds the history row whose period contains the given time. Both bounds are strict, so a
     * time equal to dateStart or dateEnd matches nothing. It returns null when nothing matches,
     * and a type other than 1 or 2 reads the day table.
     */
    public AggregatePoint getHistoryForTime(Calendar date, int historyPeriodType) {
        SQLiteDatabase db = getReadDatabase();

        String query = "SELECT * FROM day_history_table WHERE " + date.getTimeInMillis() + " > dateStart AND "+date.getTimeInMillis() + " < dateEnd " +
                " LIMIT 1";
        if (historyPeriodType == 0)
            query = "SELECT * FROM day_history_table WHERE " + date.getTimeInMillis() + " > dateStart AND "+date.getTimeInMillis() + " < dateEnd " +
                    " LIMIT 1";
        else if (historyPeriodType == 1)
            query = "SELECT * FROM week_history_table WHERE " + date.getTimeInMillis() + " > dateStart AND "+date.getTimeInMillis() + " < dateEnd " +
                    " LIMIT 1";
        else if (historyPeriodType == 2)
            query = "SELECT * FROM month_history_table WHERE " + date.getTimeInMillis() + " > dateStart AND "+date.getTimeInMillis() + " < dateEnd " +
                    " LIMIT 1";

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);

            return readAggregate(cursor);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * The recent flag only changes period 2, which it cuts to the newest six months.
     */
    public ArrayList<AggregatePoint> getRecentHistory(int historyPeriodType) {
        return getHistory(historyPeriodType, true);
    }
}
