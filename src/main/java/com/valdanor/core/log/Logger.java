package com.valdanor.core.log;

import com.valdanor.core.log.impl.AndroidLogImpl;
import com.valdanor.core.log.impl.LoggerProvider;
import com.valdanor.pinduoduo.core.PLoggerImpl;

/**
 * Static facade over a LoggerProvider. The provider class defaults to PLoggerImpl, can be replaced
 * through LogImplRegistry, and is instantiated on the first log call.
 */
@SuppressWarnings("ALL")
public class Logger {

    private static volatile Logger instance;

    private Class<? extends LoggerProvider> implClass;
    private LoggerProvider implInstance;

    static {
        __initRouter();
    }

    /**
     * Setting the default route here means implClass starts as PLoggerImpl until setImplClass
     * changes it.
     */
    private Logger() {
        _initRouter();
    }

    // router:

    private static void __initRouter() {
    }

    private void _initRouter() {
        //set default route

        implClass = PLoggerImpl.class;

    }


    public static void d(String tag, String msg) {
        impl().getLogger().d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable throwable) {
        impl().getLogger().d(tag, msg, throwable);
    }

    public static void d(String tag, String msg, Object... params) {
        impl().getLogger().d(tag, msg, params);
    }

    public static void d(String tag, Throwable throwable) {
        impl().getLogger().d(tag, throwable);
    }

    public static void e(String tag, String msg) {
        impl().getLogger().e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        impl().getLogger().e(tag, msg, throwable);
    }

    public static void e(String tag, String msg, Object... params) {
        impl().getLogger().e(tag, msg, params);
    }

    public static void e(String tag, Throwable throwable) {
        impl().getLogger().e(tag, throwable);
    }

    /**
     * Package-private so LogImplRegistry can reach the instance, which is created on first access.
     */
    static Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    public static void i(String tag, String msg) {
        impl().getLogger().i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable throwable) {
        impl().getLogger().i(tag, msg, throwable);
    }

    public static void i(String tag, String msg, Object... params) {
        impl().getLogger().i(tag, msg, params);
    }

    public static void i(String tag, Throwable throwable) {
        impl().getLogger().i(tag, throwable);
    }

    /**
     * Caches the created provider in implInstance. If creation fails, a fresh AndroidLogImpl
     * serves this call only, and creation is retried on the next call.
     */
    private static LoggerProvider impl() {
        LoggerProvider logger = getInstance().implInstance;
        if (logger == null) {
            logger = newInstance();
            getInstance().implInstance = logger;
        }
        return logger == null ? new AndroidLogImpl() : logger;
    }

    /**
     * The L helpers pass "0" as tr and an encoded message id as msg.
     */
    public static void logD(String tag, String msg, String tr) {
        impl().getLogger().logD(tag, msg, tr);
    }

    public static void logD(String tag, String msg, String tr, Object... subs) {
        impl().getLogger().logD(tag, msg, tr, subs);
    }

    public static void logD(String tag, String msg, Throwable throwable, String tr) {
        impl().getLogger().logD(tag, msg, throwable, tr);
    }

    public static void logD(String tag, Throwable throwable, String tr) {
        impl().getLogger().logD(tag, throwable, tr);
    }

    public static void logE(String tag, String msg, String tr) {
        impl().getLogger().logE(tag, msg, tr);
    }

    public static void logE(String tag, String msg, String tr, Object... subs) {
        impl().getLogger().logE(tag, msg, tr, subs);
    }

    public static void logE(String tag, String msg, Throwable throwable, String tr) {
        impl().getLogger().logE(tag, msg, throwable, tr);
    }

    public static void logE(String tag, Throwable throwable, String tr) {
        impl().getLogger().logE(tag, throwable, tr);
    }

    public static void logI(String tag, String msg, String tr) {
        impl().getLogger().logI(tag, msg, tr);
    }

    public static void logI(String tag, String msg, String tr, Object... subs) {
        impl().getLogger().logI(tag, msg, tr, subs);
    }

    public static void logI(String tag, String msg, Throwable throwable, String tr) {
        impl().getLogger().logI(tag, msg, throwable, tr);
    }

    public static void logI(String tag, Throwable throwable, String tr) {
        impl().getLogger().logI(tag, throwable, tr);
    }

    public static void logV(String tag, String msg, String tr) {
        impl().getLogger().logV(tag, msg, tr);
    }

    public static void logV(String tag, String msg, String tr, Object... subs) {
        impl().getLogger().logV(tag, msg, tr, subs);
    }

    public static void logV(String tag, String msg, Throwable throwable, String tr) {
        impl().getLogger().logV(tag, msg, throwable, tr);
    }

    public static void logV(String tag, Throwable throwable, String tr) {
        impl().getLogger().logV(tag, throwable, tr);
    }

    public static void logW(String tag, String msg, String tr) {
        impl().getLogger().logW(tag, msg, tr);
    }

    public static void logW(String tag, String msg, String tr, Object... subs) {
        impl().getLogger().logW(tag, msg, tr, subs);
    }

    public static void logW(String tag, String msg, Throwable throwable, String tr) {
        impl().getLogger().logW(tag, msg, throwable, tr);
    }

    public static void logW(String tag, Throwable throwable, String tr) {
        impl().getLogger().logW(tag, throwable, tr);
    }

    /**
     * The provider needs a public no-argument constructor. Any construction failure is swallowed
     * and reported as null.
     */
    private static LoggerProvider newInstance() {
        Class<? extends LoggerProvider> clazz = getInstance().implClass;
        if (clazz != null) {
            try {
                return clazz.newInstance();
            } catch (Exception ignore) {
            }
        }
        return null;
    }

    public static void v(String tag, String msg) {
        impl().getLogger().v(tag, msg);
    }

    public static void v(String tag, String msg, Throwable throwable) {
        impl().getLogger().v(tag, msg, throwable);
    }

    public static void v(String tag, String msg, Object... params) {
        impl().getLogger().v(tag, msg, params);
    }

    public static void v(String tag, Throwable throwable) {
        impl().getLogger().v(tag, throwable);
    }

    public static void w(String tag, String msg) {
        impl().getLogger().w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable throwable) {
        impl().getLogger().w(tag, msg, throwable);
    }

    public static void w(String tag, String msg, Object... params) {
        impl().getLogger().w(tag, msg, params);
    }

    public static void w(String tag, Throwable throwable) {
        impl().getLogger().w(tag, throwable);
    }

    /**
     * Only the class changes here. A provider already cached in implInstance stays in use, so this
     * must run before the first log call.
     */
    void setImplClass(Class<? extends LoggerProvider> implClass) {
        this.implClass = implClass;
    }
}
