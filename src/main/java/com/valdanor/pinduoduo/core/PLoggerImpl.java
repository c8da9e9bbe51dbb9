/*
 * Adapts the LeveledLogger interface onto PLog. Every level method passes its arguments straight
 * to one PLog static call, in the same order, with no filtering or formatting of its own. Calls
 * that take a message, format arguments, a throwable, or a message followed by a throwable go to
 * the one-letter PLog methods (v, d, i, w, e). Calls with a sub-tag, with the throwable before the
 * message, or with an extra string go to the logV, logD, logI, logW and logE variants. The class
 * holds no state, and as a LoggerProvider it hands itself out as the logger.
 */
package com.valdanor.pinduoduo.core;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.api.LeveledLogger;
import com.valdanor.core.log.impl.LoggerProvider;

/**
 * Implements both the logger and its provider, so one object fills both roles; a new level method
 * added here must pick the PLog overload that matches its argument layout.
 */
public class PLoggerImpl implements LeveledLogger, LoggerProvider {
    /**
     * Format and args are handed over unformatted; whether and how they are combined is left to
     * PLog.w.
     */
    @Override
    public void warnArgs(String tag, String format, Object... args) {
        PLog.w(tag, format, args);
    }

    @Override
    public void warnWithSubTag(String tag, String subTag, String format, Object... args) {
        PLog.logW(tag, subTag, format, args);
    }

    /**
     * Throwable-only warning, with no message string supplied to PLog.
     */
    @Override
    public void warnThrowable(String tag, Throwable throwable) {
        PLog.w(tag, throwable);
    }

    /**
     * The throwable comes before the message here, and that order is what routes the call to logW
     * instead of w; warnMessageThrowable below takes the opposite order.
     */
    @Override
    public void warnThrowableWithMsg(String tag, Throwable throwable, String message) {
        PLog.logW(tag, throwable, message);
    }

    @Override
    public void warnMessageThrowable(String tag, String message, Throwable throwable) {
        PLog.w(tag, message, throwable);
    }

    /**
     * The extra string goes to logW as a fourth argument, after the throwable.
     */
    @Override
    public void warnMessageThrowableWithExtra(String tag, String message, Throwable throwable, String extra) {
        PLog.logW(tag, message, throwable, extra);
    }

    @Override
    public void errorMessage(String tag, String message) {
        PLog.e(tag, message);
    }

    @Override
    public void errorMessageWithSubTag(String tag, String subTag, String message) {
        PLog.logE(tag, subTag, message);
    }

    /**
     * Uses the same overload split as the warn methods: plain format calls go to PLog.e and
     * sub-tagged ones to PLog.logE.
     */
    @Override
    public void errorArgs(String tag, String format, Object... args) {
        PLog.e(tag, format, args);
    }

    @Override
    public void errorArgsWithSubTag(String tag, String subTag, String format, Object... args) {
        PLog.logE(tag, subTag, format, args);
    }

    @Override
    public void errorThrowable(String tag, Throwable throwable) {
        PLog.e(tag, throwable);
    }

    @Override
    public void errorThrowableWithMsg(String tag, Throwable throwable, String message) {
        PLog.logE(tag, throwable, message);
    }

    @Override
    public void errorMessageThrowable(String tag, String message, Throwable throwable) {
        PLog.e(tag, message, throwable);
    }

    @Override
    public void errorMessageThrowableWithExtra(String tag, String message, Throwable throwable, String extra) {
        PLog.logE(tag, message, throwable, extra);
    }

    /**
     * Returns this same object, so every caller that asks the provider for a logger shares one
     * stateless instance rather than getting a new one.
     */
    @Override
    public LeveledLogger getLogger() {
        return this;
    }

    /**
     * Verbose level forwards to PLog.v and PLog.logV with the same argument layouts as the other
     * levels.
     */
    @Override
    public void verboseMessage(String tag, String message) {
        PLog.v(tag, message);
    }

    @Override
    public void verboseMessageWithSubTag(String tag, String subTag, String message) {
        PLog.logV(tag, subTag, message);
    }

    @Override
    public void verboseArgs(String tag, String format, Object... args) {
        PLog.v(tag, format, args);
    }

    @Override
    public void verboseArgsWithSubTag(String tag, String subTag, String format, Object... args) {
        PLog.logV(tag, subTag, format, args);
    }

    @Override
    public void verboseThrowable(String tag, Throwable throwable) {
        PLog.v(tag, throwable);
    }

    @Override
    public void verboseThrowableWithMsg(String tag, Throwable throwable, String message) {
        PLog.logV(tag, throwable, message);
    }

    @Override
    public void verboseMessageThrowable(String tag, String message, Throwable throwable) {
        PLog.v(tag, message, throwable);
    }

    @Override
    public void verboseMessageThrowableWithExtra(String tag, String message, Throwable throwable, String extra) {
        PLog.logV(tag, message, throwable, extra);
    }

    /**
     * Debug level uses d for the plain forms and logD for the sub-tag, throwable-first and extra
     * forms.
     */
    @Override
    public void debugMessage(String tag, String message) {
        PLog.d(tag, message);
    }

    @Override
    public void debugMessageWithSubTag(String tag, String subTag, String message) {
        PLog.logD(tag, subTag, message);
    }

    @Override
    public void debugArgs(String tag, String format, Object... args) {
        PLog.d(tag, format, args);
    }

    @Override
    public void debugArgsWithSubTag(String tag, String subTag, String format, Object... args) {
        PLog.logD(tag, subTag, format, args);
    }

    @Override
    public void debugThrowable(String tag, Throwable throwable) {
        PLog.d(tag, throwable);
    }

    @Override
    public void debugThrowableWithMsg(String tag, Throwable throwable, String message) {
        PLog.logD(tag, throwable, message);
    }

    @Override
    public void debugMessageThrowable(String tag, String message, Throwable throwable) {
        PLog.d(tag, message, throwable);
    }

    @Override
    public void debugMessageThrowableWithExtra(String tag, String message, Throwable throwable, String extra) {
        PLog.logD(tag, message, throwable, extra);
    }

    @Override
    public void infoMessage(String tag, String message) {
        PLog.i(tag, message);
    }

    @Override
    public void infoMessageWithSubTag(String tag, String subTag, String message) {
        PLog.logI(tag, subTag, message);
    }

    @Override
    public void infoArgs(String tag, String format, Object... args) {
        PLog.i(tag, format, args);
    }

    @Override
    public void infoArgsWithSubTag(String tag, String subTag, String format, Object... args) {
        PLog.logI(tag, subTag, format, args);
    }

    @Override
    public void infoThrowable(String tag, Throwable throwable) {
        PLog.i(tag, throwable);
    }

    @Override
    public void infoThrowableWithMsg(String tag, Throwable throwable, String message) {
        PLog.logI(tag, throwable, message);
    }

    @Override
    public void infoMessageThrowable(String tag, String message, Throwable throwable) {
        PLog.i(tag, message, throwable);
    }

    @Override
    public void infoMessageThrowableWithExtra(String tag, String message, Throwable throwable, String extra) {
        PLog.logI(tag, message, throwable, extra);
    }

    /**
     * The plain warn message methods sit at the end of the class but follow the same w and logW
     * split as the other warn methods above.
     */
    @Override
    public void warnMessage(String tag, String message) {
        PLog.w(tag, message);
    }

    @Override
    public void warnMessageWithSubTag(String tag, String subTag, String message) {
        PLog.logW(tag, subTag, message);
    }
}
