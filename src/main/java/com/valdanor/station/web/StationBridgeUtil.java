/*
 * Builds the standard JSON envelope that native modules pass to a JsApiCallback's onEvent, with
 * success, errorCode and errorMsg at the top level, and logs any failure while building or sending
 * it instead of throwing.
 */
package com.valdanor.station.web;

import com.valdanor.core.log.Logger;

import java.util.Iterator;

import org.json.JSONObject;

public class StationBridgeUtil {

    /**
     * 成功结果的标准返回格式
     * {
     * "success": true,
     * "errorCode": 0,
     * "errorMsg": "",
     * // 协议单独规定的其他参数...
     * }
     *
     * @param callback 端上返回回调
     * @param succData 成功默认返回属性之外的其他属性
     */
    public static void sendSuccess(JsApiCallback callback, JSONObject succData) {
        // A null callback returns at once, so nothing is built or logged.
        if (callback == null) return;
        try {
            final JSONObject json = new JSONObject();
            json.put("success", true);
            json.put("errorCode", 0);
            json.put("errorMsg", "");
            // Extra keys are copied after the defaults, so a succData key named success, errorCode
            // or errorMsg replaces the default value. A null succData throws here, is logged
            // below, and the callback is never called.
            final Iterator<String> iter = succData.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                json.put(key, succData.get(key));
            }
            callback.onEvent(json);
        } catch (Exception e) {
            Logger.e("StationBridgeUtil", e);
        }
    }

    /**
     * 错误结果的标准返回格式
     * {
     * "success": false,
     * "errorCode": 错误码,
     * "errorMsg": "错误信息"
     * }
     *
     * @param errorCode 错误码
     * @param errorMsg  错误提示信息
     */
    public static void sendFailure(JsApiCallback callback, int errorCode, String errorMsg) {
        // As in sendSuccess, a null callback returns silently. Any exception while building or
        // delivering the envelope is logged, not rethrown.
        if (callback == null) return;
        try {
            final JSONObject json = new JSONObject();
            json.put("success", false);
            json.put("errorCode", errorCode);
            json.put("errorMsg", errorMsg);
            callback.onEvent(json);
        } catch (Exception e) {
            Logger.e("StationBridgeUtil", e);
        }
    }
}
