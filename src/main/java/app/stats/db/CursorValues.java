/*
 * Reads nullable double and float columns from a cursor, using an enum constant's ordinal as the
 * column index; a null cursor, null enum or SQL NULL gives null.
 */
package app.stats.db;

import android.database.Cursor;

public class CursorValues {

    public static Double getDoubleOrNull(Cursor c, Enum<?> fieldIndex) {
        if (c != null && fieldIndex != null && !c.isNull(fieldIndex.ordinal()))
            return c.getDouble(fieldIndex.ordinal());
        else
            return null;
    }

    public static Float getFloatOrNull(Cursor c, Enum<?> fieldIndex) {
        if (c != null && fieldIndex != null && !c.isNull(fieldIndex.ordinal()))
            return c.getFloat(fieldIndex.ordinal());
        else
            return null;
    }

}
