/*
 * Forwards player logs to LogShell at debug, error, info, verbose and warn levels, prefixing every
 * tag with "TronPlayer_". Each level has a deprecated two-argument form that passes the message
 * unchanged. Each also has a three-argument form that puts the module in brackets before the
 * message.
 */
package com.valdanor.pdd_av_fundation.pddplayer.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.LogShell;

public class PlayerLogger {
    private final static String LIB_TAG = "TronPlayer";

    @Deprecated
    public static void d(String tag, String info) {
        LogShell.getInstance().debug(LIB_TAG + "_" + tag, info);
    }


    /**
     * For example, d("ImageDiffUtils", "", "x") logs tag "TronPlayer_ImageDiffUtils" with message
     * "[]x"; an empty module still leaves the brackets.
     */
    public static void d(String tag, String module, String info) {
        LogShell.getInstance().debug(LIB_TAG + "_" + tag, "[" + module + "]" + info);
    }

    @Deprecated
    public static void e(String tag, String info) {
        LogShell.getInstance().error(LIB_TAG + "_" + tag, info);
    }

    public static void e(String tag, String module, String info) {
        LogShell.getInstance().error(LIB_TAG + "_" + tag, "[" + module + "]" + info);
    }

    @Deprecated
    public static void i(String tag, String info) {
        LogShell.getInstance().info(LIB_TAG + "_" + tag, info);
    }

    public static void i(String tag, String module, String info) {
        LogShell.getInstance().info(LIB_TAG + "_" + tag, "[" + module + "]" + info);
    }

    /**
     * Reads the FLAG_DEBUGGABLE bit of the application's flags. Any exception, including one from
     * a null context, is caught and yields false.
     */
    public static boolean isDebug(Context context) {
        boolean isdebug = false;
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            if ((applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                isdebug = true;
            }
        } catch (Exception e) {
            isdebug = false;
        }
        return isdebug;
    }

    @Deprecated
    public static void v(String tag, String info) {
        LogShell.getInstance().verbose(LIB_TAG + "_" + tag, info);
    }


    public static void v(String tag, String module, String info) {
        LogShell.getInstance().verbose(LIB_TAG + "_" + tag, "[" + module + "]" + info);
    }

    @Deprecated
    public static void w(String tag, String info) {
        LogShell.getInstance().warn(LIB_TAG + "_" + tag, info);
    }

    public static void w(String tag, String module, String info) {
        LogShell.getInstance().warn(LIB_TAG + "_" + tag, "[" + module + "]" + info);
    }
}
