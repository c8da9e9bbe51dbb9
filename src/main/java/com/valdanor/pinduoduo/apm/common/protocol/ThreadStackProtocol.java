package com.valdanor.pinduoduo.apm.common.protocol;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One thread of a report built from its Java stack text, one frame per line.
 */
public class ThreadStackProtocol {

    public static JSONObject buildThreadJson(String javaStack, long threadId, String threadName, boolean crashed) {
        JSONArray frames = new JSONArray();
        if (javaStack != null) {
            int index = 0;
            for (String line : javaStack.split("\n")) {
                if (!line.trim().isEmpty()) {
                    frames.put(FrameJsonBuilder.build(line, "", index++));
                }
            }
        }
        return ThreadBaseBuilder.build(threadId, frames.length(), threadName, crashed, frames);
    }
}
