/*
 * Declares a hook for registering a callback that switches timed reporting on or off.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.session;

/**
 * 上报处理接口
 */
public interface ReportTimingHandler {
    /**
     * 设置定时上报回调
     * @param listener 回调接口
     */
    void setTimingCallback(ReportCallback listener);
    interface ReportCallback {
        void onReportToggle(boolean enable);
    }
}
