/*
 * Sends a custom tracking report under id 91319 that names a type and the caller text, is tagged
 * with the current process name, and carries the stack at the moment of the call.
 */
package com.valdanor.pinduoduo.aop_defensor.report;

import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.StackTraceHelper;
import com.valdanor.pinduoduo.basekit.commonutil.ProcessUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 上报调用方及当前堆栈
 */
public class AopStackReporter {
    public static void reportCall(String className, String stack) {
        Map<String, String> tags = new HashMap<>();
        tags.put("type", className);
        tags.put("biz", "aop");
        tags.put("process", ProcessUtils.currentProcessName());
        Map<String, Long> informationParamsLong = new HashMap<>();
        Map<String, String> informationParamsStr = new HashMap<>();
        // stack may be null, which is what CrashDefensorHandler.getHandler passes when it falls
        // back to the no-op delegate.
        informationParamsStr.put("caller", stack);
        // 加上栈
        String stackTrace = StackTraceHelper.stackTraceToString(new Exception());
        informationParamsStr.put("stack", stackTrace);
        // The long-valued map is always sent empty.
        send(91319, tags, informationParamsLong, informationParamsStr);
    }

    private static void send(long id, Map<String, String> tags, Map<String, Long> informationParamsLong, Map<String, String> informationParamsStr) {
        CustomReport customReport = new CustomReport.CustomReportBuilder()
                .setReportId(id)
                .setTags(tags)
                .setLongFields(informationParamsLong)
                .setExtras(informationParamsStr)
                .build();
        ITracker.PMMReport().report(customReport);
    }
}
