/*
 * Logs any exception it receives, but acts only on database corruption: if the remote flag allows
 * it, it deletes the whole "vita-database" file and reports whether the deletion succeeded.
 */
package com.valdanor.pinduoduo.arch.vita.database;

import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;

public class VitaDatabaseExceptionHandler {

    private static final String TAG = "Vita.VitaDatabaseExceptionHandler";

    // 捕获VitaDatabase的Exception，当发生Database Corrupt且配置开启时清除数据库文件
    public static void handleException(Exception e) {
        Logger.i(TAG, "handleException begin, exception: %s", e.getClass().getName());
        if (e instanceof SQLiteDatabaseCorruptException) {
            String deleteDatabaseRule = VitaContext.getConfigCenter().getExpValue("vita_database_delete_when_corrupt", "false");
            // Only the exact string "true" enables deletion; any other value, including the
            // "false" default used when the flag is unset, leaves the file in place.
            if (!TextUtils.equals("true", deleteDatabaseRule)) {
                return;
            }
            boolean hasDeleted = VitaContext.getApplication().deleteDatabase("vita-database");
            Logger.i(TAG, "handleException finish, exception: %s, has deleted: %s", e.getClass().getName(), hasDeleted);
            VitaContext.getModuleProvider().getReporter().reportCodeMessage(40, String.valueOf(hasDeleted));
        }
    }
}
