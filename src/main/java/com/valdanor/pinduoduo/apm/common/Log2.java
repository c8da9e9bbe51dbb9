package com.valdanor.pinduoduo.apm.common;

import android.util.Log;

import java.util.Locale;

/**
 * Logging of the apm modules: each level goes to the host's {@link ApmLogPrinter} when it hands one
 * over, else to android.util.Log under the caller's tag.
 */
public class Log2 {

    private static String format(String format, Object... args) {
        if (format == null) {
            return "";
        }
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(Locale.US, format, args);
        } catch (Throwable t) {
            return format;
        }
    }

    /** The host's printer, when it hands one over through its ApmConfig. */
    private static ApmLogPrinter printer() {
        return PapmContext.getInstance().getConfig().getLogPrinter();
    }

    private static String withCause(String msg, Throwable cause) {
        return cause == null ? String.valueOf(msg) : msg + "\n" + Log.getStackTraceString(cause);
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void verbose(String tag, String msg, Throwable cause) {
        Log.v(tag, withCause(msg, cause));
    }

    public static void trace(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        ApmLogPrinter printer = printer();
        if (printer != null) {
            printer.debug(tag, msg);
            return;
        }
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg, Throwable cause) {
        ApmLogPrinter printer = printer();
        if (printer != null) {
            printer.debug(tag, msg, cause);
            return;
        }
        Log.d(tag, withCause(msg, cause));
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void debugFormat(String tag, String format, Object... args) {
        debug(tag, format(format, args));
    }

    public static void info(String tag, String msg) {
        ApmLogPrinter printer = printer();
        if (printer != null) {
            printer.info(tag, msg);
            return;
        }
        Log.i(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg, Throwable cause) {
        ApmLogPrinter printer = printer();
        if (printer != null) {
            printer.info(tag, msg, cause);
            return;
        }
        Log.i(tag, withCause(msg, cause));
    }

    public static void infoFormat(String tag, String format, Object... args) {
        ApmLogPrinter printer = printer();
        if (printer != null) {
            printer.infoFormat(tag, format, args);
            return;
        }
        Log.i(tag, format(format, args));
    }

    public static void warn(String tag, String msg) {
        ApmLogPrinter printer = printer();
        if (printer != null) {
            printer.warn(tag, msg);
            return;
        }
        Log.w(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg, Throwable cause) {
        ApmLogPrinter printer = printer();
        if (printer != null) {
            printer.warn(tag, msg, cause);
            return;
        }
        Log.w(tag, withCause(msg, cause));
    }

    public static void warnWithCause(String tag, String msg, Throwable cause) {
        warn(tag, msg, cause);
    }

    public static void error(String tag, String msg) {
        ApmLogPrinter printer = printer();
        if (printer != null) {
            printer.error(tag, msg);
            return;
        }
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable cause) {
        ApmLogPrinter printer = printer();
        if (printer != null) {
            printer.error(tag, msg, cause);
            return;
        }
        Log.e(tag, withCause(msg, cause));
    }

    public static void e(String tag, String msg, Throwable cause) {
        error(tag, msg, cause);
    }

    public static void errorWithCause(String tag, String msg, Throwable cause) {
        error(tag, msg, cause);
    }

    public static void logException(String tag, String msg, Throwable cause) {
        error(tag, msg, cause);
    }

    public static void printError(String tag, String msg, Throwable cause) {
        error(tag, msg, cause);
    }

    public static void printStackTrace(String tag, String msg, Throwable cause) {
        warn(tag, msg, cause);
    }
}
