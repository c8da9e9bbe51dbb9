/*
 * Routes static logging calls at five levels to a LoggerProvider's getLogger() result. The
 * provider is built lazily from a class that defaults to PLoggerImpl and can be replaced through
 * setImplClass. Every call goes through impl(), which uses the cached provider, or builds and
 * caches one via newInstance, or, if building fails, uses a new uncached AndroidLogImpl. The short
 * names offer plain, throwable and argument forms. The logX forms add a sub-tag string and carry
 * the id-based calls from L. Long names such as debug only forward to the short ones.
 */
package com.valdanor.core.log;

import com.valdanor.core.log.impl.AndroidLogImpl;
import com.valdanor.core.log.impl.LoggerProvider;
import com.valdanor.pinduoduo.core.PLoggerImpl;

@SuppressWarnings("ALL")
public class Logger {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed Logger.
     */
    private static volatile Logger instance;

    /**
     * Class that newInstance builds from; the constructor sets it to PLoggerImpl, and setImplClass
     * replaces it.
     */
    private Class<? extends LoggerProvider> implClass;
    /**
     * Cached provider. Once it is set, impl() keeps returning it, so a later setImplClass does not
     * change where logs go.
     */
    private LoggerProvider implInstance;

    static {
        __initRouter();
    }

    /**
     * Runs once, inside getInstance, so the default class is in place before any setImplClass call
     * can replace it.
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


    /**
     * Plain forms pass tag and message straight to the logger that the resolved provider's
     * getLogger() returns.
     */
    public static void d(String tag, String msg) {
        impl().getLogger().debugMessage(tag, msg);
    }

    public static void d(String tag, String msg, Throwable throwable) {
        impl().getLogger().debugMessageThrowable(tag, msg, throwable);
    }

    /**
     * The varargs form is picked only when no fixed-arity overload fits. d(tag, msg, ex) with a
     * Throwable ex goes to the Throwable overload, because Java tries non-varargs overloads first.
     */
    public static void d(String tag, String msg, Object... params) {
        impl().getLogger().debugArgs(tag, msg, params);
    }

    public static void d(String tag, Throwable throwable) {
        impl().getLogger().debugThrowable(tag, throwable);
    }

    public static void e(String tag, String msg) {
        impl().getLogger().errorMessage(tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        impl().getLogger().errorMessageThrowable(tag, msg, throwable);
    }

    public static void e(String tag, String msg, Object... params) {
        impl().getLogger().errorArgs(tag, msg, params);
    }

    public static void e(String tag, Throwable throwable) {
        impl().getLogger().errorThrowable(tag, throwable);
    }

    /**
     * Package-private so LogImplRegistry can reach setImplClass; the double-checked locking
     * creates one instance, which every static call shares.
     */
    static Logger getInstance() {
        if (instance == null) {
            synchronized (Logger.class) {
                if (instance == null) {
                    instance = new Logger();
                }
            }
        }
        return instance;
    }

    public static void i(String tag, String msg) {
        impl().getLogger().infoMessage(tag, msg);
    }

    public static void i(String tag, String msg, Throwable throwable) {
        impl().getLogger().infoMessageThrowable(tag, msg, throwable);
    }

    public static void i(String tag, String msg, Object... params) {
        impl().getLogger().infoArgs(tag, msg, params);
    }

    public static void i(String tag, Throwable throwable) {
        impl().getLogger().infoThrowable(tag, throwable);
    }

    /**
     * Resolves the provider on every log call: the cached instance first, otherwise a fresh build
     * that is kept only if it succeeds.
     */
    private static LoggerProvider impl() {
        LoggerProvider logger = getInstance().implInstance;
        if (logger == null) {
            // A null result keeps the field null, so the next call tries newInstance again.
            logger = newInstance();
            getInstance().implInstance = logger;
        }
        // When the build fails, a new AndroidLogImpl is made for this call alone and never cached,
        // so a later successful build can still take over.
        return logger == null ? new AndroidLogImpl() : logger;
    }

    /**
     * The tr string reaches the provider as the sub-tag argument; L always passes "0" here,
     * together with its encoded message id.
     */
    public static void logD(String tag, String msg, String tr) {
        impl().getLogger().debugMessageWithSubTag(tag, msg, tr);
    }

    /**
     * With exactly three strings, the fixed-arity logD(tag, msg, tr) is chosen instead; this form
     * runs only when extra arguments follow tr.
     */
    public static void logD(String tag, String msg, String tr, Object... subs) {
        impl().getLogger().debugArgsWithSubTag(tag, msg, tr, subs);
    }

    /**
     * The Throwable comes before tr here, unlike logD(tag, Throwable, tr), where it takes the
     * message's place.
     */
    public static void logD(String tag, String msg, Throwable throwable, String tr) {
        impl().getLogger().debugMessageThrowableWithExtra(tag, msg, throwable, tr);
    }

    public static void logD(String tag, Throwable throwable, String tr) {
        impl().getLogger().debugThrowableWithMsg(tag, throwable, tr);
    }

    public static void logE(String tag, String msg, String tr) {
        impl().getLogger().errorMessageWithSubTag(tag, msg, tr);
    }

    public static void logE(String tag, String msg, String tr, Object... subs) {
        impl().getLogger().errorArgsWithSubTag(tag, msg, tr, subs);
    }

    public static void logE(String tag, String msg, Throwable throwable, String tr) {
        impl().getLogger().errorMessageThrowableWithExtra(tag, msg, throwable, tr);
    }

    public static void logE(String tag, Throwable throwable, String tr) {
        impl().getLogger().errorThrowableWithMsg(tag, throwable, tr);
    }

    public static void logI(String tag, String msg, String tr) {
        impl().getLogger().infoMessageWithSubTag(tag, msg, tr);
    }

    public static void logI(String tag, String msg, String tr, Object... subs) {
        impl().getLogger().infoArgsWithSubTag(tag, msg, tr, subs);
    }

    public static void logI(String tag, String msg, Throwable throwable, String tr) {
        impl().getLogger().infoMessageThrowableWithExtra(tag, msg, throwable, tr);
    }

    public static void logI(String tag, Throwable throwable, String tr) {
        impl().getLogger().infoThrowableWithMsg(tag, throwable, tr);
    }

    public static void logV(String tag, String msg, String tr) {
        impl().getLogger().verboseMessageWithSubTag(tag, msg, tr);
    }

    public static void logV(String tag, String msg, String tr, Object... subs) {
        impl().getLogger().verboseArgsWithSubTag(tag, msg, tr, subs);
    }

    public static void logV(String tag, String msg, Throwable throwable, String tr) {
        impl().getLogger().verboseMessageThrowableWithExtra(tag, msg, throwable, tr);
    }

    public static void logV(String tag, Throwable throwable, String tr) {
        impl().getLogger().verboseThrowableWithMsg(tag, throwable, tr);
    }

    public static void logW(String tag, String msg, String tr) {
        impl().getLogger().warnMessageWithSubTag(tag, msg, tr);
    }

    public static void logW(String tag, String msg, String tr, Object... subs) {
        impl().getLogger().warnWithSubTag(tag, msg, tr, subs);
    }

    public static void logW(String tag, String msg, Throwable throwable, String tr) {
        impl().getLogger().warnMessageThrowableWithExtra(tag, msg, throwable, tr);
    }

    public static void logW(String tag, Throwable throwable, String tr) {
        impl().getLogger().warnThrowableWithMsg(tag, throwable, tr);
    }

    /**
     * Builds a provider from implClass with Class.newInstance, which needs an accessible
     * no-argument constructor. Any exception is swallowed and null is returned, which impl() turns
     * into the AndroidLogImpl fallback.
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
        impl().getLogger().verboseMessage(tag, msg);
    }

    public static void v(String tag, String msg, Throwable throwable) {
        impl().getLogger().verboseMessageThrowable(tag, msg, throwable);
    }

    public static void v(String tag, String msg, Object... params) {
        impl().getLogger().verboseArgs(tag, msg, params);
    }

    public static void v(String tag, Throwable throwable) {
        impl().getLogger().verboseThrowable(tag, throwable);
    }

    public static void w(String tag, String msg) {
        impl().getLogger().warnMessage(tag, msg);
    }

    public static void w(String tag, String msg, Throwable throwable) {
        impl().getLogger().warnMessageThrowable(tag, msg, throwable);
    }

    public static void w(String tag, String msg, Object... params) {
        impl().getLogger().warnArgs(tag, msg, params);
    }

    public static void w(String tag, Throwable throwable) {
        impl().getLogger().warnThrowable(tag, throwable);
    }

    /**
     * Affects only providers built afterwards, because impl() reuses implInstance once set.
     * Passing null while nothing is cached makes newInstance return null, so impl() uses the
     * fallback.
     */
    void setImplClass(Class<? extends LoggerProvider> implClass) {
        this.implClass = implClass;
    }

    // The same calls under the long names many callers use.

    public static void verbose(String tag, String msg) {
        // Each long-name alias forwards to the short-name overload that takes the same arguments.
        v(tag, msg);
    }

    public static void verbose(String tag, String msg, Throwable throwable) {
        v(tag, msg, throwable);
    }

    public static void verbose(String tag, String msg, Object... params) {
        // params is already an Object[], so it passes through as the varargs array rather than
        // being wrapped as a single element.
        v(tag, msg, params);
    }

    public static void verbose(String tag, Throwable throwable) {
        v(tag, throwable);
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable throwable) {
        d(tag, msg, throwable);
    }

    public static void debug(String tag, String msg, Object... params) {
        d(tag, msg, params);
    }

    public static void debug(String tag, Throwable throwable) {
        // Logs only the throwable, with no message, through debugThrowable.
        d(tag, throwable);
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    public static void info(String tag, String msg, Throwable throwable) {
        i(tag, msg, throwable);
    }

    public static void info(String tag, String msg, Object... params) {
        i(tag, msg, params);
    }

    public static void info(String tag, Throwable throwable) {
        i(tag, throwable);
    }

    public static void warn(String tag, String msg) {
        w(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable throwable) {
        w(tag, msg, throwable);
    }

    public static void warn(String tag, String msg, Object... params) {
        w(tag, msg, params);
    }

    public static void warn(String tag, Throwable throwable) {
        w(tag, throwable);
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable throwable) {
        e(tag, msg, throwable);
    }

    public static void error(String tag, String msg, Object... params) {
        // As with the other varargs aliases, the array is forwarded unchanged to errorArgs.
        e(tag, msg, params);
    }

    public static void error(String tag, Throwable throwable) {
        // Logs only the throwable, with no message, through errorThrowable.
        e(tag, throwable);
    }
}
