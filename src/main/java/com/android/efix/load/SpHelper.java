/*
 * Wraps one SharedPreferences file per process, named "efix_sp_" plus the process name, and
 * creates it lazily. The async writers use apply and return before the write reaches disk, while
 * putIntSync uses commit and blocks until it does. clearRecordKeys removes every key that starts
 * with has_record_load_v_.
 */
package com.android.efix.load;

import android.app.PddActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.efix.EfixLogger;

import java.util.Map;
import java.util.Set;

class SpHelper {
    private static volatile SharedPreferences prefs;

    public static int getInt2(String key, int defVal) {
        return getPrefs().getInt(key, defVal);
    }

    public static void putIntAsync(String key, int val) {
        getPrefs().edit().putInt(key, val).apply();
    }

    public static void putIntSync(String key, int val) {
        // 同步
        getPrefs().edit().putInt(key, val).commit();
    }

    public static long getLong2(String key, long defVal) {
        return getPrefs().getLong(key, defVal);
    }

    public static void putLongAsync(String key, long val) {
        getPrefs().edit().putLong(key, val).apply();
    }

    public static boolean getBoolean2(String key, boolean defVal) {
        return getPrefs().getBoolean(key, defVal);
    }

    public static void putBooleanAsync(String key, boolean val) {
        getPrefs().edit().putBoolean(key, val).apply();
    }

    /**
     * Each matching key is removed with its own edit and apply, not one batched edit; null keys
     * are skipped.
     */
    public static void clearRecordKeys() {
        Map<String, ?> all = getPrefs().getAll();
        if (all == null) {
            return;
        }
        Set<String> keys = all.keySet();
        for (String key : keys) {
            if (key == null) {
                continue;
            }

            if (key.startsWith("has_record_load_v_")) {
                EfixLogger.info("Efix.sp", "clear key: " + key);
                getPrefs().edit().remove(key).apply();
            }
        }
    }

    /**
     * Double-checked locking: the volatile read skips the lock after the first call, and the
     * second null check inside the lock stops two threads from both creating the reference.
     */
    private static SharedPreferences getPrefs() {
        if (prefs == null) {
            synchronized (SpHelper.class) {
                if (prefs == null) {
                    String prefix = EfixUtils.getProcessName(PddActivityThread.getApplication());
                    prefs = PddActivityThread.getApplication().getSharedPreferences("efix_sp_" + prefix, Context.MODE_PRIVATE);
                }
            }
        }
        return prefs;
    }
}
