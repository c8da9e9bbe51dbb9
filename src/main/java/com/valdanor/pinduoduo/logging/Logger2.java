/*
 * Static logging front that formats a message and passes it to a replaceable delegate, which by
 * default writes to the Android Log at debug and info level.
 */
package com.valdanor.pinduoduo.logging;

import android.util.Log;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

public class Logger2 {
    private static LogDelegate delegate;
    static {
        delegate = new LogDelegate() {

            @Override
            public void debug(String tag, String format) {
                Log.d(tag, format);
            }

            @Override
            public void info(String tag, String format) {
                Log.i(tag, format);
            }
        };
    }

    /**
     * Passing null turns both debug and info into no-ops.
     */
    public static void setDelegate(LogDelegate delegate) {
        Logger2.delegate = delegate;
    }

    public static void debug(String tag, String format, Object... args) {
        if (delegate != null) {
            // The format is only applied when arguments are given
            if (args != null && args.length > 0) {
                // A lone string is sent as it is, so debug("T", "50%") logs 50% without any format
                // parsing.
                format = SafeCalls.formatSafely(format, args);
            }
            delegate.debug(tag, format);
        }
    }

    public static void info(String tag, String format, Object... args) {
        if (delegate != null) {
            if (args != null && args.length > 0) {
                format = SafeCalls.formatSafely(format, args);
            }
            delegate.info(tag, format);
        }
    }

    /**
     * Receives the already formatted text, despite the parameter name.
     */
    public interface LogDelegate {
        void debug(String tag, String format);

        void info(String tag, String format);
    }
}
