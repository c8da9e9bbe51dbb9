package xmg.mobilebase.kenit.lib.util;

import android.util.Log;

/**
 * The kenit library's log: written through the LoggerInterface the app sets, else to
 * android.util.Log.
 */
public class KenitLog {

    public interface LoggerInterface {
        void v(String tag, String format, Object... args);

        void d(String tag, String format, Object... args);

        void i(String tag, String format, Object... args);

        void w(String tag, String format, Object... args);

        void e(String tag, String format, Object... args);

        void printErrStackTrace(String tag, Throwable tr, String format, Object... args);
    }

    private static volatile LoggerInterface logger;

    public static void setLogImp(LoggerInterface imp) {
        logger = imp;
    }

    public static LoggerInterface getImpl() {
        return logger;
    }

    public static void info(String tag, String msg) {
        LoggerInterface imp = logger;
        if (imp != null) {
            imp.i(tag, "%s", msg);
        } else {
            Log.i(tag, msg);
        }
    }
}
