/*
 * Static entry point for lego logging: each helper forwards to one shared ILegoLog, which is
 * chosen when the class initializes by asking the host whether debug is enabled.
 */
package com.valdanor.pinduoduo.lego.log;

import com.valdanor.pinduoduo.lego.dependency.LegoDependency;

public class LegoLog {
    /**
     * Evaluated once at class initialization, so a later change to the host's debug flag does not
     * switch loggers; debug gives the broadcasting proxy, and otherwise the PLog-backed singleton
     * is used directly.
     */
    static ILegoLog logger = LegoDependency.getHost().isDebugEnabled() ? LegoLogBroadcaster.createProxyLogger() : PLogLogger.getInstance();

    public static ILegoLog getLogger() {
        return logger;
    }

    public static void error(String tag, String msg) {
        logger.e(tag, msg);
    }

    public static void error(String tag, String msg, Object... args) {
        logger.e(tag, msg, args);
    }

    public static void error(String tag, String msg, Throwable tr) {
        logger.e(tag, msg, tr);
    }

    public static void warn(String tag, String msg) {
        logger.w(tag, msg);
    }

    public static void info(String tag, String msg) {
        logger.i(tag, msg);
    }

    public static void info(String tag, String msg, Object... args) {
        logger.i(tag, msg, args);
    }

    public static void debug(String tag, String msg) {
        logger.d(tag, msg);
    }

    public static void debug(String tag, String msg, Object... args) {
        logger.d(tag, msg, args);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        logger.d(tag, msg, tr);
    }
}
