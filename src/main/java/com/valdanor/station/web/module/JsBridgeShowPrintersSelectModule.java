/*
 * Opens the printer manager screen for a page request and sends the resulting JsApiReponse back to
 * the page. The link is made through the WebActivity's printer callback, which forwards what that
 * screen produces to the JavaScript callback.
 */
package com.valdanor.station.web.module;

import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.web.WebActivity;
import com.valdanor.station.web.annotation.JsInterface;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.JsApiContext;

public class JsBridgeShowPrintersSelectModule implements JsApiModule {

    public static final String TAG = "Module_showPrintersSelect";

    private JsApiContext context;
    public JsApiCallback callback;

    @Override
    public void setContext(JsApiContext context) {
        this.context = context;
    }

    @JsInterface
    public void showPrintersSelect(String source, JsApiCallback callback) {
        // The callback is stored in a public field and also captured by the listener below. The
        // route starts from the context's activity with from=js and request code 2.
        this.callback = callback;
        RouteNavigator.getInstance().buildRoute("printer_manager")
                .with("from", "js")
                .requestCode(2)
                .go(context.activity);

        // Only a WebActivity can receive the printer callback. From any other activity the screen
        // still opens, but no result reaches the page.
        if (context.activity != null && context.activity instanceof WebActivity) {
            ((WebActivity) context.activity).setPrinterCallback(new ResultCallback<JsApiReponse>() {
                @Override
                public void accept(JsApiReponse jsApiReponse) {
                    if (callback != null) {
                        callback.onResult(jsApiReponse);
                    }
                }
            });
        }
    }

}
