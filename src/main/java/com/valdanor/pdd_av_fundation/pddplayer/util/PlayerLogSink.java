/*
 * Declares debug, info, verbose and error callbacks, each given a tag and a message.
 */
package com.valdanor.pdd_av_fundation.pddplayer.util;

public interface PlayerLogSink {
    /**
     * 打印调试Debug日志
     */
    public void logDebug(String tag, String log);

    /**
     * 打印调试Info日志
     */
    public void logInfo(String tag, String log);

    /**
     * 打印调试Verbose日志
     */
    public void logVerbose(String tag, String log);

    /**
     * 打印调试Error日志
     */
    public void logError(String tag, String log);
}
