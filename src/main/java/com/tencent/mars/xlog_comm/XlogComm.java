/*
 * Turns an error code, message, string tags and long fields into an ErrorReport and sends it to
 * ITracker.PMMReport() with the fixed module id 100205.
 */
package com.tencent.mars.xlog_comm;

import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.ErrorReport;

import java.util.HashMap;

public class XlogComm {
    private static int xlogErrorModuleID = 100205;
    private static final String TAG = "XlogComm";

    public static class C2Java {
        /**
         * The tags and longFields maps are handed to the builder as given.
         */
        public static void ReportXlogError(int errorCode, String errorMsg, HashMap<String, String> tags, HashMap<String, Long> longFields) {
            ErrorReport.ErrorReportBuilder builder = new ErrorReport.ErrorReportBuilder()
                    .withErrorCode(errorCode)
                    .withModule(xlogErrorModuleID)
                    .withErrorMsg(errorMsg)
                    .setTags(tags)
                    .setLongFields(longFields);
            ErrorReport errorReport = builder.build();
            ITracker.PMMReport().reportError(errorReport);
        }
    }
}
