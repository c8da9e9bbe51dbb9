/*
 * Sends a toast failure report through PddReportTrack with the caller's message and the
 * throwable's message, gated by an AbTest flow-control switch that defaults to on.
 */
package com.valdanor.pinduoduo.app_toast.report;

import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.common.track.PddReportTrack;

/**
 * ToastError 的监控上报
 */
public class ToastErrorReporter {
    private static boolean reported;

    public static void report(String msg, Throwable e) {
        // When the switch is off the call returns without reporting anything.
        if (!AbTest.instance().isFlowControl("ab_pdd_toast_error_report_4600", true)) {
            return;
        }

        PddReportTrack.create()
                .setModule(30003)
                .setNative(true)
                .setErrorCode(4600)
                .setMessage("code:code;msg:" + msg + ";" + "e=" + (e == null ? "" : NullSafeOps.safeThrowableMessage(e)))
                .report();
    }
}
