/*
 * Implements the Meco core's logger interface by passing every call unchanged to the app's Logger
 * at the same level. Each of d, i, v, w and e has four overloads: a message, a format with
 * arguments, a throwable alone, and a message with a throwable.
 */
package com.valdanor.station.web.init;

import com.valdanor.core.log.Logger;

import meco.logger.ILogger;

/**
 * MecoCore调用本地接口的模板类
 *
 */
public class MecoLoggerAdapter implements ILogger {

    // DEBUG LEVEL
    @Override
    public void d(String tag, String msg) {
        Logger.d(tag, msg);
    }

    @Override
    public void d(String tag, String format, Object... args) {
        // Format and arguments pass through unformatted, so the app Logger does the formatting.
        Logger.d(tag, format, args);
    }

    @Override
    public void d(String tag, Throwable tr) {
        Logger.d(tag, tr);
    }

    @Override
    public void d(String tag, String msg, Throwable tr) {
        // Message-with-throwable overloads pass both on in the same order, so the message and the
        // throwable reach the same log call.
        Logger.d(tag, msg, tr);
    }

    // INFO LEVEL
    @Override
    public void i(String tag, String msg) {
        Logger.i(tag, msg);
    }

    @Override
    public void i(String tag, String format, Object... args) {
        Logger.i(tag, format, args);
    }

    @Override
    public void i(String tag, Throwable tr) {
        Logger.i(tag, tr);
    }

    @Override
    public void i(String tag, String msg, Throwable tr) {
        Logger.i(tag, msg, tr);
    }

    // VERBOSE LEVEL
    @Override
    public void v(String tag, String msg) {
        Logger.v(tag, msg);
    }

    @Override
    public void v(String tag, String format, Object... args) {
        Logger.v(tag, format, args);
    }

    @Override
    public void v(String tag, Throwable tr) {
        Logger.v(tag, tr);
    }

    @Override
    public void v(String tag, String msg, Throwable tr) {
        Logger.v(tag, msg, tr);
    }

    // WARN LEVEL
    @Override
    public void w(String tag, String msg) {
        Logger.w(tag, msg);
    }

    @Override
    public void w(String tag, String format, Object... args) {
        Logger.w(tag, format, args);
    }

    @Override
    public void w(String tag, Throwable tr) {
        Logger.w(tag, tr);
    }

    @Override
    public void w(String tag, String msg, Throwable tr) {
        Logger.w(tag, msg, tr);
    }

    // ERROR LEVEL
    @Override
    public void e(String tag, String msg) {
        Logger.e(tag, msg);
    }

    @Override
    public void e(String tag, String format, Object... args) {
        // Formatted error calls go to Logger.e the same way, so Meco errors land beside the app's
        // own error logs under the tag Meco passes.
        Logger.e(tag, format, args);
    }

    @Override
    public void e(String tag, Throwable tr) {
        Logger.e(tag, tr);
    }

    @Override
    public void e(String tag, String msg, Throwable tr) {
        Logger.e(tag, msg, tr);
    }


}
