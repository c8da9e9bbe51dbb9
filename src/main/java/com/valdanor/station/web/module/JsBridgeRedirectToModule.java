/*
 * Handles a JS bridge request that opens the URL from the JSON argument through RouteNavigator and
 * then finishes the current activity; setContext must run before any call, since both steps use
 * the context's activity.
 */
package com.valdanor.station.web.module;

import com.tencent.mars.xlog.PLog;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.annotation.JsInterface;

import org.json.JSONObject;

/**
 * JsBridgeRedirectToModule <br/>
 * H5组件跳转
 *
 */

public class JsBridgeRedirectToModule implements JsApiModule {

    private JsApiContext jsApiContext;

    public static final String TAG = "Module_redirectTo";

    @JsInterface
    public void redirectTo(String jsonObj, JsApiCallback callback) {
        PLog.i(TAG, jsonObj + "");
        PLog.i(TAG, jsonObj + "");
        try {
            JSONObject jsonObject = new JSONObject(jsonObj);
            String url = jsonObject.optString("url");

            // Navigation is started before finish so the launch comes from a still-live activity;
            // malformed JSON or any other exception is caught and only printed.
            RouteNavigator.getInstance().navigateByUrl(jsApiContext.activity, url);
            jsApiContext.activity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setContext(JsApiContext apiContext) {
        this.jsApiContext = apiContext;
    }

}
