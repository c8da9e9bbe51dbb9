/*
 * Implements the logger contract as a sink that discards everything: all twenty methods have empty
 * bodies, so no message, format argument or throwable is written anywhere. Callers can log freely
 * without side effects, but nothing they log through this implementation appears in the device
 * log.
 */
package com.valdanor.pinduoduo.oaid.impl;

import com.valdanor.pinduoduo.oaid.interfaces.ILogger;

public class LoggerImpl implements ILogger {
    /**
     * Calls to the Object... overloads still build their argument array at the call site, because
     * Java creates it before the method runs, even though the body never reads it.
     */
    @Override
    public void v(String prefix, String message, Object... args) {

    }

    @Override
    public void v(String prefix, String message) {

    }

    @Override
    public void v(String prefix, Throwable throwable) {

    }

    @Override
    public void v(String prefix, String message, Throwable throwable) {

    }

    @Override
    public void d(String prefix, String message, Object... args) {

    }

    @Override
    public void d(String prefix, String message) {

    }

    @Override
    public void d(String prefix, Throwable throwable) {

    }

    @Override
    public void d(String prefix, String message, Throwable throwable) {

    }

    @Override
    public void i(String prefix, String message, Object... args) {

    }

    @Override
    public void i(String prefix, String message) {

    }

    @Override
    public void i(String prefix, Throwable throwable) {

    }

    @Override
    public void i(String prefix, String message, Throwable throwable) {

    }

    @Override
    public void w(String prefix, String message, Object... args) {

    }

    @Override
    public void w(String prefix, String message) {

    }

    @Override
    public void w(String prefix, Throwable throwable) {

    }

    @Override
    public void w(String prefix, String message, Throwable throwable) {

    }

    /**
     * Error-level calls are dropped exactly like verbose ones, so failures reported through this
     * logger leave no trace either.
     */
    @Override
    public void e(String prefix, String message, Object... args) {

    }

    @Override
    public void e(String prefix, String message) {

    }

    @Override
    public void e(String prefix, Throwable throwable) {

    }

    @Override
    public void e(String prefix, String message, Throwable throwable) {

    }
}
