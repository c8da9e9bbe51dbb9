/*
 * Answers a page's query on whether the WebView can use a custom navigation bar. It always reports
 * success with enable set to WebImmersiveUtils.isMarshmallowOrLater().
 */
package com.valdanor.station.web.module;

import com.valdanor.station.web.annotation.JsInterface;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.utils.WebImmersiveUtils;

/**
 * WebView 是否支持自定义的导航栏
 */
public class JsBridgeSupportCustomNavigationBar implements JsApiModule {
    public static final String TAG = "Module_supportCustomNavigationBar";

    @JsInterface
    public void supportCustomNavigationBar(String source, JsApiCallback callback) {
        callback.onResult(new JsApiReponse<>(true, 0, "success",
                new JsApiSupportNavigationBar(WebImmersiveUtils.isMarshmallowOrLater())));
    }

    /**
     * Serialized as the response data, a single enable flag.
     */
    private static class JsApiSupportNavigationBar {
        /**
         * 是否支持
         */
        boolean enable;

        public JsApiSupportNavigationBar(boolean enable) {
            this.enable = enable;
        }
    }
}
