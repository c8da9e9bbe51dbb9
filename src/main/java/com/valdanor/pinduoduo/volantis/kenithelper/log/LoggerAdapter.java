/*
 * Implements Kenit's logging interface by passing each level straight to the core Logger. Any
 * Throwable the logger throws is caught and its stack trace printed, so logging problems never
 * propagate into Kenit's code.
 */
package com.valdanor.pinduoduo.volantis.kenithelper.log;

import com.valdanor.core.log.Logger;

import xmg.mobilebase.kenit.lib.util.KenitLog;

/**
 * 将Kenit的日志输出转接到Logger
 */
public class LoggerAdapter implements KenitLog.LoggerInterface {

    @Override
    public void d(String tag, String format, Object... args) {
        try {
            Logger.d(tag, format, args);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }

    @Override
    public void e(String tag, String format, Object... args) {
        try {
            Logger.e(tag, format, args);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }

    @Override
    public void i(String tag, String format, Object... args) {
        try {
            Logger.i(tag, format, args);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }

    @Override
    public void printErrStackTrace(String tag, Throwable tr, String format, Object... args) {
        try {
            // The core Logger gets a preformatted message here, while the other levels pass format
            // and args through. With null args, the format string is used as the message
            // unchanged, and a formatting error lands in the catch below.
            Logger.e(tag, args != null ? String.format(format, args) : format, tr);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    @Override
    public void v(String tag, String format, Object... args) {
        try {
            Logger.v(tag, format, args);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }

    @Override
    public void w(String tag, String format, Object... args) {
        try {
            Logger.w(tag, format, args);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }
}
