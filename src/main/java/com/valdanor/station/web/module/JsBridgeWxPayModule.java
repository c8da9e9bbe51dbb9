/*
 * Starts a WeChat payment from parameters sent by a web page, using the WeChat open SDK. wxPay
 * parses the JSON into PayResultInfo and registers the app ID with the SDK. It then checks that
 * the WeChat app is installed, copies the fields into a PayReq and sends it. The callback is kept
 * in the static mWeixinPayCallback, so it outlives this module instance. wxPay itself replies only
 * when parsing fails or the app is missing.
 */
package com.valdanor.station.web.module;

import com.google.gson.annotations.SerializedName;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valdanor.core.log.Logger;
import com.valdanor.station.base.config.AppConfig;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.annotation.JsInterface;

public class JsBridgeWxPayModule implements JsApiModule {

    public static final String TAG = "Module_wxPay";
    private JsApiContext mJsApiContext;
    PayResultInfo payResultInfo;
    /**
     * Static, so all module instances share it. Each wxPay call overwrites it with the latest
     * callback.
     */
    public static JsApiCallback mWeixinPayCallback;

    public static class PayResult {
        public int result;
        public String payResultString;
    }

    @Override
    public void setContext(JsApiContext context) {
        mJsApiContext = context;
    }

    @JsInterface
    public void wxPay(String paramsStr, JsApiCallback callback) {

        Logger.i(TAG, "wxpay: " + paramsStr);

        mWeixinPayCallback = callback;
        payResultInfo = JsonUtil.fromJson(paramsStr, PayResultInfo.class);
        Logger.i(TAG, "APP_ID: " + AppConfig.getAppId());
        if (payResultInfo == null) {
            Logger.i(TAG, "payResultInfo == null " + paramsStr);
            // Failure replies use success=false with code 0. Only the message tells the reason.
            JsApiReponse<Object> response = new JsApiReponse<>(false, 0, "fail", null);
            mWeixinPayCallback.onResult(response);
            return;
        }

        PayResultInfo.PayParams data = payResultInfo.params;
        Logger.i(TAG, "data: " + data);
        if (data == null) {
            Logger.i(TAG, "data == null " + paramsStr);
            return;
        }
        // mJsApiContext must have been set through setContext. The application context is taken
        // from its activity.
        IWXAPI api = WXAPIFactory.createWXAPI(mJsApiContext.activity.getApplicationContext(), AppConfig.getAppId(), true);

        api.registerApp(AppConfig.getAppId());
        if(!api.isWXAppInstalled()){
            Logger.i(TAG, "Wechat not installed");

            JsApiReponse<Object> response = new JsApiReponse<>(false, 0, "wechat not installed", null);
            mWeixinPayCallback.onResult(response);
            return;
        }

        PayReq request = new PayReq();
        request.appId = data.appId;
        request.partnerId = data.partnerId;
        request.prepayId = data.prepayId;
        request.packageValue = data.packageValue;
        request.nonceStr = data.nonceStr;
        // The JSON timestamp is parsed as a long, and string concatenation turns it into the
        // String that PayReq holds, e.g. 12345 becomes "12345".
        request.timeStamp = "" + data.timeStamp;
        request.sign = data.sign;
        api.sendReq(request);
        Logger.i(TAG, "paramszz: " + paramsStr);
        Logger.i(TAG, "data prepayid: " + data.prepayId);
    }

    /**
     * The SerializedName annotations map the lowercase JSON keys to fields. For example,
     * "prepayid" maps to prepayId, and "package" maps to packageValue because package is a
     * reserved word in Java.
     */
    public class PayResultInfo {

        @SerializedName("type")
        public int type;

        @SerializedName("params")
        public PayParams params;

        public class PayParams {
            @SerializedName("appid")
            public String appId;

            @SerializedName("partnerid")
            public String partnerId;

            @SerializedName("prepayid")
            public String prepayId;

            @SerializedName("package")
            public String packageValue;

            @SerializedName("noncestr")
            public String nonceStr;

            @SerializedName("timestamp")
            public long timeStamp;

            @SerializedName("sign")
            public String sign;
        }
    }
}
