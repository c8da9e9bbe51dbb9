/*
 * Lets the web page turn blocking of the back action on or off for its WebActivity host. It
 * replies with success, or with code 10001 when no context is set or the host is not a
 * WebActivity.
 */
package com.valdanor.station.web.module;

import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.station.web.WebActivity;
import com.valdanor.station.web.annotation.JsInterface;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBridgeControlBackModule implements JsApiModule {
    JsApiContext jsApiContext;
    public static final String TAG = "Module_controlBack";

    @JsInterface
    public void controlBack(String content, JsApiCallback callback) {
        PLog.i(TAG, "controlBack: " + content);
        // Defaults to not blocking, so malformed JSON or a missing blockBack key clears an earlier
        // block rather than leaving it in place.
        boolean blockBack = false;
        try {
            JSONObject jsonB = new JSONObject(content);
            blockBack = jsonB.optBoolean("blockBack");
        } catch (JSONException e) {
            PLog.i(TAG, Log.getStackTraceString(e));
        }

        if (jsApiContext != null && jsApiContext.activity instanceof WebActivity) {
            ((WebActivity) jsApiContext.activity).setJsBackBlocked(blockBack);
            JsApiReponse response = new JsApiReponse<>(true, 0, "", "");
            // The callback is optional; with a null callback the setting is still applied.
            if (null != callback) {
                callback.onResult(response);
            }
        } else {
            PLog.i(TAG, "js api blockOnBackPress error");
            JsApiReponse response = new JsApiReponse<>(false, 10001, "", "");
            if (null != callback) {
                callback.onResult(response);
            }
        }
    }

    @Override
    public void setContext(JsApiContext jsApiContext) {
        this.jsApiContext = jsApiContext;
    }
}
