package com.valdanor.station.web.module;

import android.os.Bundle;

import com.tencent.mars.xlog.PLog;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.web.annotation.JsInterface;
import com.valdanor.station.web.ContextAware;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.WebContext;

import org.json.JSONObject;

public class JsBridgeNavigateToModule implements ContextAware {
    public static final String TAG = "Module_navigateTo";

    private WebContext mJsApiContext;

    @Override
    public void setContext(WebContext context) {
        mJsApiContext = context;
    }

    @JsInterface
    public void navigateTo(String params, JsApiCallback callback) {
        PLog.i(TAG, "" + params);
        try {
            JSONObject jsonObject = new JSONObject(params);
            String url = jsonObject.optString("url");
            Bundle bundle = new Bundle();
            bundle.putString("params", params);

            RouteNavigator.getInstance().navigateWithParams(mJsApiContext.activity, url, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
