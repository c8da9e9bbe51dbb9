/*
 * Declares the sink that MLog forwards every logging call to: five levels (d, e, i, v, w), each
 * with the same four overloads for a message, a message with a throwable, a message with format
 * arguments, and a throwable alone.
 */
package meco.logger;

public interface ILogger {
    void d(String tag, String msg);

    void d(String tag, String msg, Throwable tr);

    /**
     * How msg and obj are combined is left to the implementation; MLog passes the varargs array on
     * as is.
     */
    void d(String tag, String msg, Object... obj);

    void d(String tag, Throwable tr);

    void e(String tag, String msg);

    void e(String tag, String msg, Throwable tr);

    void e(String tag, String msg, Object... obj);

    void e(String tag, Throwable tr);

    void i(String tag, String msg);

    void i(String tag, String msg, Throwable tr);

    void i(String tag, String msg, Object... obj);

    void i(String tag, Throwable tr);

    void v(String tag, String msg);

    void v(String tag, String msg, Throwable tr);

    void v(String tag, String msg, Object... obj);

    void v(String tag, Throwable tr);

    void w(String tag, String msg);

    void w(String tag, String msg, Throwable tr);

    void w(String tag, String msg, Object... obj);

    /**
     * There is no wtf level here, so MLog routes its wtf calls to the e methods.
     */
    void w(String tag, Throwable tr);
}
