/*
 * Hands the page the items currently held by the StringListHolder singleton, placed under the key
 * siteOrderSnList in a map inserted through NullSafeOps.safeMapPut. The answer is always a success
 * response. The params string is ignored, and the context stored by setContext is not used.
 */
package com.valdanor.station.web.module;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.biztools.utils.StringListHolder;
import com.valdanor.station.web.annotation.JsInterface;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;

import java.util.HashMap;

public class JsBridgeGetSelectedPackageList implements JsApiModule {
    public static final String TAG = "Module_getSelectedPackageList";

    private JsApiContext mJsApiContext;

    @Override
    public void setContext(JsApiContext context) {
        mJsApiContext = context;
    }

    @JsInterface
    public void getSelectedPackageList(String params, JsApiCallback callback) {
        HashMap<String, Object> payload = new HashMap<>();
        NullSafeOps.safeMapPut(payload, "siteOrderSnList", StringListHolder.getInstance().getItems());
        callback.onResult(new JsApiReponse<>(true, 0, "success", payload));
    }

}
