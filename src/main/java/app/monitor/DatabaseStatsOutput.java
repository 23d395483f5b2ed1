package app.monitor;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.stats.db.AppSession;

import com.pelmelix.sdk.utility.M2SdkLogger;

/**
 * Writes the SDK database's size and each table's row count to the SDK log.
 */
public class DatabaseStatsOutput {
    private static final String TAG = "DatabaseStats";

    public static void outputDatabaseStats(Context context) {
        M2SdkLogger logger = M2SdkLogger.getLogger();
        AppSession session = AppSession.getInstance(context);
        logger.v(TAG, "Database size", Long.toString(session.getDatabaseSize()));
        SQLiteDatabase db = session.getReadableDatabase();
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'", null);
        while (tables.moveToNext()) {
            String table = tables.getString(0);
            Cursor count = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
            if (count.moveToFirst()) {
                logger.v(TAG, "Table rows", table + ": " + count.getLong(0));
            }
            count.close();
        }
        tables.close();
    }
}
