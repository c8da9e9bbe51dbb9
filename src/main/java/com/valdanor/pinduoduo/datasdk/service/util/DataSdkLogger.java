/*
 * Wraps PLog so that every data SDK log line carries a tag prefixed with DataSDK_, at info or
 * error level, with or without format arguments. The forms without arguments pass a null argument
 * array.
 */
package com.valdanor.pinduoduo.datasdk.service.util;

import com.tencent.mars.xlog.PLog;

public class DataSdkLogger {

    public static void info(String tag, String message) {
        PLog.i("DataSDK_" + tag, message, (Object[]) null);
    }

    public static void infoWithArgs(String tag, String message, Object... objects) {
        PLog.i("DataSDK_" + tag, message, objects);
    }

    public static void error(String tag, String message) {
        PLog.e("DataSDK_" + tag, message, (Object[]) null);
    }

    public static void errorWithArgs(String tag, String message, Object... objects) {
        PLog.e("DataSDK_" + tag, message, objects);
    }
}
