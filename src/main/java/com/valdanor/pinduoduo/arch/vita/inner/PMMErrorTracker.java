package com.valdanor.pinduoduo.arch.vita.inner;

import com.valdanor.core.track.Tracker;
import com.valdanor.core.track.api.pmm.params.ErrorReportParams;
import com.valdanor.pinduoduo.arch.vita.module.ErrorTracker;
import com.valdanor.pinduoduo.vita.patch.utils.VitaPatchUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends vita errors to the error tracker, always under the same module id.
 */
public class PMMErrorTracker implements ErrorTracker {

    @Override
    public void track(String componentName, int errorCode, String errorMsg, Map<String, String> customParams) {
        ErrorReportParams reportData = new ErrorReportParams.Builder()
                .errorCode(errorCode)
                .module(100346)
                .errorMsg(errorMsg == null ? "" : errorMsg)
                .componentName(VitaPatchUtils.toComponentName(componentName))
                .customData(customParams == null ? new HashMap<>() : customParams)
                .build();

        Tracker.instance().report(reportData);
    }
}
