/*
 * Sends a component error to the tracking service as error-report parameters under a fixed module
 * id. A null message becomes an empty string and null custom params become an empty map. The
 * component name is first mapped through CompIdUtils.getCompId.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;

import com.valdanor.core.track.Tracker;
import com.valdanor.core.track.api.pmm.params.ErrorReportParams;
import com.valdanor.pinduoduo.arch.vita.module.ErrorTracker;

import java.util.HashMap;
import java.util.Map;

public class PMMErrorTracker implements ErrorTracker {

    @Override
    public void track(String componentName, int errorCode, String errorMsg, Map<String, String> customParams) {
        ErrorReportParams reportData = new ErrorReportParams.Builder()
                .errorCode(errorCode)
                .module(100346)
                .errorMsg(errorMsg == null ? "" : errorMsg)
                .componentName(CompIdUtils.getCompId(componentName))
                .customData(customParams == null ? new HashMap<>() : customParams)
                .build();

        Tracker.instance().report(reportData);
    }
}
