/*
 * Static logging front end: each level method forwards to one shared LogPrinter with the matching
 * android.util.Log priority, and the printer decides what is shown.
 */
package cc.dorteza.ipcinvoker.util;

import android.util.Log;

import cc.dorteza.ipcinvoker.util.log.LogPrinter;

public class IPCLog {

    private static LogPrinter printer = new AndroidLogPrinter();

    /**
     * Null is rejected with false and the current printer is kept, so printer is never null.
     */
    public static boolean setPrinter(LogPrinter printer) {
        if (printer == null) {
            return false;
        }

        IPCLog.printer = printer;
        return true;
    }

    public static void info(String tag, String format, Object... args) {
        printer.println(Log.INFO, tag, format, args);
    }

    public static void error(String tag, String format, Object... args) {
        printer.println(Log.ERROR, tag, format, args);
    }

    public static void warn(String tag, String format, Object... args) {
        printer.println(Log.WARN, tag, format, args);
    }

    public static void debug(String tag, String format, Object... args) {
        printer.println(Log.DEBUG, tag, format, args);
    }

}
