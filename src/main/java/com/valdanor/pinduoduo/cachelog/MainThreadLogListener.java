/*
 * Callback contract for receiving a cached main-thread XLoggerInfo log entry.
 */
package com.valdanor.pinduoduo.cachelog;

import com.tencent.mars.xlog.XLoggerInfo;

public interface MainThreadLogListener {
    void notifyCacheMainThreadLog(XLoggerInfo info);
}
