/*
 * Receives named notifications from the web page; for a "vegetable_login_success" event with a
 * payload object it posts the payload's token to the server to keep login state in sync, and it
 * answers every notification it can parse with success.
 */
package com.valdanor.station.web.module;

import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.annotation.JsInterface;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 登录态同步
 *
 */
public class JsBridgeSendNotificationModule implements JsApiModule {

    public static final String TAG = "Module_sendNotification";

    /**
     * Nothing is sent for a missing or empty token; otherwise a single-entry form under mctd_token
     * is posted, with the remaining request arguments left null.
     */
    private void updateToken(JSONObject json) {
        String token = json.optString("token");
        if(!TextUtils.isEmpty(token)){
            HashMap<String,String> map = new HashMap<>(1);
            NullSafeOps.safeMapPut(map,"mctd_token",token);
            RequestUtil.postForm("/api/orion/ac/station/mctd_token/update",null,map,null);
        }
    }

    @JsInterface
    public void sendNotification(String info, JsApiCallback callback) {
        PLog.i(TAG, info + "");

        try {

            JSONObject object = new JSONObject(info);
            String name = object.optString("name");
            JSONObject json = object.optJSONObject("payload");

            if (TextUtils.equals(name, "vegetable_login_success") && null != json) {
                updateToken(json);
            }

            // A null callback is tolerated here, and when parsing throws, the error is only
            // printed and no reply is sent.
            if(null!=callback){
                callback.onResult(new JsApiReponse<>(true, 0, "success", null));
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
