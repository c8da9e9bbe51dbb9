package com.valdanor.pinduoduo.secure.common;

import com.valdanor.pinduoduo.secure.ProviderHolder;

/**
 * Stand-in for the Java side of the app's native security SDK: its logger, which writes through
 * the log callback the app hands it (ProviderHolder.setLogCallback) and drops lines before that.
 * Only the members the project calls, and the info line the stand-ins beside it write.
 */
public class InfoLogger {

    /** The app's log for the SDK's lines. */
    public interface LogCallback {
        void verbose(String tag, String msg, Object... args);

        void debug(String tag, String msg, Object... args);

        void info(String tag, String msg);

        void infoWithArgs(String tag, String msg, Object... args);

        void warn(String tag, String msg);

        void error(String tag, String msg, Object... args);
    }

    public static void logError(String tag, String msg, Object... args) {
        LogCallback callback = ProviderHolder.getLogCallback();
        if (callback != null) {
            callback.error(tag, msg, args);
        }
    }

    public static void logInfo(String tag, String msg) {
        LogCallback callback = ProviderHolder.getLogCallback();
        if (callback != null) {
            callback.info(tag, msg);
        }
    }
}
