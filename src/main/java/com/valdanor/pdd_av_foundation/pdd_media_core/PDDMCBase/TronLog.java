/*
 * Writes info logs with a TronLog_ prefix on the tag, unless a remote config switch read once at
 * class load turns them off.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

public class TronLog {
    /**
     * Read once when the class initialises, with "false" as the config default; later config
     * changes have no effect unless this public field is reassigned.
     */
    public static boolean sRemoveLog = SafeCalls.parseBooleanSafely(ExpConfigShell.getInstance().getConfig("ab_mediacore_remove_log_7230", "false"));
    /**
     * 输出日志时tag前加TronLog_
     * @param tag
     * @param msg
     */
    public static void logWithTag(String tag, String msg) {
        if (!sRemoveLog) {
            Logger.i("TronLog_"+ tag, msg);
        }
    }
}
