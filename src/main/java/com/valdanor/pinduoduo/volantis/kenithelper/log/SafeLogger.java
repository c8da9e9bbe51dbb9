/*
 * Static helpers that send a message to the core Logger at info or error level, skipping null or
 * empty messages.
 */
package com.valdanor.pinduoduo.volantis.kenithelper.log;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;

/**
 * 安全的Logger包装
 */
public class SafeLogger {

    public static void infoIfNotEmpty(String tag, String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        Logger.i(tag, message);
    }

    public static void errorIfNotEmpty(String tag, String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        Logger.e(tag, message);
    }

}
