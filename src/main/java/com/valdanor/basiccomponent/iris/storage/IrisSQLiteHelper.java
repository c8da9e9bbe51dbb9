/*
 * Creates and opens a per-process SQLite file holding the irisCallerInfo and irisStartInfo tables.
 * create derives the file name from the process suffix, so each process gets its own database.
 * onCreate runs once for a new file, onUpgrade is never reached because the version stays 1, and
 * onOpen turns on write-ahead logging each time the database opens.
 */
package com.valdanor.basiccomponent.iris.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.valdanor.basiccomponent.iris.IrisUtils;

class IrisSQLiteHelper extends SQLiteOpenHelper {

    /**
     * Example: a suffix of sync gives iris_downloader_sync_v12.db. The v12 belongs to the file
     * name only; the schema version handed to the helper is 1.
     */
    public static IrisSQLiteHelper create(Context context) {
        String processSuffix = IrisUtils.getProcessSuffix(context);

        IrisSQLiteHelper irisSQLiteHelper = new IrisSQLiteHelper(context,
                "iris_downloader_" + processSuffix + "_v12.db", null, 1);
        return irisSQLiteHelper;
    }

    private IrisSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Names here must match IrisInfoStore's constants. iris_id is the primary key in both
        // tables, so each task has at most one row per table, and flag columns default to 0 and
        // speed_limit to -1 when an insert leaves them out.
        String saveInfoSql = "CREATE TABLE IF NOT EXISTS irisCallerInfo(" +
                " iris_id TEXT PRIMARY KEY," +
                " inner_id INTEGER," +
                " url TEXT," +
                " filepath TEXT," +
                " filename VARCHAR," +
                " cache_filename TEXT," +
                " app_data TEXT," +
                " speed_limit INTEGER DEFAULT -1," +
                " status INTEGER," +
                " current_bytes BIGINT," +
                " total_bytes BITINT," +
                " priority INTEGER," +
                " callback_ui TINYINT(1) DEFAULT 0," +
                "verify_md5 TEXT," +
                " verify_key TEXT," +
                " timeout BIGINT," +
                " business VARCHAR," +
                "file_control_by_iris TINYINT(1) DEFAULT 0," +
                "max_connection_count INTEGER," +
                " last_modification BIGINT," +
                " wifi_required TINYINT(1) DEFAULT 0, " +
                "weak_reference TINYINT(1) DEFAULT 0," +
                " send_broadcast TINYINT(1) DEFAULT 0," +
                "connection_type INTEGER," +
                " headers TEXT )";
        sqLiteDatabase.execSQL(saveInfoSql);

        String startInfoSql = "CREATE TABLE IF NOT EXISTS irisStartInfo(" +
                " iris_id TEXT PRIMARY KEY," +
                " url TEXT," +
                " start_timestamp BIGINT," +
                " start_process TEXT," +
                " retry_count INTEGER," +
                " business TEXT)";
        sqLiteDatabase.execSQL(startInfoSql);

    }

    /**
     * With the version fixed at 1 in create, this callback is never triggered.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // nothing to do
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // From Jelly Bean on, the helper setting is also kept for later opens; on every system WAL
        // is turned on directly on the open database.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setWriteAheadLoggingEnabled(true);
            db.enableWriteAheadLogging();
        } else {
            db.enableWriteAheadLogging();
        }
    }
}
