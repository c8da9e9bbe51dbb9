package com.valdanor.pinduoduo.kv;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;

/**
 * The factory's argument checks: a failed check is logged with its message and answers false,
 * so the caller takes its fallback instead of throwing.
 */
class PreConditions {

    static boolean checkNotEmpty(String value, String message) {
        if (TextUtils.isEmpty(value)) {
            Logger.e("MMKVCompat", message);
            return false;
        }
        return true;
    }

    static boolean checkNotNull(Object value, String message) {
        if (value == null) {
            Logger.e("MMKVCompat", message);
            return false;
        }
        return true;
    }
}
