/*
 * Opens one shared writable SQLite database for the app and builds or migrates its schema. getDB
 * lazily creates a single helper under double-checked locking and returns its writable database,
 * and opening it makes SQLiteOpenHelper call onCreate for a new file or onUpgrade when the stored
 * version is below DATABASE_VERSION. onCreate runs every statement in the DDL string-array
 * resource. onUpgrade walks each version above the stored one in order, running that version's
 * upgrade array resource; version 6 is built in code instead. A version with no case drops all
 * user tables and rebuilds them from the DDL array, which ends the migration.
 */
package uk.co.beldanor.lib.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Calendar;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.utils.AmberLog;

/**
 * Helper for accessing data base operations
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    /**
     * Marked volatile so that a thread passing the unlocked null check in getDB sees a fully built
     * helper, not a partly published one.
     */
    private static volatile DataBaseHelper sInstance = null;

    private static final String TAG = "DataBase";
    public static final String DATABASE_NAME = "amber.sqlite";
    /**
     * Raising this makes onUpgrade run every step from the stored version plus one up to this
     * value, so each new number needs its own case in the switch; otherwise the default branch
     * wipes and recreates all tables.
     */
    private static final int DATABASE_VERSION = 19;

    public static final String TABLE_CARDS = "cards";
    public static final String TABLE_HISTORY = "history";
    public static final String TABLE_LOCATIONS = "location";
    public static final String TABLE_MESSAGE_HISTORY = "message_history";

    public static final String TABLE_ACTIVE_BOOKING = "active_booking";
    final static String CREATE_ACTIVE_BOOKING_SQL =
            "CREATE TABLE IF NOT EXISTS active_booking  (" +
                    "    \"_id\" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                    "    \"id_history\" INTEGER NOT NULL,\n" +
                    "    \"bookingTime\" TEXT);";

    /**
     * The statement ends with a comparison operator, so a value must be appended before it is run,
     * as the version 6 step does with a millisecond timestamp; it copies each history row that is
     * not canceled and whose bookingTime is at or after that value.
     */
    final static String FILL_ACTIVE_BOOKING_SQL = "INSERT INTO " + TABLE_ACTIVE_BOOKING +
            " (id_history, bookingTime ) SELECT _id, bookingTime FROM " + TABLE_HISTORY +
            " t WHERE t.isCanceled=0 AND t.bookingTime >=";


    /**
     * Singleton
     */
    public static SQLiteDatabase getDB() {
        // The first check skips the lock once the helper exists; the second, inside the lock,
        // stops two threads that both saw null from each creating a helper.
        if(sInstance == null) {
            synchronized (DataBaseHelper.class) {
                if(sInstance == null) {
                    sInstance = new DataBaseHelper();
                }
            }
        }
        // The first call to getWritableDatabase is what triggers onCreate or onUpgrade, so schema
        // changes happen on the calling thread.
        return sInstance.getWritableDatabase();
    }

    /**
     * Hide constructor
     */
    private DataBaseHelper() {
        // Takes its context from AmberApp, so the application instance must exist before the first
        // getDB call.
        super(AmberApp.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {


        createTables(db);


    }

    private void createTables(SQLiteDatabase db) {
        // Each array element is run through a separate execSQL call, so every element must hold a
        // single SQL statement.
        String[] items = AmberApp.getInstance().getResources().getStringArray(R.array.DDL);

        for (String ddl : items) {
            db.execSQL(ddl);
        }

    }

    private void deleteTables(SQLiteDatabase db) {
        String[] columns = {"name"};
        // Lists only objects of type table, leaving out sqlite_sequence and android_metadata,
        // which SQLite and Android maintain themselves.
        Cursor cursor = db.query("sqlite_master", columns,  "type = ? AND NOT name = ? AND NOT name = ?", new String[]{"table", "sqlite_sequence", "android_metadata"}, null, null, null);
        while (cursor.moveToNext()) {
            AmberLog.i(TAG, "Deleted Table: " + cursor.getString(0));
            db.execSQL("DROP TABLE " + cursor.getString(0));
        }
        cursor.close();
    }

    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Upgrading database from " + oldVersion + " to " + newVersion + " version");
        // Starts one past the stored version so no step runs twice; for example, stored 4 and
        // target 19 run cases 5 through 19 in order, and each script can rely on the ones before
        // it having run.
        int currentVersion = oldVersion + 1;
        for (int i = currentVersion; i <= newVersion; i++) {
            switch (i) {
                case 2:
                    Log.i(TAG, "Executing script for upgrading DB to version 2");
                    runSqlScript(db, R.array.upgrade_2);
                    break;
                case 3:
                    Log.i(TAG, "Executing script for upgrading DB to version 3");
                    runSqlScript(db, R.array.upgrade_3);
                    break;
                case 4:
                    Log.i(TAG, "Executing script for upgrading DB to version 4");
                    runSqlScript(db, R.array.upgrade_4);
                    break;
                case 5:
                    Log.i(TAG, "Executing script for upgrading DB to version 5");
                    runSqlScript(db, R.array.upgrade_5);
                    break;
                case 6:
                    Log.i(TAG, "Executing script for upgrading DB to version 6");
                    db.execSQL(CREATE_ACTIVE_BOOKING_SQL);

                    // The cutoff is fifteen minutes before now, so a booking made at 11:50 still
                    // counts as active when the upgrade runs at 12:00, since its time is after
                    // 11:45.
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.MINUTE, -15);

                    String command =  FILL_ACTIVE_BOOKING_SQL + String.valueOf(calendar.getTimeInMillis());
                    db.execSQL(command);

                    break;
                case 7:
                    Log.i(TAG, "Executing script for upgrading DB to version 7");
                    runSqlScript(db, R.array.upgrade_7);
                    break;
                case 8:
                    Log.i(TAG, "Executing script for upgrading DB to version 8");
                    runSqlScript(db, R.array.upgrade_8);
                    break;
                case 9:
                    Log.i(TAG, "Executing script for upgrading DB to version 9");
                    runSqlScript(db, R.array.upgrade_9);
                    break;
                case 10:
                    Log.i(TAG, "Executing script for upgrading DB to version 10");
                    runSqlScript(db, R.array.upgrade_10);
                    break;
                case 11:
                    Log.i(TAG, "Executing script for upgrading DB to version 11");
                    runSqlScript(db, R.array.upgrade_11);
                    break;
                case 12:
                    Log.i(TAG, "Executing script for upgrading DB to version 12");
                    runSqlScript(db, R.array.upgrade_12);
                    break;
                case 13:
                    Log.i(TAG, "Executing script for upgrading DB to version 13");
                    runSqlScript(db, R.array.upgrade_13);
                    break;
                case 14:
                    Log.i(TAG, "Executing script for upgrading DB to version 14");
                    runSqlScript(db, R.array.upgrade_14);
                    break;
                case 15:
                    Log.i(TAG, "Executing script for upgrading DB to version 15");
                    runSqlScript(db, R.array.upgrade_15);
                    break;
                case 16:
                    Log.i(TAG, "Executing script for upgrading DB to version 16");
                    runSqlScript(db, R.array.upgrade_16);
                    break;
                case 17:
                    Log.i(TAG, "Executing script for upgrading DB to version 17");
                    runSqlScript(db, R.array.upgrade_17);
                    break;
                case 18:
                    Log.i(TAG, "Executing script for upgrading DB to version 18");
                    runSqlScript(db, R.array.upgrade_18);
                    break;
                case 19:
                    Log.i(TAG, "Executing script for upgrading DB to version 19");
                    runSqlScript(db, R.array.upgrade_19);
                    break;
                // After the tables are rebuilt from the DDL array the method returns, so no later
                // version step runs against the fresh schema.
                default:
                    Log.i(TAG, "Upgrading DB to default state");
                    deleteTables(db);
                    createTables(db);
                    return;
            }
        }
	}

    /**
     * Works like createTables, but for whichever array resource is passed; each element must be
     * one statement.
     */
    private void runSqlScript(SQLiteDatabase db , int resourceIdArraySqlScript) {
        String[] items = AmberApp.getInstance().getResources().getStringArray(resourceIdArraySqlScript);

        for (String ddl : items) {
            db.execSQL(ddl);
        }
    }
}
