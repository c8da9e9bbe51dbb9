package com.valdanor.pinduoduo.apm.common.protocol;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stack frame of a report, in the same keys as the ANR reports' frames.
 */
public class FrameJsonBuilder {

    public static JSONObject build(String line, String soUuid, int index) {
        JSONObject json = new JSONObject();
        try {
            json.put("objectName", line);
            json.put("stackFrameNo", index);
            if (!TextUtils.isEmpty(soUuid)) {
                json.put("imageUuid", soUuid);
            }
        } catch (JSONException e) {
            // keys and values are plain; cannot happen
        }
        return json;
    }
}
