package com.valdanor.pinduoduo.apm.common.protocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state of the app when the ANR happened: memory and storage (bytes), the dumped trace, and
 * the reason and CPU usage the system gave.
 */
public class MemoryInfoProtocol {

    public static JSONObject build(String processName, long totalStorage, long totalMemory, long freeMemory,
                                   long freeStorage, String dumpInfo, String memoryInfo, float cpuUsage,
                                   String reasonAndCpuUsage, String extra, String manufacturer) {
        JSONObject json = new JSONObject();
        try {
            json.put("processName", processName);
            json.put("totalStorage", totalStorage);
            json.put("totalMemory", totalMemory);
            json.put("freeMemory", freeMemory);
            json.put("freeStorage", freeStorage);
            json.put("dumpInfo", dumpInfo);
            json.put("memoryInfo", memoryInfo);
            json.put("cpuUsage", cpuUsage);
            json.put("reasonAndCpuUsage", reasonAndCpuUsage);
            json.put("extra", extra);
            json.put("manufacturer", manufacturer);
        } catch (JSONException e) {
            // keys are plain and values are JSON-safe; cannot happen
        }
        return json;
    }
}
