/*
 * Turns a component error into an ErrorReport under module 100346 and sends it through the PMM
 * tracker. A null message becomes an empty string and null params become an empty tag map. The
 * compId is passed through CompIdUtils.getCompId and placed in the page URL field.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.ErrorReport;
import com.valdanor.pinduoduo.arch.vita.clean.Reporter;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;

import java.util.HashMap;
import java.util.Map;

public class PmmReporter implements Reporter {

    @Override
    public void report(String compId, int errorCode, String errorMsg, Map<String, String> params) {
        ErrorReport errorReport = new ErrorReport.ErrorReportBuilder()
                .withErrorCode(errorCode)
                .withModule(100346)
                .withErrorMsg(errorMsg == null ? "" : errorMsg)
                .withPageUrl(CompIdUtils.getCompId(compId))
                .setTags(params == null ? new HashMap<>() : params)
                .build();
        ITracker.PMMReport().reportError(errorReport);
    }
}
