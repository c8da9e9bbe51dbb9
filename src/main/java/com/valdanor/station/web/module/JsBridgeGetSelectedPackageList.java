package com.valdanor.station.web.module;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.biztools.utils.SelectedPackages;
import com.valdanor.station.web.annotation.JsInterface;
import com.valdanor.station.web.ContextAware;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.WebContext;

import java.util.HashMap;

public class JsBridgeGetSelectedPackageList implements ContextAware {
    public static final String TAG = "Module_getSelectedPackageList";

    private WebContext mJsApiContext;

    @Override
    public void setContext(WebContext context) {
        mJsApiContext = context;
    }

    @JsInterface
    public void getSelectedPackageList(String params, JsApiCallback callback) {
        HashMap<String, Object> payload = new HashMap<>();
        NullSafeOps.safeMapPut(payload, "siteOrderSnList", SelectedPackages.getInstance().getSiteOrderSnList());
        callback.onResult(new JsApiReponse<>(true, 0, "success", payload));
    }

}
