/*
 * Starts a phone call for the number a page sends in phoneNumber, delegating to
 * MobileValidator.callPhone with the activity stored by setContext. The callback is never
 * answered, whether the call starts or parsing fails.
 */
package com.valdanor.station.web.module;

import android.content.Context;

import com.tencent.mars.xlog.PLog;
import com.valdanor.station.functional.MobileValidator;
import com.valdanor.station.web.annotation.JsInterface;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;

import org.json.JSONObject;

public class JsBridgeMakePhoneCallModule implements JsApiModule {
    public static final String TAG = "Module_makePhoneCall";
    private Context context;

    @Override
    public void setContext(JsApiContext context) {
        this.context = context.activity;
    }

    @JsInterface
    public void makePhoneCall(String params, JsApiCallback callback) {
        PLog.i(TAG, params);
        try {
            JSONObject jsonObject = new JSONObject(params);
            // optString gives an empty string when phoneNumber is missing, and that value is still
            // passed on.
            String number = jsonObject.optString("phoneNumber");
            MobileValidator.callPhone(context, number);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
