/*
 * Owns the SQLite store of pending events for the current process. A lazily created singleton
 * opens a database file and a key-value store, both named after the process suffix, then moves any
 * events still held in the key-value store into the table. Callers insert EventRecord rows, page
 * through them by url and priority, count them, and delete them by id, by url, or lowest
 * importance and oldest first. Both record queries go through readEvents, which turns a cursor
 * into records and closes it. Corruption closes and deletes the file, raises hasIOError and files
 * an error report; read failures are reported at most once a minute.
 */
package com.valdanor.station.appinit.core.event;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.melvetor.android.common.build.ProcessInfo;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.ErrorReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

import java.util.ArrayList;
import java.util.List;

// 负责数据库集中管理
public class EventDatabaseManager {

    private static final String TAG = "Event.Impl.EventDatabaseManager";
    /**
     * The single helper for this process's database file; every query and write asks it for a
     * readable or writable database.
     */
    private SQLiteOpenHelper databaseHelper;
    /**
     * Per-process key-value store whose keys are log ids and whose values are event JSON; it is
     * only read by migrateFromMmkv, which empties it.
     */
    private KvStore eventCache;

    /**
     * The order matters: the helper must exist before migration inserts rows, and eventCache must
     * be set before migrateFromMmkv reads it.
     */
    private EventDatabaseManager() {
        initDatabase();
        String processName = getProcessName();
        // A process named "com.app:push" gets the store "event_cache_push"; the main process has
        // no suffix and gets "event_cache_main".
        eventCache = KvStoreFactory.getStore(
                "event_cache_" + (TextUtils.isEmpty(processName) ?
                        "main" :
                        processName), false);
        migrateFromMmkv();
    }

    public static EventDatabaseManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * The holder class is loaded on the first getInstance call, and JVM class initialization
     * creates the instance exactly once, even under concurrent callers.
     */
    private static class SingletonHolder {

        private static final EventDatabaseManager instance =
                new EventDatabaseManager();
    }

    /**
     * Time of the last error that was actually reported; 0 means none yet. reportException uses it
     * to throttle reports.
     */
    private long lastErrorTimeMillis = 0L;



    /**
     * For size 3 this appends "?,?,?"; for size 0 it appends nothing.
     */
    private void appendPlaceholders(StringBuilder sb, int size) {
        for (int i = 0; i < size; i++) {
            sb.append("?");
            if (i < size - 1) {
                sb.append(",");
            }
        }
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                reportException(e);
            }
        }
    }

    /**
     * Returns null for a null cursor or when reading fails part-way, an empty list when there are
     * no rows, and otherwise one record per row. A missing column leaves that field as "" or 0.
     * The cursor is closed on every path.
     */
    private List<EventRecord> readEvents(Cursor cursor) {
        List<EventRecord> result = null;
        if (cursor != null) {
            try {
                result = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    String logId = "";
                    int logIdIdx = cursor.getColumnIndex("log_id");
                    if (logIdIdx >= 0) {
                        logId = cursor.getString(logIdIdx);
                    }
                    String url = "";
                    int urlIdx = cursor.getColumnIndex("url");
                    if (urlIdx >= 0) {
                        url = cursor.getString(urlIdx);
                    }
                    int priority = 0;
                    int priorityIdx = cursor.getColumnIndex("priority");
                    if (priorityIdx >= 0) {
                        priority = cursor.getInt(priorityIdx);
                    }
                    String eventString = "";
                    int eventStringIdx = cursor.getColumnIndex("event_string");
                    if (eventStringIdx >= 0) {
                        eventString = cursor.getString(eventStringIdx);
                    }
                    long time = 0;
                    int timeIdx = cursor.getColumnIndex("time");
                    if (timeIdx >= 0) {
                        time = cursor.getLong(timeIdx);
                    }
                    int importance = 0;
                    int importanceIdx = cursor.getColumnIndex("importance");
                    if (importanceIdx >= 0) {
                        importance = cursor.getInt(importanceIdx);
                    }
                    EventRecord record = new EventRecord();
                    record.setLogId(logId);
                    record.setUrl(url);
                    record.setPriority(priority);
                    record.setEventString(eventString);
                    record.setTime(time);
                    record.setImportance(importance);
                    result.add(record);
                }
            } catch (Exception e) {
                reportException(e);
                result = null;
            } finally {
                closeCursor(cursor);
            }
        } else {
            closeCursor(cursor);
        }
        return result;
    }

    /**
     * corruptionHandler is declared further down, but field initializers run before the
     * constructor body, so it is already set when the constructor calls this.
     */
    private void initDatabase() {
        databaseHelper =
                new EventDatabaseHelper(NewBaseApplication.getApplication(),
                        getDatabaseName(), null, 1,
                        corruptionHandler);
    }

    /**
     * A process suffix of "push" gives "event_data_push.db"; the main process gets
     * "event_data.db". deleteCorruptDatabase uses the same name, so it removes this exact file.
     */
    private String getDatabaseName() {
        String currentProcessName = getProcessName();
        return TextUtils.isEmpty(currentProcessName) ? "event_data.db" :
                "event_data_" + currentProcessName + ".db";
    }

    /**
     * Returns the text after the first colon, so "com.app:push:x" gives "push:x" and a name
     * without a colon gives "".
     */
    private String getProcessName() {
        String currentProcessName = ProcessInfo.currentProcessName;
        if (currentProcessName.contains(":")) {
            return SafeOperations.safeSubstring(currentProcessName,
                    currentProcessName.indexOf(":") + 1);
        }
        return "";
    }

    /**
     * Each key is parsed, inserted and then removed even when the insert fails, so a row that
     * cannot be inserted is logged and dropped rather than kept for another try. A log_id already
     * in the table makes insertOrThrow throw SQLException, which lands in that path.
     */
    private void migrateFromMmkv() {
        String[] keys = eventCache.getAllKeys();
        if (keys != null) {
            Logger.i(TAG,
                    "get event from MMKV: " + TextUtils.join(",", keys));
            for (String logId : keys) {
                EventRecord eventRecord =
                        JSONFormatUtils.fromJson(eventCache.getString(logId),
                        EventRecord.class);
                try {
                    insertEvent(eventRecord);
                } catch (SQLException e) {
                    Logger.e(TAG, "insert failed with log_id: " + logId);
                }
                eventCache.remove(logId);
            }
        }
    }

    /**
     * deleteDatabase exists only from API 16, so older devices keep the file. Any failure is only
     * logged.
     */
    private void deleteCorruptDatabase() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Logger.i(TAG, "deleteDatabaseWhenCorrupt");
                SQLiteDatabase.deleteDatabase(NewBaseApplication.getApplication()
                        .getDatabasePath(getDatabaseName()));
            }
        } catch (Exception e) {
            Logger.i(TAG, e);
        }
    }

    /**
     * Closes the corrupt handle first, so the file is not held open when onDatabaseCorrupt deletes
     * it; a failed close is logged and the deletion still goes ahead.
     */
    private final DatabaseErrorHandler corruptionHandler = new DatabaseErrorHandler() {
        @Override
        public void onCorruption(SQLiteDatabase dbObj) {
            Logger.e(TAG, "onCorruption");
            SQLiteDatabaseCorruptException corruptException =
                    new SQLiteDatabaseCorruptException(dbObj.getPath() + " onCorruption");
            try {
                dbObj.close();
            } catch (Exception closeError) {
                Logger.i(TAG, closeError);
            }
            EventDatabaseManager.this.onDatabaseCorrupt(corruptException);
        }
    };

    /**
     * hasIOError stays true until someone calls setHasIOError(false). The report uses error code
     * 118, distinct from the 119 that reportException sends.
     */
    public void onDatabaseCorrupt(SQLiteDatabaseCorruptException e) {
        Logger.e(TAG, e);
        setHasIOError(true);
        deleteCorruptDatabase();
        ErrorReport errorReport = new ErrorReport.ErrorReportBuilder()
                .withErrorCode(118).withModule(11140)
                .withErrorMsg(Log.getStackTraceString(e)).build();
        ITracker.PMMReport().reportError(errorReport);
    }

    /**
     * Returns one row for each distinct (url, priority) pair. SQLite fills the other, bare columns
     * from one row of each group.
     */
    public List<EventRecord> queryEventsGroupedByUrl() {
        return readEvents(databaseHelper.getReadableDatabase()
                .rawQuery("select * from event_data group by url, priority", null));
    }

    /**
     * Newest first, paged: limit 20 with offset 40 returns the 41st to 60th newest rows for that
     * url and priority. The numbers are bound as strings, and SQLite converts them for LIMIT and
     * OFFSET.
     */
    public List<EventRecord> queryEvents(String url, int priority, int limit,
                                         int offset) {
        return readEvents(
                databaseHelper.getReadableDatabase().rawQuery("select * from event_data where url = ? and priority = ? " + "order by time desc limit ? offset ?",
                        new String[]{url, String.valueOf(priority),
                        String.valueOf(limit), String.valueOf(offset)}));
    }

    /**
     * Removes the count rows that sort lowest by importance, and oldest among rows of equal
     * importance. For example, count 10 deletes the ten lowest-ranked rows.
     */
    public void deleteOldestEvents(int count) {
        databaseHelper.getWritableDatabase()
                .execSQL("delete from event_data where log_id in (select log_id from event_data order by importance, time limit ?)",
                        new String[]{String.valueOf(count)});
    }

    /**
     * A null list does nothing. For ["a","b"] this runs "delete from event_data where log_id in
     * (?,?)" with a and b as arguments.
     */
    public void deleteEventsByIds(List<String> logIdList) {
        if (logIdList != null) {
            int size = NullSafeOps.safeListSize(logIdList);
            StringBuilder sb = new StringBuilder();
            sb.append("delete from event_data where log_id in (");
            appendPlaceholders(sb, size);
            sb.append(")");
            databaseHelper.getWritableDatabase()
                    .execSQL(sb.toString(),
                            logIdList.toArray(new String[NullSafeOps.safeListSize(logIdList)]));
        }
    }

    public void deleteEventsByUrl(String url) {
        databaseHelper.getWritableDatabase().execSQL("delete from event_data where url = ?", new String[]{url});
    }

    /**
     * Returns 0 both for an empty table and when reading the count fails.
     */
    public int getEventCount() {
        int count = 0;
        Cursor cursor = databaseHelper.getReadableDatabase()
                .rawQuery("select count(log_id) from event_data", null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            } catch (Exception e) {
                reportException(e);
            } finally {
                closeCursor(cursor);
            }
        } else {
            closeCursor(cursor);
        }
        return count;
    }

    /**
     * A null record is ignored. A duplicate or null log_id breaks the table's constraints, and
     * insertOrThrow throws SQLException to the caller.
     */
    public void insertEvent(EventRecord eventRecord) {
        if (eventRecord != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("log_id", eventRecord.getLogId());
            contentValues.put("url", eventRecord.getUrl());
            contentValues.put("priority", eventRecord.getPriority());
            contentValues.put("event_string",
                    eventRecord.getEventString());
            contentValues.put("time", eventRecord.getTime());
            contentValues.put("importance", eventRecord.getImportance());
            databaseHelper.getWritableDatabase()
                    .insertOrThrow("event_data", null, contentValues);
        }
    }

    /**
     * Reports at most one exception per 60000 ms. An error at 0 s is logged and reported, one at
     * 30 s is dropped without even being logged, and one at 61 s is reported again.
     */
    public void reportException(Exception e) {
        long current = System.currentTimeMillis();
        if (lastErrorTimeMillis <= 0 || current - lastErrorTimeMillis >= 60000) {
            lastErrorTimeMillis = current;
            Logger.e(TAG, e);
            ErrorReport errorReport = new ErrorReport.ErrorReportBuilder()
                    .withErrorCode(119)
                    .withModule(11140)
                    .withErrorMsg(Log.getStackTraceString(e)).build();
            ITracker.PMMReport().reportError(errorReport);
        }
    }

    /**
     * Set by onDatabaseCorrupt; callers read it through isHasIOError.
     */
    private boolean hasIOError = false;

    public boolean isHasIOError() {
        return hasIOError;
    }

    public void setHasIOError(boolean hasIOError) {
        Logger.i(TAG, "setHasIOError " + hasIOError);
        this.hasIOError = hasIOError;
    }
}
