/*
 * Starts face authentication with a ticket from the web page and reports success or failure
 * through the page callback once the authentication flow answers. The answer arrives later through
 * a BooleanCallback, whose onCallback casts the value to Boolean before branching. Failures before
 * that point, such as bad JSON or a missing context, report the exception message instead. Every
 * outcome uses code 0 and differs only by the success flag and message.
 */
package com.valdanor.station.web.module;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.station.functional.BooleanCallback;
import com.valdanor.station.biztools.face.FasUtils;
import com.valdanor.station.web.annotation.JsInterface;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;

import org.json.JSONObject;

public class JsBridgeFasTicketModule implements JsApiModule {
    public static final String TAG = "Module_fasTicket";
    private JsApiContext mJsApiContext;

    @JsInterface
    public void fasTicket(String content, JsApiCallback jsApiCallback) {
        PLog.i(TAG, "content:" + content);
        try {
            JSONObject jsonObject = new JSONObject(content);
            String ticket = jsonObject.optString("ticket");
            FasUtils.startFaceAuth(mJsApiContext.activity, ticket, new BooleanCallback() {
                public void onPermissionResult(Boolean result) {
                    JsApiReponse response;
                    if (UnboxGuard.unboxBoolean(result)) {
                        response = new JsApiReponse<>(true, 0, "success", "");
                    } else {
                        response = new JsApiReponse<>(false, 0, "fail", "");
                    }
                    jsApiCallback.onResult(response);
                }

                @Override
                public void onCallback(Object o) {
                    // The cast runs inside the callback after fasTicket has returned, so the try
                    // block in fasTicket no longer covers it.
                    onPermissionResult((Boolean) o);
                }
            });
        } catch (Exception e) {
            PLog.e(TAG, NullSafeOps.safeExceptionMessage(e));
            JsApiReponse response = new JsApiReponse<>(false, 0, NullSafeOps.safeExceptionMessage(e), "");
            jsApiCallback.onResult(response);
        }
    }


    @Override
    public void setContext(JsApiContext jsApiContext) {
        this.mJsApiContext = jsApiContext;
    }
}
