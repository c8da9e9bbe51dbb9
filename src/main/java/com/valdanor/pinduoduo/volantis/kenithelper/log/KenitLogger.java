/*
 * Static shortcut that sends Kenit info messages to the core Logger at info level.
 */
package com.valdanor.pinduoduo.volantis.kenithelper.log;

import com.valdanor.core.log.Logger;

public class KenitLogger {
    public static void info(String tag, String msg) {
        Logger.i(tag, msg);
    }
}
