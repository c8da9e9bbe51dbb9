/*
 * Returns system information to the page. Each call builds a JsApiSystemInfo from the context
 * given by setContext and answers success with code 0, so setContext must run first.
 */
package com.valdanor.station.web.module;

import com.tencent.mars.xlog.PLog;
import com.valdanor.station.web.annotation.JsInterface;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.JsApiContext;

public class JsBridgeSystemInfoModule implements JsApiModule {
    public static final String TAG = "Module_getSystemInfo";
    private JsApiContext mJsApiContext;

    @Override
    public void setContext(JsApiContext context) {
        mJsApiContext = context;
    }

    @JsInterface
    public void getSystemInfo(String source, JsApiCallback callback) {
        PLog.i(TAG, source + "");
        JsApiSystemInfo info = new JsApiSystemInfo(mJsApiContext);
        callback.onResult(new JsApiReponse<>(true, 0, "success", info));
    }

}
