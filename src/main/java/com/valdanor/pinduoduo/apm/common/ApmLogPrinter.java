package com.valdanor.pinduoduo.apm.common;

/**
 * Where the host wants the apm's log lines to go ({@link com.valdanor.pinduoduo.apm.common.api.ApmConfig#getLogPrinter()});
 * {@link Log2} writes through it at the same level, or to android.util.Log when the host hands none.
 */
public interface ApmLogPrinter {

    void debug(String tag, String msg);

    void debug(String tag, String msg, Throwable cause);

    void info(String tag, String msg);

    void info(String tag, String msg, Throwable cause);

    void infoFormat(String tag, String format, Object... args);

    void warn(String tag, String msg);

    void warn(String tag, String msg, Throwable cause);

    void error(String tag, String msg);

    void error(String tag, String msg, Throwable cause);

    void errorFormat(String tag, String format, Object... args);
}
