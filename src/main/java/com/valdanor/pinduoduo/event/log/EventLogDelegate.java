/*
 * Logging backend for EventLogger: info and warn in plain and format-string forms, plus error
 * logging of a Throwable.
 */
package com.valdanor.pinduoduo.event.log;

public interface EventLogDelegate {

    void info(String tag, String msg);
    void infof(String tag, String msg, Object... args);
    void warn(String tag, String msg);
    void warnf(String tag, String msg, Object... args);
    void error(String tag, Throwable throwable);
}
