/*
 * Passes a date range chosen in a web page back to native code: the start and end strings are sent
 * through EventDispatcher2, the hosting activity is closed unless the page asks otherwise, and the
 * callback gets success. setContext must run first to supply that activity.
 */
package com.valdanor.station.web.module;

import android.app.Activity;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.functional.EventDispatcher2;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.annotation.JsInterface;

import org.json.JSONObject;

public class JsBridgeSelectDateModule implements JsApiModule {

    public static final String TAG = "Module_selectDate";
    Activity activity;


    @JsInterface
    public void selectDate(String info, JsApiCallback callback) {
        try {
            JSONObject object = new JSONObject(info);
            String startTime = object.optString("start_time");
            String endTime = object.optString("end_time");
            String b = object.optString("close_page");
            Logger.i(TAG, "startTime: " + startTime + ", endTime: " + endTime + ", closePage: " + b);

            EventDispatcher2 instance = EventDispatcher2.getInstance();
            instance.dispatchEvent(startTime, endTime);

            // Only the string "false", in any case, keeps the page open; a missing close_page key
            // yields an empty string and still closes it.
            if (!"false".equalsIgnoreCase(b)) {
                activity.finish();
            }
            callback.onResult(new JsApiReponse<>(true, 0, "success", ""));
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including bad JSON, replies false with the exception's message.
            callback.onResult(new JsApiReponse<>(false, 0, NullSafeOps.safeExceptionMessage(e), ""));
        }
    }


    @Override
    public void setContext(JsApiContext jsApiContext) {
        activity = jsApiContext.activity;
    }
}
