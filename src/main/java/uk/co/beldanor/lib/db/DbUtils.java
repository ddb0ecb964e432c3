package uk.co.beldanor.lib.db;

import android.database.Cursor;

/**
 * Reads a column of the cursor's current row by name.
 */
public class DbUtils {

    public static String getString(Cursor c, String column) {
        return c.getString(c.getColumnIndex(column));
    }

    public static long getLong(Cursor c, String column) {
        return c.getLong(c.getColumnIndex(column));
    }

    /**
     * Booleans are stored as 1 or 0.
     */
    public static boolean getBoolean(Cursor c, String column) {
        return c.getInt(c.getColumnIndex(column)) == 1;
    }
}
