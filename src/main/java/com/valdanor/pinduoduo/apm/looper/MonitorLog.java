/*
 * Gates debug output behind the static enableLog flag: both log methods forward to Log2 only while
 * it is on, whereas setEnableLog always logs the new value.
 */
package com.valdanor.pinduoduo.apm.looper;

import com.valdanor.pinduoduo.apm.common.Log2;

public class MonitorLog {
    static boolean enableLog = false;

    public static void setEnableLog(boolean enable) {
        Log2.debug("Papm.LogUtil", "setEnableLog:" + enable);
        MonitorLog.enableLog = enable;
    }

    public static void logIfEnabled(String tag, String msg) {
        if (enableLog) {
            Log2.debug(tag, msg);
        }
    }

    public static void logfIfEnabled(String tag, String msg, Object... params) {
        if (enableLog) {
            Log2.infoFormat(tag, msg, params);
        }
    }
}
