/*
 * Opens an in-app route for a page through RouteNavigator with the stored activity. The url field
 * of the request chooses the destination, and the whole raw params string is passed along in a
 * Bundle under params. The callback is never answered, and parse errors are only printed.
 */
package com.valdanor.station.web.module;

import android.os.Bundle;

import com.tencent.mars.xlog.PLog;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.web.annotation.JsInterface;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;

import org.json.JSONObject;

public class JsBridgeNavigateToModule implements JsApiModule {
    public static final String TAG = "Module_navigateTo";

    private JsApiContext mJsApiContext;

    @Override
    public void setContext(JsApiContext context) {
        mJsApiContext = context;
    }

    @JsInterface
    public void navigateTo(String params, JsApiCallback callback) {
        PLog.i(TAG, "" + params);
        try {
            JSONObject jsonObject = new JSONObject(params);
            String url = jsonObject.optString("url");
            Bundle bundle = new Bundle();
            // The destination receives the full JSON text, not just the url.
            bundle.putString("params", params);

            RouteNavigator.getInstance().navigateWithParams(mJsApiContext.activity, url, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
