/*
 * Answers the JS call isLogin with the account token from AppSession, wrapped as an object with a
 * token key and success code 0. A JSONException instead yields a failure reply with code -1 and
 * null data.
 */
package com.valdanor.station.web.module;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.annotation.JsInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class StationLoginStatus implements JsApiModule {

    public static final String TAG="StationLoginStatus";

    @JsInterface
    public void isLogin(String params, JsApiCallback callback) {

        PLog.i(TAG,"isLogin is called");

        JSONObject json=new JSONObject();
        try{
            // A null token leaves the key absent, because org.json's put with a null value removes
            // the mapping, so the page then gets an empty object with success true.
            json.put("token", AppSession.getInstance().getAccount().getToken());
        }catch (JSONException e){
            e.printStackTrace();
            callback.onResult(new JsApiReponse<JSONObject>(false, -1, "error",null));
            return;
        }

        callback.onResult(new JsApiReponse<JSONObject>(true, 0, "success", json));
    }
}
