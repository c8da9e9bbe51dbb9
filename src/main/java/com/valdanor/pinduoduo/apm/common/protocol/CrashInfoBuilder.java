package com.valdanor.pinduoduo.apm.common.protocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "crashInfoBase" part of a crash report: when and where it happened, the exception, the
 * memory and storage left, and the logs. Times are in seconds.
 */
public class CrashInfoBuilder {

    public static JSONObject build(String processName, long crashTime, long reportTime, float availMemory,
                                   float totalMemory, float availStorage, boolean foreground, String logcat,
                                   String liveTime, String crashThread, String processMemoryInfo, String subType,
                                   String exceptionName, boolean isNative, String exceptionInfo, String packagePrefix,
                                   String manufacturer, String pageLog, String registerData, String extraLog) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("processName", processName);
        json.put("crashTime", crashTime);
        json.put("reportTime", reportTime);
        json.put("availMemory", availMemory);
        json.put("totalMemory", totalMemory);
        json.put("availStorage", availStorage);
        json.put("foreground", foreground);
        json.put("logcat", logcat);
        json.put("liveTime", liveTime);
        json.put("crashThread", crashThread);
        json.put("processMemoryInfo", processMemoryInfo);
        json.put("subType", subType);
        json.put("exceptionName", exceptionName);
        json.put("isNative", isNative);
        json.put("exceptionInfo", exceptionInfo);
        json.put("packagePrefix", packagePrefix);
        json.put("manufacturer", manufacturer);
        json.put("pageLog", pageLog);
        json.put("registerData", registerData);
        json.put("extraLog", extraLog);
        return json;
    }
}
