/*
 * Handles the JS call wxLaunchMiniProgram by parsing userName, path and miniProgramType from the
 * JSON params and asking the WeChat open SDK to launch that mini program. setContext must run
 * first, since the stored context's activity supplies the application context for the SDK instance
 * created on each call. The request is sent whether or not the WeChat app is installed. The
 * install check only picks the reply: success with code 0, or failure with code 10001 and "wechat
 * not installed".
 */
package com.valdanor.station.web.module;

import com.tencent.mars.xlog.PLog;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valdanor.station.base.config.AppConfig;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.annotation.JsInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class JsWxLaunchMiniProgramModule implements JsApiModule {

    public static final String TAG="Module_wxLaunchMiniProgram";

    private JsApiContext mJsApiContext;

    @Override
    public void setContext(JsApiContext context) {
        this.mJsApiContext = context;
    }

    @JsInterface
    public void wxLaunchMiniProgram(String params, JsApiCallback callback){

        PLog.i(TAG,"wxLaunchMiniProgram params: "+ params);
        // Stored in the parameters field, not a local, so each call overwrites the previous call's
        // values.
        parameters = JsonUtil.fromJson(params,WeixinMiniProgram.class);

        IWXAPI api = WXAPIFactory.createWXAPI(mJsApiContext.activity.getApplicationContext(), AppConfig.getWechatAppId());
        boolean isWXInstalled = api.isWXAppInstalled();

        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = parameters.userName;
        req.path = parameters.path;
        req.miniprogramType = parameters.miniProgramType;
        api.sendReq(req);

        // Both replies carry the same payload, an object whose extMsg is an empty string.
        JSONObject json = new JSONObject();
        try {
            json.put("extMsg","");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsApiReponse<JSONObject> response = null;
        if(isWXInstalled){
            response = new JsApiReponse<>(true, 0, "", json);
        }else{
            response = new JsApiReponse<>(false, 10001, "wechat not installed", json);
        }

        callback.onResult(response);

    }

    private WeixinMiniProgram parameters;

    /**
     * miniProgramType is an int copied unchanged into the SDK request's miniprogramType.
     */
    private class WeixinMiniProgram{
        public String userName;
        public String path;
        public int miniProgramType;
    }
}
