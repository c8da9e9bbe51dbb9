/*
 * Encodes booleans as "1" or "0" for report tag values.
 */
package com.valdanor.pinduoduo.ipc.monitor;

public class MonitorUtil {

    public static String boolToString(boolean bool) {
        return bool ? "1" : "0";
    }

}
