package com.valdanor.core.c;

import com.valdanor.core.log.Logger;

/**
 * Log calls under short names (b debug, c info, d warn, e error), written through Logger.
 */
public class b_2 {

    public static void b(String tag, String msg) {
        Logger.d(tag, msg);
    }

    public static void b(String tag, String format, Object... args) {
        Logger.d(tag, format, args);
    }

    public static void b(String tag, String msg, Throwable throwable) {
        Logger.d(tag, msg, throwable);
    }

    public static void b(String tag, Throwable throwable) {
        Logger.d(tag, throwable);
    }

    public static void c(String tag, String msg) {
        Logger.i(tag, msg);
    }

    public static void c(String tag, String format, Object... args) {
        Logger.i(tag, format, args);
    }

    public static void c(String tag, String msg, Throwable throwable) {
        Logger.i(tag, msg, throwable);
    }

    public static void c(String tag, Throwable throwable) {
        Logger.i(tag, throwable);
    }

    public static void d(String tag, String msg) {
        Logger.w(tag, msg);
    }

    public static void d(String tag, String format, Object... args) {
        Logger.w(tag, format, args);
    }

    public static void d(String tag, String msg, Throwable throwable) {
        Logger.w(tag, msg, throwable);
    }

    public static void d(String tag, Throwable throwable) {
        Logger.w(tag, throwable);
    }

    public static void e(String tag, String msg) {
        Logger.e(tag, msg);
    }

    public static void e(String tag, String format, Object... args) {
        Logger.e(tag, format, args);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Logger.e(tag, msg, throwable);
    }

    public static void e(String tag, Throwable throwable) {
        Logger.e(tag, throwable);
    }
}
