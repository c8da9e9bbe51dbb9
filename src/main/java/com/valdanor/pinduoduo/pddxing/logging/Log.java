package com.valdanor.pinduoduo.pddxing.logging;

import com.valdanor.core.log.Logger;

/**
 * The decoder library's log, written through the app's logger.
 */
public class Log {

    public static void i(String tag, String message) {
        Logger.i(tag, message);
    }
}
