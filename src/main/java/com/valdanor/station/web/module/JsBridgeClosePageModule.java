/*
 * Closes the web page's hosting activity when the page asks, after logging the request content;
 * the callback is not used, and a context must have been set before the call.
 */
package com.valdanor.station.web.module;

import com.tencent.mars.xlog.PLog;
import com.valdanor.station.web.annotation.JsInterface;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;

public class JsBridgeClosePageModule implements JsApiModule {
    public static final String TAG = "Module_closePage";
    private JsApiContext mJsApiContext;

    @JsInterface
    public void closePage(String content, JsApiCallback jsApiCallback) {
        PLog.i(TAG, "" + content);
        mJsApiContext.activity.finish();
    }

    @Override
    public void setContext(JsApiContext jsApiContext) {
        this.mJsApiContext = jsApiContext;
    }
}
