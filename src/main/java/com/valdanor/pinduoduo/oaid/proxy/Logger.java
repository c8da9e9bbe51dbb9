/*
 * Static logging facade that forwards every v, d, i, w and e call unchanged to an ILogger
 * implementation fetched lazily from AdapterImplContainer. Each level has four overloads: message
 * only, message with Throwable, Throwable only, and message with varargs arguments. The
 * implementation is cached in a volatile field after the first non-null lookup; until then, every
 * call queries the container again.
 */
package com.valdanor.pinduoduo.oaid.proxy;

import com.valdanor.pinduoduo.oaid.AdapterImplContainer;
import com.valdanor.pinduoduo.oaid.interfaces.ILogger;

@SuppressWarnings({"unused", "WeakerAccess"})
public class Logger {

    private Logger() {
    }

    private static volatile ILogger impl;

    // Every public method goes through here, so if no ILogger is registered, any logging call
    // throws NullPointerException.
    private static ILogger impl() {
        if (impl == null) {
            impl = AdapterImplContainer.getImpl(ILogger.class);
        }
        return impl;
    }

    public static void v(String tag, String msg) {
        impl().v(tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        impl().v(tag, msg, tr);
    }

    public static void v(String tag, Throwable tr) {
        impl().v(tag, tr);
    }

    // A Throwable passed as the third argument selects the (tag, msg, Throwable) overload, because
    // Java tries non-varargs overloads first; other third arguments land here as varargs.
    public static void v(String tag, String msg, Object... args) {
        impl().v(tag, msg, args);
    }

    public static void d(String tag, String msg) {
        impl().d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        impl().d(tag, msg, tr);
    }

    public static void d(String tag, Throwable tr) {
        impl().d(tag, tr);
    }

    public static void d(String tag, String msg, Object... args) {
        impl().d(tag, msg, args);
    }

    public static void i(String tag, String msg) {
        impl().i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        impl().i(tag, msg, tr);
    }

    public static void i(String tag, Throwable tr) {
        impl().i(tag, tr);
    }

    public static void i(String tag, String msg, Object... args) {
        impl().i(tag, msg, args);
    }

    public static void w(String tag, String msg) {
        impl().w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
       impl().w(tag, msg, tr);
    }

    public static void w(String tag, Throwable tr) {
        impl().w(tag, tr);
    }

    public static void w(String tag, String msg, Object... args) {
        impl().w(tag, msg, args);
    }

    public static void e(String tag, String msg) {
        impl().e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        impl().e(tag, msg, tr);
    }

    public static void e(String tag, Throwable tr) {
        impl().e(tag, tr);
    }

    public static void e(String tag, String msg, Object... args) {
        impl().e(tag, msg, args);
    }
}
