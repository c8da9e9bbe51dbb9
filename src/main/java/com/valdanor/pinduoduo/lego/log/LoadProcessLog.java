/*
 * Writes load-process messages at info level under the lego_load_process tag.
 */
package com.valdanor.pinduoduo.lego.log;

import com.tencent.mars.xlog.PLog;

public class LoadProcessLog {
    public static void logLoadProcess(String log){
        PLog.i("lego_load_process", log);
    }
}
