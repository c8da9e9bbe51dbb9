/*
 * Forwards a page's event to native listeners. The params JSON is parsed with JsonUtil into a Gson
 * JsonObject, put under data in a JsonMessage named h5_notification_event, and sent through
 * MessageCenter2. The callback is not answered.
 */
package com.valdanor.station.web.module;

import com.google.gson.JsonObject;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.web.annotation.JsInterface;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;

import org.json.JSONException;

public class JsBridgePostEventModule implements JsApiModule {
    public static final String TAG = "Module_postEvent";

    private JsApiContext mJsApiContext;

    @Override
    public void setContext(JsApiContext context) {
        mJsApiContext = context;
    }

    @JsInterface
    public void postEvent(String params, JsApiCallback callback) {
        PLog.i(TAG, "" + params);
        JsonMessage msg = new JsonMessage("h5_notification_event");
        JsonObject json = JsonUtil.fromJson(params, JsonObject.class);
        try {
            // Only a JSONException from put is caught, and the message is sent only when the put
            // succeeds.
            msg.data.put("data", json);
            MessageCenter2.getInstance().sendMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
