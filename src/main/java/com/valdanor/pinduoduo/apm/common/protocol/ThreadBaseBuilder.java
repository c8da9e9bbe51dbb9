package com.valdanor.pinduoduo.apm.common.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One thread of a report ("threadBases"): its id and name, whether it is the crashing thread,
 * and its frames.
 */
public class ThreadBaseBuilder {

    public static JSONObject build(long threadId, int frameCount, String threadName, boolean crashed, JSONArray frames) {
        JSONObject json = new JSONObject();
        try {
            json.put("threadId", threadId);
            json.put("frameCount", frameCount);
            json.put("threadName", threadName);
            json.put("crashed", crashed);
            json.put("stackFrames", frames == null ? new JSONArray() : frames);
        } catch (JSONException e) {
            // keys and values are plain; cannot happen
        }
        return json;
    }

    /** The thread with its Java stack; null when the thread has no stack. */
    public static JSONObject buildThreadJson(Thread thread, StackTraceElement[] stack, boolean crashed) {
        if (thread == null || stack == null) {
            return null;
        }
        JSONArray frames = new JSONArray();
        for (int i = 0; i < stack.length; i++) {
            frames.put(FrameJsonBuilder.build("at " + stack[i], "", i));
        }
        return build(thread.getId(), stack.length, thread.getName(), crashed, frames);
    }
}
