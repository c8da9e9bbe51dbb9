/*
 * Hides the floating window of the hosting WebActivity when a page calls play; the stored activity
 * must be a WebActivity or the cast throws, and the callback is never answered.
 */
package com.valdanor.station.web.module;

import com.tencent.mars.xlog.PLog;
import com.valdanor.station.web.WebActivity;
import com.valdanor.station.web.annotation.JsInterface;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;

public class JsBridgePlayModule implements JsApiModule {
    public static final String TAG = "Module_play";

    private JsApiContext mJsApiContext;

    @Override
    public void setContext(JsApiContext context) {
        mJsApiContext = context;
    }

    @JsInterface
    public void play(String params, JsApiCallback callback) {
        PLog.i(TAG, "" + params);
        WebActivity wa = (WebActivity)mJsApiContext.activity;
        wa.hideFloatingWindow();
    }

}
