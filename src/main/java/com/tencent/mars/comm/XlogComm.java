/*
 * Turns an error code, message and extra detail into an error report and sends it through the PMM
 * tracker, always tagged with one fixed module id.
 */
package com.tencent.mars.comm;

import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.ErrorReport;

import java.util.HashMap;
import java.util.Map;

public class XlogComm {
    private static final String TAG = "XlogComm";

    private static int xlogErrorModuleID = 100205;

    public static class C2Java {
        public static void ReportXlogError(int errorCode, String errorMsg, String platMsg) {
            final Map<String, String> detail = new HashMap<>();
            // The extra detail text travels as the single "detail" parameter of the report.
            detail.put("detail", platMsg);
            final ErrorReport eventItem = new ErrorReport.ErrorReportBuilder().withErrorCode(errorCode).withModule(xlogErrorModuleID).withErrorMsg(errorMsg).putParams(detail).build();
            ITracker.PMMReport().reportError(eventItem);
        }
    }
}
