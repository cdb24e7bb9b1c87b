/*
 * Stores account and playback settings in one SQLite table inside a local database file, with each
 * row keyed by an autoincrement _id. open() must run first: it sets the shared static table name
 * and creates the helper, whose onCreate or onUpgrade builds the table when the file is new or its
 * version rises. After that, queryAll reads every row's settings columns, insertName adds a row,
 * and the update methods change one column of one row by id. close releases the connection.
 */
package app.autostart;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import app.touch.macro.Logger;

public class MyInfoDatabase {

    static String logTag = "MyInfoDb";

    private static String dbFileName = "MyInfo.db";
    /**
     * The field is static, so every instance shares it. It stays null until some instance calls
     * open, and the helper's callbacks read it through getTableName.
     */
    private static String tableName;

    private static String defaultTableName = "MyAccount";

    public static String idColumn = "_id";

    /**
     * Null until open runs, and every query, insert, update and close dereferences it.
     */
    private SQLiteDatabase database;
    private DbOpenHelper dbHelper;
    private Context context;

    public MyInfoDatabase(Context context) {
        this.context = context;
    }

    static String getDbFileName() {
        return dbFileName;
    }

    static String getTableName() {
        return tableName;
    }

    public void close() {
        Logger.logInfo(logTag, tableName + " Close");
        database.close();
    }

    public Cursor queryAll() {
        Logger.logInfo(logTag, "getAllEntries");
        Cursor c = null;
        try {
            // The order of this column list defines the cursor indices used by
            // AppSettings.loadSettings.
            c = database.query(
                    tableName,
                    new String[]{idColumn, "name", "agreement", "restart_when_charged", "play_mode", "auto_play_period", "play_arenna", "play_count", "win_width", "win_height", "raw_width", "raw_height", "status_bar_height", "convert_portrate", "play_auto_save"},
                    null, /* all records */
                    null,
                    null,
                    null,
                    null,
                    null);
        } catch (SQLiteException ex) {
            // Any SQLiteException, not only a missing table, leaves c null, so callers must handle
            // a null cursor. The message check only chooses whether to log.
            if (ex.getMessage().contains("no such table")) {
                Logger.logError(logTag, "Creating table " + tableName + "because it doesn't exist!");
            }
        }
        return c;
    }

    public long insertName(String name) {
        ContentValues args = new ContentValues();
        Logger.logInfo(logTag, "inserted");
        args.put("name", name);
        // Only name is set, so the other columns start as NULL. SQLiteDatabase.insert returns the
        // new row id, or -1 when the insert fails.
        return database.insert(tableName, null, args);
    }

    public MyInfoDatabase open() {
        String activeTableName = defaultTableName;
        Logger.logInfo(logTag, activeTableName + " Open");
        // Set before getWritableDatabase below, because that call may run onCreate or onUpgrade,
        // which read the table name through getTableName.
        tableName = activeTableName;
        dbHelper = new DbOpenHelper(context, dbFileName, null, DbOpenHelper.DATABASE_VERSION);
        // Opens or creates the file and compares its stored version with DATABASE_VERSION, calling
        // onCreate or onUpgrade as needed.
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public int updateInt(long id, String field, int value) {
        ContentValues args = new ContentValues();
        // The logged value is a literal ?, so the int written never appears in the log.
        Logger.logInfo(logTag, "updateField rowId=" + id + " field=" + field + " value=?");
        args.put(field, value);
        // field must name a column from the create statement. The where clause matches one _id,
        // and the result is the count of changed rows, 0 when no row has that id.
        return database.update(tableName, args, idColumn + "=" + id, null);
    }

    public int updateString(long id, String field, String value) {
        ContentValues args = new ContentValues();
        Logger.logInfo(logTag, "updateField rowId=" + id + " field=" + field + " value=" + value);
        args.put(field, value);
        return database.update(tableName, args, idColumn + "=" + id, null);
    }

    private class DbOpenHelper extends SQLiteOpenHelper {

        /**
         * Raising this number makes the next open run onUpgrade, which drops and recreates the
         * table.
         */
        static final int DATABASE_VERSION = 16;

        public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                            int version) {
            // The name, factory and version parameters are ignored; the file name and version
            // always come from the outer class and the constant.
            super(context, getDbFileName(), null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.logWarn(logTag, "DB onCreate");
            Logger.logInfo(logTag, getTableName() + " create");

            // Column names here must match the list queried in queryAll, since its cursor indices
            // depend on them.
            String str = "CREATE TABLE IF NOT EXISTS " + defaultTableName + "( _id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, agreement TEXT, restart_when_charged TEXT, " +
                    "play_mode INTEGER, auto_play_period INTEGER, play_arenna INTEGER, play_count INTEGER, win_width INTEGER, win_height INTEGER, raw_width INTEGER, raw_height INTEGER, status_bar_height INTEGER, convert_portrate TEXT, play_auto_save INTEGER)";
            db.execSQL(str);
            Logger.logWarn(logTag, "DB onCreate success");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.logWarn(logTag, "Upgrading DB from version" + oldVersion + " to"
                    + newVersion + ", which will destroy all old data");
            // Only a real version increase drops the table, which loses every stored row. onCreate
            // then recreates it, and IF NOT EXISTS makes that call harmless when nothing was
            // dropped.
            if(newVersion > oldVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + getTableName());
            }
            onCreate(db);
        }

    }
}
