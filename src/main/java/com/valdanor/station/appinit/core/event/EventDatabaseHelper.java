/*
 * Opens the per-process event database and, when the file is first created, builds the event_data
 * table keyed by log_id, an index on (url, priority) and a bookkeeping table holding one fixed
 * row. EventDatabaseManager constructs it with version 1 and a corruption handler, so onUpgrade is
 * not called while the version stays 1.
 */
package com.valdanor.station.appinit.core.event;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EventDatabaseHelper extends SQLiteOpenHelper {
    public EventDatabaseHelper(Context context, String name,
                               SQLiteDatabase.CursorFactory factory, int version,
                               DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Exceptions are logged and rethrown here, so a failed create is rolled back and retried
        // on the next open.
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS `event_data` (`log_id` TEXT NOT NULL, `url` TEXT, `priority` INTEGER NOT NULL, `event_string` TEXT, `time` INTEGER NOT NULL, `importance` INTEGER NOT NULL, PRIMARY KEY(`log_id`))");
            // This statement has no IF NOT EXISTS and would fail if the index already existed. It
            // relies on SQLiteOpenHelper calling onCreate only for a database with no version
            // recorded yet.
            db.execSQL("CREATE  INDEX `index_event_data_url_priority` ON `event_data` (`url`, `priority`)");
            db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
            // INSERT OR REPLACE keeps exactly one row with id 42 however often this runs.
            db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"f611297f5472b4433df52891dc5d6705\")");
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


}
