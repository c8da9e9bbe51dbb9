/*
 * Calls SendRequestUtils.navigateToPushRepo with the context's activity, then reports success
 * without waiting for that flow. The activity is passed twice, once plainly and once cast to
 * FragmentActivity, so the hosting activity must be a FragmentActivity; otherwise the cast throws
 * before any answer.
 */
package com.valdanor.station.web.module;

import android.support.v4.app.FragmentActivity;

import com.tencent.mars.xlog.PLog;
import com.valdanor.station.biztools.send.SendRequestUtils;
import com.valdanor.station.web.annotation.JsInterface;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;

public class JsBridgeNavigateToPushRepo implements JsApiModule {
    public static final String TAG = "Module_navigateToPushRepo";

    private JsApiContext mJsApiContext;

    @Override
    public void setContext(JsApiContext context) {
        mJsApiContext = context;
    }

    @JsInterface
    public void navigateToPushRepo(String params, JsApiCallback callback) {
        PLog.i(TAG, "" + params);
        SendRequestUtils.navigateToPushRepo(mJsApiContext.activity, (FragmentActivity) mJsApiContext.activity, false, null);
        callback.onResult(new JsApiReponse(true, 0, "success", ""));
    }

}
