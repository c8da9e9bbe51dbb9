/*
 * Routes the event library's logging to the app Logger. Info calls go to Logger.i, both warnings
 * and errors are written at Logger.e, and the formatted variants pass their format and arguments
 * straight through.
 */
package com.valdanor.station.appinit.core.event;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.event.log.EventLogDelegate;

public class EventLoggerImpl implements EventLogDelegate {

    @Override
    public void info(String tag, String text) {
        Logger.i(tag, text);
    }

    @Override
    public void infof(String tag, String format, Object... args) {
        Logger.i(tag, format, args);
    }

    @Override
    public void warn(String tag, String text) {
        Logger.e(tag, text);
    }

    @Override
    public void warnf(String tag, String format, Object... args) {
        Logger.e(tag, format, args);
    }

    @Override
    public void error(String tag, Throwable e) {
        Logger.e(tag, e);
    }
}
