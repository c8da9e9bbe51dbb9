/*
 * Maps IrisInfo records to rows of the irisCallerInfo SQLite table and records task starts in
 * irisStartInfo, all through one lazily created instance. The constructor opens IrisSqliteStore
 * only if DownloadManager already has a Context. Otherwise sqliteImp stays null for the life of
 * the singleton, and every method skips the database, returning null, -1, false or an empty list
 * where it has a result. toContentValues and fromCursor convert between IrisInfo and column
 * values, with headers kept as a Gson JSON string. The other methods build an iris_id filter with
 * IrisSqliteStore.builder and hand it to IrisSqliteStore; IrisInfo's write-through setters call
 * updateInteger, updateString and updateProgress.
 */
package com.valdanor.basiccomponent.iris.storage;

import com.liulishuo.okdownload.core.Util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdanor.basiccomponent.iris.DownloadManager;
import com.valdanor.basiccomponent.iris.IrisLogger;
import com.valdanor.basiccomponent.iris.IrisUtils;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IrisInfoStore {

    private static final String TAG = "Iris.SQLiteHelper";

    /**
     * Table names must match the CREATE TABLE statements in IrisSQLiteHelper.onCreate.
     */
    private static final String DB_TABLE_NAME2 = "irisCallerInfo";
    private static final String DB_START_TABLE_NAME = "irisStartInfo";

    /**
     * Column names must match the IrisSQLiteHelper schema and the literal names IrisInfo passes to
     * updateInteger and updateString.
     */
    private static final String COLUMN_IRIS_ID = "iris_id";
    private static final String COLUMN_INNER_ID = "inner_id";
    private static final String COLUMN_URL = "url";
    private static final String COLUMN_FILE_PATH = "filepath";
    private static final String COLUMN_FILE_NAME = "filename";
    private static final String COLUMN_CACHE_FILE_NAME = "cache_filename";
    private static final String COLUMN_APP_DATA = "app_data";
    private static final String COLUMN_STATUS = "status";
    private static final String COLUMN_CURRENT_BYTES = "current_bytes";
    private static final String COLUMN_TOTAL_BYTES = "total_bytes";
    private static final String COLUMN_LAST_MODIFICATION = "last_modification";
    private static final String COLUMN_SPEED_LIMIT = "speed_limit";
    private static final String COLUMN_WIFI_REQUIRED = "wifi_required";
    private static final String COLUMN_WEAK_REFERENCE = "weak_reference";
    private static final String COLUMN_CALLBACK_UI = "callback_ui";
    private static final String COLUMN_FILE_CONTROL_BY_IRIS = "file_control_by_iris";
    private static final String COLUMN_SEND_BROADCAST = "send_broadcast";
    private static final String COLUMN_VERIFY_MD5 = "verify_md5";
    private static final String COLUMN_VERIFY_KEY = "verify_key";
    private static final String COLUMN_TIMEOUT = "timeout";
    private static final String COLUMN_HEADERS = "headers";
    private static final String COLUMN_PRIORITY = "priority";
    private static final String COLUMN_BUSINESS = "business";
    private static final String COLUMN_CONNECTION_TYPE = "connection_type";
    private static final String COLUMN_MAX_CONNECTION_COUNT = "max_connection_count";
    /**
     * These three columns exist only in irisStartInfo.
     */
    private static final String COLUMN_START_TIMESTAMP = "start_timestamp";
    private static final String COLUMN_START_PROCESS_NAME = "start_process";
    private static final String COLUMN_RETRY_COUNT = "retry_count";

    /**
     * volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed instance.
     */
    private volatile static IrisInfoStore instance;

    /**
     * Assigned at most once, in the constructor; null means there is no database and each method
     * takes its fallback branch.
     */
    private IrisSqliteStore sqliteImp;

    /**
     * Runs only once, so DownloadManager must have its Context before the first getInstance call,
     * or the store stays without a database for good.
     */
    private IrisInfoStore() {
        Context context = DownloadManager.getContext();
        if (context != null) {
            sqliteImp = new IrisSqliteStore(context);
        } else {
            Util.e(TAG, "SQLite: Context is null, IrisDownloadService not initialed.", null);
            IrisLogger.d(4, "Context is null.");
        }
    }

    /**
     * The unsynchronised check keeps later calls lock-free, and the second check inside the lock
     * stops two threads that both saw null from each building an instance.
     */
    public static IrisInfoStore getInstance() {
        if (instance == null) {
            synchronized (IrisInfoStore.class) {
                if (instance == null) {
                    instance = new IrisInfoStore();
                }
            }
        }
        return instance;
    }

    /**
     * Booleans become 1 or 0, matching the TINYINT defaults in the schema and the == 1 checks in
     * fromCursor. irisPriority, minCallbackInterval and the memory-only flags are not written.
     */
    static ContentValues toContentValues(IrisInfo info) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_IRIS_ID, info.getIrisId());
        cv.put(COLUMN_INNER_ID, info.getInnerId());
        cv.put(COLUMN_URL, info.getUrl());
        cv.put(COLUMN_FILE_PATH, info.getFilepath());
        cv.put(COLUMN_FILE_NAME, info.getFileName());
        cv.put(COLUMN_CACHE_FILE_NAME, info.getCacheFilename());
        cv.put(COLUMN_APP_DATA, info.getAppData());
        cv.put(COLUMN_STATUS, info.getStatus());
        cv.put(COLUMN_CURRENT_BYTES, info.getCurrentBytes());
        cv.put(COLUMN_TOTAL_BYTES, info.getTotalBytes());
        cv.put(COLUMN_LAST_MODIFICATION, info.getLastModification());
        cv.put(COLUMN_SPEED_LIMIT, info.getSpeedLimit());
        cv.put(COLUMN_WIFI_REQUIRED, info.isWifiRequired() ? 1 : 0);
        cv.put(COLUMN_WEAK_REFERENCE, info.isWeakReference() ? 1 : 0);
        cv.put(COLUMN_CALLBACK_UI, info.isAutoCallbackToUIThread() ? 1 : 0);
        cv.put(COLUMN_FILE_CONTROL_BY_IRIS, info.isFileControlByIris() ? 1 : 0);
        cv.put(COLUMN_SEND_BROADCAST, info.isSendBroadcast() ? 1 : 0);
        cv.put(COLUMN_VERIFY_MD5, info.getVerifyMd5());
        cv.put(COLUMN_VERIFY_KEY, info.getVerifyKey());
        cv.put(COLUMN_TIMEOUT, info.getTimeout());
        // If Gson throws on the headers, the headers column is left out of the values and the
        // failure is logged, so the row can still be written without it.
        try {
            cv.put(COLUMN_HEADERS, IrisUtils.getGson().toJson(info.getHeaders()));
        } catch (Exception e) {
            String errorText = "put request error:" + NullSafeOps.safeExceptionMessage(e) + " request headers:" + info.getHeaders().toString();
            Util.e(TAG, errorText, null);
            IrisLogger.d(12, errorText);
        }
        cv.put(COLUMN_PRIORITY, info.getPriority());
        cv.put(COLUMN_BUSINESS, info.getBusiness());
        cv.put(COLUMN_CONNECTION_TYPE, info.getConnectionType());
        cv.put(COLUMN_MAX_CONNECTION_COUNT, info.getMaxConnectionCount());

        return cv;
    }

    /**
     * Reads the row at the cursor's current position, so the caller must move the cursor first.
     * Any failure, such as a column that getColumnIndexOrThrow cannot find or unreadable headers
     * JSON, makes it return null instead of a partial record.
     */
    private static IrisInfo fromCursor(Cursor cursor) {
        IrisInfo.Builder builder = new IrisInfo.Builder();

        try {
            Gson gson = IrisUtils.getGson();
            // The anonymous TypeToken keeps the Map<String, String> type arguments at runtime so
            // Gson can build a map of that type from the JSON text.
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            int headersColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_HEADERS);
            Map<String, String> headers = (Map<String, String>) gson.fromJson(cursor.getString(headersColumnIndex),
                    type);

            int irisIdColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_IRIS_ID);
            int innerIdIndex = cursor.getColumnIndexOrThrow(COLUMN_INNER_ID);
            int urlColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_URL);
            int filepathColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_FILE_PATH);
            int filenameColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_FILE_NAME);
            int cacheFileNameIndex = cursor.getColumnIndexOrThrow(COLUMN_CACHE_FILE_NAME);
            int statusColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_STATUS);
            int appDataColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_APP_DATA);
            int currentBytesColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_CURRENT_BYTES);
            int totalBytesColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_TOTAL_BYTES);
            int lastModificationColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_LAST_MODIFICATION);
            int speedLimitColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_SPEED_LIMIT);
            int isWifiRequiredColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_WIFI_REQUIRED);
            int isWeakReferenceColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_WEAK_REFERENCE);
            int isCallBackUiColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_CALLBACK_UI);
            int businessColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_BUSINESS);
            int isFileControlByIrisColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_FILE_CONTROL_BY_IRIS);
            int isSendBroadcastIndex = cursor.getColumnIndexOrThrow(COLUMN_SEND_BROADCAST);
            int maxConnectionCountIndex = cursor.getColumnIndexOrThrow(COLUMN_MAX_CONNECTION_COUNT);

            int connectionTypeIndex = cursor.getColumnIndexOrThrow(COLUMN_CONNECTION_TYPE);
            int priorityIndex = cursor.getColumnIndexOrThrow(COLUMN_PRIORITY);
            int verifyMD5Index = cursor.getColumnIndexOrThrow(COLUMN_VERIFY_MD5);
            int verifyKeyIndex = cursor.getColumnIndexOrThrow(COLUMN_VERIFY_KEY);

            int timeoutIndex = cursor.getColumnIndexOrThrow(COLUMN_TIMEOUT);

            // Flag columns count as true only when they hold exactly 1, mirroring the 1/0 written
            // by toContentValues.
            builder.setIrisId(cursor.getString(irisIdColumnIndex)).
                    setInnerId(cursor.getInt(innerIdIndex)).
                    setUrl(cursor.getString(urlColumnIndex)).
                    setFilepath(cursor.getString(filepathColumnIndex)).
                    setFileName(cursor.getString(filenameColumnIndex)).
                    setCacheFilename(cursor.getString(cacheFileNameIndex)).
                    setStatus(cursor.getInt(statusColumnIndex)).
                    setAppData(cursor.getString(appDataColumnIndex)).
                    setCurrentBytes(cursor.getLong(currentBytesColumnIndex)).
                    setTotalBytes(cursor.getLong(totalBytesColumnIndex)).
                    setLastModification(cursor.getLong(lastModificationColumnIndex)).
                    setSpeedLimit(cursor.getInt(speedLimitColumnIndex)).
                    setWifiRequired(cursor.getInt(isWifiRequiredColumnIndex) == 1).
                    setWeakReference(cursor.getInt(isWeakReferenceColumnIndex) == 1).
                    setCallbackUi(cursor.getInt(isCallBackUiColumnIndex) == 1).
                    setBusiness(cursor.getString(businessColumnIndex)).
                    setFileControlByIris(cursor.getInt(isFileControlByIrisColumnIndex) == 1).
                    setSendBroadcast(cursor.getInt(isSendBroadcastIndex) == 1).
                    setMaxConnectionCount(cursor.getInt(maxConnectionCountIndex)).
                    setConnectionType(cursor.getInt(connectionTypeIndex)).
                    setHeaders(headers).
                    setPriority(cursor.getInt(priorityIndex)).
                    setVerifyMd5(cursor.getString(verifyMD5Index)).
                    setVerifyKey(cursor.getString(verifyKeyIndex)).
                    setTimeout(cursor.getLong(timeoutIndex));
        } catch (Exception e) {
            String errorText = "makeIrisInfo error:" + NullSafeOps.safeExceptionMessage(e);
            Util.e(TAG, errorText, null);
            return null;
        }
        return builder.build();
    }

    /**
     * Writes every column produced by toContentValues; iris_id is the table's primary key, so each
     * task id can have only one row.
     */
    public void insertIrisInfo(IrisInfo irisInfo) {
        if (sqliteImp != null) {
            sqliteImp.insert2(DB_TABLE_NAME2, toContentValues(irisInfo));
        } else {
            Util.e(TAG, "insert task:[" + irisInfo.getIrisId() + "] failed , irisSQLiteImp is null", null);
        }
    }

    /**
     * Records when and in which process a task started. retry_count is not set here, so it stays
     * NULL until updateRetryCount writes it.
     */
    public void insertStartInfo(IrisInfo irisInfo, long startTimeStamp, String serviceName) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_IRIS_ID, irisInfo.getIrisId());
        contentValues.put(COLUMN_URL, irisInfo.getUrl());
        contentValues.put(COLUMN_START_TIMESTAMP, startTimeStamp);
        contentValues.put(COLUMN_START_PROCESS_NAME, serviceName);
        contentValues.put(COLUMN_BUSINESS, irisInfo.getBusiness());
        if (sqliteImp != null) {
            sqliteImp.insert2(DB_START_TABLE_NAME, contentValues);
        } else {
            Util.e(TAG, "insert2 task:[" + irisInfo.getIrisId() + "] failed , irisSQLiteImp is null", null);
        }
    }

    /**
     * Removes the irisStartInfo row for this id, passing the fixed text removeStartInfo in the
     * slot where removeIrisInfo passes its errorCode.
     */
    public void deleteStartInfo(String irisId) {
        if (sqliteImp != null) {
            IrisSqliteStore.AttrBuilder builder = IrisSqliteStore.builder().
                    append2(COLUMN_IRIS_ID, irisId);
            sqliteImp.delete2(DB_START_TABLE_NAME, builder.build(), "removeStartInfo");
        } else {
            Util.e(TAG, "delete task:[" + irisId + "] failed , irisSQLiteImp is null", null);
        }
    }



    /**
     * Returns null when there is no database, the query gives no cursor, or fromCursor fails. Only
     * the first row is read, and since iris_id is the primary key there is at most one.
     */
    public IrisInfo getIrisInfo(String irisId) {
        IrisInfo irisInfo = null;
        if (sqliteImp != null) {
            IrisSqliteStore.AttrBuilder builder = IrisSqliteStore.builder().
                    append2(COLUMN_IRIS_ID, "" + irisId);
            Cursor cursor = sqliteImp.query2(DB_TABLE_NAME2, null, builder.build());
            if (cursor != null) {
                // The cursor is moved to its first row before fromCursor reads it, and it is
                // closed right after whether or not a record was built.
                cursor.moveToFirst();
                irisInfo = fromCursor(cursor);
                Util.e(TAG, "getIrisDownloadInfo cursor count:" + cursor.getCount(), null);
                cursor.close();
            }
        }
        return irisInfo;
    }

    /**
     * 数据库或查询结果不可用时返回-1
     */
    public int countByField(String field, Object value) {
        // field is used as the column name and value is turned into a String with "" +, so
        // countByField("status", 3) hands the pair status and "3" to the filter builder.
        if (sqliteImp != null) {
            IrisSqliteStore.AttrBuilder builder = IrisSqliteStore.builder().
                    append2(field, "" + value);
            // Only iris_id is projected because nothing but the row count is used.
            Cursor cursor = sqliteImp.query2(DB_TABLE_NAME2, new String[]{COLUMN_IRIS_ID}, builder.build());
            if (cursor != null) {
                int count = cursor.getCount();
                cursor.close();
                return count;
            }
        }
        return -1;
    }

    /**
     * Selects rows whose last_modification is at or before expireTimestamp, e.g. 5000 matches rows
     * stamped 5000 or earlier. Rows that fromCursor cannot read are skipped, and an exception ends
     * the scan and returns whatever was collected so far.
     */
    public List<IrisInfo> getExpiredInfos(long expireTimestamp) {
        List<IrisInfo> result = new ArrayList<>();
        try {
            if (sqliteImp != null) {
                // The timestamp is a long, so putting it straight into the selection text needs no
                // quoting.
                String selection = COLUMN_LAST_MODIFICATION + " <= " + expireTimestamp;
                Cursor cursor = sqliteImp.query2(DB_TABLE_NAME2, null, selection);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        // moveToNext past the last row makes isAfterLast true, which ends the loop
                        // after every row has been visited.
                        while (!cursor.isAfterLast()) {
                            IrisInfo irisInfo = fromCursor(cursor);
                            if (irisInfo != null) {
                                result.add(irisInfo);
                            }
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
            }
        } catch (Exception e) {
            String error = "getExpiredInfo error:" + NullSafeOps.safeExceptionMessage(e);
            Util.e(TAG, error, null);
        }
        return result;
    }

    /**
     * key is a column name chosen by the caller, as in IrisInfo.setStatus; only the row with this
     * iris_id is updated, and the result of update2 is logged.
     */
    public void updateInteger(String irisId, String key, int value) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(key, value);

        if (sqliteImp != null) {
            long updateAff = sqliteImp.update2(DB_TABLE_NAME2,
                    IrisSqliteStore.builder().append2(COLUMN_IRIS_ID, irisId).build(),
                    contentValues);
            Util.e(TAG, "updateInteger: id:" + irisId + " key:" + key + " value:" + value + " result:" + updateAff, null);
        } else {
            Util.e(TAG, "updateInteger task:[" + irisId + "] failed , irisSQLiteImp is null", null);
        }
    }

    /**
     * Same as updateInteger but for text columns; a null value goes into ContentValues as SQL
     * NULL.
     */
    public void updateString(String irisId, String key, String value) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(key, value);

        if (sqliteImp != null) {
            long updateAff = sqliteImp.update2(DB_TABLE_NAME2,
                    IrisSqliteStore.builder().append2(COLUMN_IRIS_ID, irisId).build(),
                    contentValues);
            Util.e(TAG, "updateString: id:" + irisId + " key:" + key + " value:" + value + " result:" + updateAff, null);
        } else {
            Util.e(TAG, "updateString task:[" + irisId + "] failed , irisSQLiteImp is null", null);
        }
    }

    /**
     * Writes the three progress columns together in one update2 call; IrisInfo.updateProgress
     * supplies the timestamp it also keeps in memory.
     */
    public void updateProgress(String irisId, long currentBytes, long totalBytes, long lastModification) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_CURRENT_BYTES, currentBytes);
        contentValues.put(COLUMN_TOTAL_BYTES, totalBytes);
        contentValues.put(COLUMN_LAST_MODIFICATION, lastModification);

        if (sqliteImp != null) {
            sqliteImp.update2(DB_TABLE_NAME2,
                    IrisSqliteStore.builder().append2(COLUMN_IRIS_ID, irisId).build(),
                    contentValues);
        } else {
            Util.e(TAG, "updateString task:[" + irisId + "] failed , irisSQLiteImp is null", null);
        }
    }

    /**
     * Targets irisStartInfo, not irisCallerInfo, so it only changes anything once insertStartInfo
     * has created the row for this id.
     */
    public void updateRetryCount(String irisId, int retryCount) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_RETRY_COUNT, retryCount);

        if (sqliteImp != null) {
            long updateAff = sqliteImp.update2(DB_START_TABLE_NAME,
                    IrisSqliteStore.builder().append2(COLUMN_IRIS_ID, irisId).build(),
                    contentValues);
            Util.e(TAG, "updateRetryCount: id:" + irisId + " value:" + retryCount + " result:" + updateAff, null);
        } else {
            Util.e(TAG, "updateRetryCount task:[" + irisId + "] failed , irisSQLiteImp is null", null);
        }
    }

    /**
     * Returns true when delete2 returns anything other than -1, and false when it returns -1 or
     * there is no database; errorCode is only passed on to delete2.
     */
    public boolean removeIrisInfo(String irisId, String errorCode) {
        boolean result = false;
        if (sqliteImp != null) {
            long removeId = sqliteImp.delete2(DB_TABLE_NAME2,
                    IrisSqliteStore.builder().append2(COLUMN_IRIS_ID, irisId).build(),
                    errorCode);
            result = removeId != -1;
        } else {
            Util.e(TAG, "remove task[" + irisId + "] failed, irisSQLiteImp is null.", null);
        }
        return result;
    }

}
