/*
 * Provides the package's static logging API: each level method forwards its arguments unchanged to
 * one shared ILogger held in a static field. That logger starts as a DummyLogImpl, which discards
 * everything, and is replaced by calling setImpl, so messages logged before that call are lost.
 * The wtf calls map to the error methods. getStackTraceString and isLoggable do not touch the
 * logger at all.
 */
package meco.logger;

import android.util.Log;

public class MLog {
    /**
     * These level numbers equal those of android.util.Log, but no method here reads them, and
     * isLoggable ignores its level argument.
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;

    /**
     * Not final, and read afresh on every call; passing null to setImpl makes every later logging
     * call throw NullPointerException.
     */
    private static ILogger impl = new DummyLogImpl();

    public static void d(String tag, String msg) {
        impl.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        impl.d(tag, msg, tr);
    }

    public static void d(String tag, String msg, Object... obj) {
        impl.d(tag, msg, obj);
    }

    public static void d(String tag, Throwable tr) {
        impl.d(tag, tr);
    }

    public static void e(String tag, String msg) {
        impl.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        impl.e(tag, msg, tr);
    }

    public static void e(String tag, String msg, Object... obj) {
        impl.e(tag, msg, obj);
    }

    public static void e(String tag, Throwable tr) {
        impl.e(tag, tr);
    }

    /**
     * Independent of impl, so it works the same before and after setImpl.
     */
    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    public static void i(String tag, String msg) {
        impl.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        impl.i(tag, msg, tr);
    }

    public static void i(String tag, String msg, Object... obj) {
        impl.i(tag, msg, obj);
    }

    public static void i(String tag, Throwable tr) {
        impl.i(tag, tr);
    }

    public static boolean isLoggable(String tag, int level) {
        return true;
    }

    /**
     * Sets the logger implementation that MLog delegates to.
     */
    public static void setImpl(ILogger iLogImpl) {
        // Takes effect for the next call from any caller, including calls made through
        // MChromiumLog, since all of them read this one static field.
        impl = iLogImpl;
    }

    public static void v(String tag, String msg) {
        impl.v(tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        impl.v(tag, msg, tr);
    }

    public static void v(String tag, String msg, Object... obj) {
        impl.v(tag, msg, obj);
    }

    public static void v(String tag, Throwable tr) {
        impl.v(tag, tr);
    }

    public static void w(String tag, String msg) {
        impl.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        impl.w(tag, msg, tr);
    }

    public static void w(String tag, String msg, Object... obj) {
        impl.w(tag, msg, obj);
    }

    public static void w(String tag, Throwable tr) {
        impl.w(tag, tr);
    }

    public static void wtf(String tag, String msg) {
        impl.e(tag, msg);
    }

    public static void wtf(String tag, String msg, Throwable tr) {
        impl.e(tag, msg, tr);
    }

}
