/*
 * Answers a web page's request for bar heights. It first checks that setContext supplied a context
 * with an activity, then reads the top bar and status bar heights in dp from WebImmersiveUtils and
 * returns them in a success response; a missing context or activity gets failure 1001 instead.
 */
package com.valdanor.station.web.module;

import com.valdanor.station.web.annotation.JsInterface;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;
import com.valdanor.station.web.utils.WebImmersiveUtils;

public class JsBridgeGetNavigationHeight implements JsApiModule {
    public static final String TAG = "Module_getNavigationHeight";

    @Override
    public void setContext(JsApiContext context) {
        mJsApiContext = context;
    }

    private JsApiContext mJsApiContext;

    @JsInterface
    public void getNavigationHeight(String params, JsApiCallback callback) {
        if (mJsApiContext == null || mJsApiContext.activity == null) {
            callback.onResult(new JsApiReponse(false, 1001, "context is null", null));
            return;
        }
        // Argument order matters: the constructor takes the top bar height first and the status
        // bar height second, matching its navHeight and barHeight parameters.
        JsApiNavigationHeight height = new JsApiNavigationHeight(WebImmersiveUtils.getTopBarHeightDp(mJsApiContext.activity),
                WebImmersiveUtils.getStatusBarHeightDp(mJsApiContext.activity));
        JsApiReponse response = new JsApiReponse(true, 0, "success", height);
        callback.onResult(response);
    }

    private static class JsApiNavigationHeight{
        float statusbar_height;
        float navigation_height;
        public JsApiNavigationHeight(float navHeight, float barHeight){
            navigation_height = navHeight;
            statusbar_height = barHeight;
        }
    }
}
