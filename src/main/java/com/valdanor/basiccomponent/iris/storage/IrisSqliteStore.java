/*
 * Wraps an SQLite helper so that inserts, deletes, updates and queries report failure as -1 or
 * null instead of throwing. The constructor opens the database once; if that throws, the helper
 * stays null and every operation returns its failure value at once. All operations are
 * synchronized on the store instance, and AttrBuilder assembles quoted key="value" text.
 */
package com.valdanor.basiccomponent.iris.storage;

import com.liulishuo.okdownload.core.Util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.valdanor.basiccomponent.iris.IrisLogger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;

/**
 * SQLite读写封装，出错时上报并返回-1或null。
 */
class IrisSqliteStore {
    /**
     * Null when opening the database failed in the constructor.
     */
    private IrisSQLiteHelper database;

    public IrisSqliteStore(Context context) {
        try {
            IrisSQLiteHelper helper = IrisSQLiteHelper.create(context);
            // Opening here makes a failure show up inside this try block; the field is assigned
            // only after the open succeeds.
            helper.getReadableDatabase();
            database = helper;
        } catch (Throwable e) {
            logError("create", Log.getStackTraceString(e));
        }
    }

    public static AttrBuilder builder() {
        return new AttrBuilder();
    }

    /**
     * Sends the stack trace to IrisLogger with the operation name in a map, and also writes it to
     * the local log.
     */
    private void logError(String operation, String msg) {
        HashMap<String, String> kv = new HashMap<>();
        NullSafeOps.safeMapPut(kv, "operation", operation);
        IrisLogger.e(6, msg, kv);
        Util.e("Iris.SQLiteImp", "SQLite Error:" + operation + " msg:" + msg, null);
    }

    /**
     * Returns the new row id, or -1 if the database is unavailable or the insert throws; the log
     * line shows the iris_id entry of values.
     */
    public synchronized long insert2(String table, ContentValues values) {
        if (this.database == null) {
            Util.e("Iris.SQLiteImp", "database not been created correctly", null);
            return -1L;
        }
        try {
            long ret = this.database.getWritableDatabase().insert(table, null, values);
            Util.e("Iris.SQLiteImp", "insert table:" + table
                    + " id:" + values.get("iris_id") + " result:" + ret, null);
            return ret;
        } catch (Exception e) {
            logError("insert", Log.getStackTraceString(e));
            return -1;
        }
    }

    /**
     * Returns the count of deleted rows, or -1 on failure, which here includes any Throwable; msg
     * only labels the log line.
     */
    public synchronized int delete2(String table, String selection, String msg) {
        if (database == null) {
            Util.e("Iris.SQLiteImp", "database not been created correctly", null);
            return -1;
        }

        // An empty selection becomes null, and a null where clause makes SQLite delete every row
        // of the table; the update method below turns an empty selection into null the same way,
        // which applies values to every row.
        selection = TextUtils.isEmpty(selection) ? null : selection;
        try {
            int ret = database.getWritableDatabase().delete(table, selection, null);

            Util.e("Iris.SQLiteImp", "delete table:" + table
                    + " selection:" + selection + " result:" + ret + " scene:" + msg, null);

            return ret;
        } catch (Throwable e) {
            logError("delete", Log.getStackTraceString(e));
            return -1;
        }
    }

    public synchronized int update2(String table, String selection, ContentValues values) {
        if (database == null) {
            Util.e("Iris.SQLiteImp", "database not been created correctly", null);
            return -1;
        }
        selection = TextUtils.isEmpty(selection) ? null : selection;
        try {
            int ret = database.getWritableDatabase().update(table, values, selection, null);
            Util.d("Iris.SQLiteImp", "update table:" + table
                    + " selection:" + selection + " result:" + ret
                    + " ContentValue:" + values.toString());
            return ret;
        } catch (Exception e) {
            logError("update", Log.getStackTraceString(e));
            return -1;
        }
    }

    /**
     * Returns an open cursor that the caller must close, or null on failure.
     */
    public synchronized Cursor query2(String table, String[] columns, String selection) {
        if (database == null) {
            Util.e("Iris.SQLiteImp", "database not been created correctly", null);
            return null;
        }
        selection = TextUtils.isEmpty(selection) ? null : selection;
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase().query(table, columns,
                    selection, null, null, null, null);
            Util.e("Iris.SQLiteImp", "select " + table
                    + " where " + selection + " result count:" + cursor.getCount(), null);
            return cursor;
        } catch (Exception e) {
            // The cursor is non-null here only if getCount threw after the query ran, so the open
            // cursor is closed before null is returned.
            if (cursor != null) {
                cursor.close();
            }
            logError("query", Log.getStackTraceString(e));
            return null;
        }
    }

    static class AttrBuilder {

        private final StringBuilder buffer = new StringBuilder();

        private AttrBuilder() {
        }

        /**
         * For example, key iris_id with value a"b gives iris_id="a""b"; a null value is appended
         * as the text null, and successive calls are joined with no separator.
         */
        public AttrBuilder append2(String key, String value) {
            // 值中的双引号需转义，避免拼接出的条件被篡改
            String escaped = value == null ? null : value.replace("\"", "\"\"");
            buffer.append(key).append("=\"")
                    .append(escaped).append("\"");
            return this;
        }

        public String build() {
            return buffer.toString();
        }
    }
}
