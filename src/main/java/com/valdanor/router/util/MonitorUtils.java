/*
 * Sends router errors to the tracker's error reporter. The public method passes null tags, and the
 * private one builds an ErrorReport with the given code and message under a fixed module number.
 */
package com.valdanor.router.util;

import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.ErrorReport;

import java.util.Map;

/**
 * A utils for report monitor data.
 *
 **/
public final class MonitorUtils {

    private static final String TAG = "Router.MonitorUtils";

    /**
     * PMM路由模块
     */
    private static final int APP_ROUTER_PMM_MODULE = 10087;

    private MonitorUtils() {
    }

    /***
     * 上报pmm错误日志
     * @param errorCode 错误码
     * @param errorMsg 错误信息
     */
    public static void reportPmmError(int errorCode, String errorMsg) {
        reportPmmError(errorCode, errorMsg, null);
    }

    private static void reportPmmError(int errorCode, String errorMsg, Map<String, String> customParams) {
        ErrorReport errorReport = new ErrorReport.ErrorReportBuilder()
                .withErrorCode(errorCode).withModule(APP_ROUTER_PMM_MODULE).withErrorMsg(errorMsg).setTags(customParams).build();
        // Every error sent from here goes through ITracker.PMMReport() tagged with
        // APP_ROUTER_PMM_MODULE.
        ITracker.PMMReport().reportError(errorReport);
    }

}
