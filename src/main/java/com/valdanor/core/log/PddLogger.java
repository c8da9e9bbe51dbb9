package com.valdanor.core.log;

/**
 * The log calls under their long and short names, written through Logger.
 */
public class PddLogger {

    public static void i(String tag, String msg) {
        Logger.i(tag, msg);
    }

    public static void i(String tag, String format, Object... args) {
        Logger.i(tag, format, args);
    }

    public static void i(String tag, String msg, Throwable throwable) {
        Logger.i(tag, msg, throwable);
    }

    public static void i(String tag, Throwable throwable) {
        Logger.i(tag, throwable);
    }

    public static void info(String tag, String msg) {
        Logger.i(tag, msg);
    }

    public static void info(String tag, String format, Object... args) {
        Logger.i(tag, format, args);
    }

    public static void info(String tag, String msg, Throwable throwable) {
        Logger.i(tag, msg, throwable);
    }

    public static void info(String tag, Throwable throwable) {
        Logger.i(tag, throwable);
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

    public static void error(String tag, String msg) {
        Logger.e(tag, msg);
    }

    public static void error(String tag, String format, Object... args) {
        Logger.e(tag, format, args);
    }

    public static void error(String tag, String msg, Throwable throwable) {
        Logger.e(tag, msg, throwable);
    }

    public static void error(String tag, Throwable throwable) {
        Logger.e(tag, throwable);
    }

    public static void warn(String tag, String msg) {
        Logger.w(tag, msg);
    }

    public static void warn(String tag, String format, Object... args) {
        Logger.w(tag, format, args);
    }

    public static void warn(String tag, String msg, Throwable throwable) {
        Logger.w(tag, msg, throwable);
    }

    public static void warn(String tag, Throwable throwable) {
        Logger.w(tag, throwable);
    }
}
