package com.valdanor.pinduoduo.datasdk.dbOrm.dao;

import android.content.Context;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteFullException;

import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.datasdk.info.SdkStatReporter;
import com.valdanor.pinduoduo.datasdk.service.util.DataSdkLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Where the DAO wrappers hand the failures they catch: every failure is reported as a handled
 * exception; the ones that come from the database file itself (corrupt, can't be opened, disk
 * full) are also counted in the chat SDK's statistics under the account's identifier.
 */
class StringCallback {
    private static final long DATABASE_REPORT_ID = 92258;

    static void reportException(Throwable e) {
        CrashPlugin.getInstance().reportHandled(e);
    }

    static void handleDatabaseException(Context context, String uniqueId, Exception e) {
        String kind = databaseFailureKind(e);
        if (kind == null) {
            return;
        }
        DataSdkLogger.error("ChatDatabase", uniqueId + " database failure: " + kind);
        Map<String, String> tags = new HashMap<>();
        tags.put("event", "database_exception");
        tags.put("type", kind);
        Map<String, String> extras = new HashMap<>();
        extras.put("identifier", String.valueOf(uniqueId));
        extras.put("exception", String.valueOf(e.getMessage()));
        SdkStatReporter.report(DATABASE_REPORT_ID, tags, extras, null, null);
    }

    private static String databaseFailureKind(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SQLiteDatabaseCorruptException) {
                return "corrupt";
            }
            if (t instanceof SQLiteCantOpenDatabaseException) {
                return "cant_open";
            }
            if (t instanceof SQLiteFullException) {
                return "full";
            }
            if (t.getCause() == t) {
                break;
            }
        }
        return null;
    }
}
