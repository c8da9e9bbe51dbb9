/*
 * Stores and reads per-key wall-clock timestamps in milliseconds in the SharedPreferences held by
 * PapmContext, so callers can ask whether an operation happened within a recent window. An empty
 * key is ignored on write and answered with the default or false on read.
 */
package com.valdanor.pinduoduo.apm.common.utils;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.PapmContext;

public class OperateTimeUtil {

    public static void recordOperateTime(String key, boolean needRightNow) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        try {
            // commit writes before returning, while apply queues the write; the value is always
            // the current time.
            SharedPreferences.Editor editor = PapmContext.getInstance().getSharedPrefs().edit().putLong(key, System.currentTimeMillis());
            if (needRightNow) {
                editor.commit();
            } else {
                editor.apply();
            }
        } catch (Exception e) {
            Log2.warnWithCause("Papm.PapmRecordUtil", "recordOperateTimeMs error.", e);
        }
    }

    public static long getLastOperateTime(String key, long defaultValue) {
        if (TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        try {
            return PapmContext.getInstance().getSharedPrefs().getLong(key, defaultValue);
        } catch (Exception e) {
            Log2.warnWithCause("Papm.PapmRecordUtil", "getLastOperateTimeMs error.", e);
            return defaultValue;
        }
    }

    public static boolean isOperatedWithin(String key, long durationMillis) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        // -1 marks a key that was never recorded or a failed read. A time stored 1000 ms ago with
        // durationMillis 5000 gives true, and a stored time in the future also gives true because
        // the difference is negative.
        long timestamp = getLastOperateTime(key, -1);
        if (timestamp == -1) {
            return false;
        }
        return System.currentTimeMillis() - timestamp < durationMillis;
    }
}
