/*
 * Declares a leveled logging contract with five levels from verbose to error, each offering the
 * same four overloads so implementations can be swapped without changing callers.
 */
package com.valdanor.pinduoduo.oaid.interfaces;

public interface ILogger {
    /**
     * Each level accepts a message with format arguments, a plain message, a throwable alone, or a
     * message with a throwable, and the prefix comes first in every form.
     */
    void v(String prefix, String message, Object... args);
    void v(String prefix, String message);
    void v(String prefix, Throwable throwable);
    void v(String prefix, String message, Throwable throwable);

    void d(String prefix, String message, Object... args);
    void d(String prefix, String message);
    void d(String prefix, Throwable throwable);
    void d(String prefix, String message, Throwable throwable);

    void i(String prefix, String message, Object... args);
    void i(String prefix, String message);
    void i(String prefix, Throwable throwable);
    void i(String prefix, String message, Throwable throwable);

    void w(String prefix, String message, Object... args);
    void w(String prefix, String message);
    void w(String prefix, Throwable throwable);
    void w(String prefix, String message, Throwable throwable);

    void e(String prefix, String message, Object... args);
    void e(String prefix, String message);
    void e(String prefix, Throwable throwable);
    void e(String prefix, String message, Throwable throwable);
}
