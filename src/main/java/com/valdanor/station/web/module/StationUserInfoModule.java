/*
 * Answers the JS call getUserInfo with a JsUserInfo snapshot of the account read from AppSession,
 * plus siteCode from DeviceInfoStore. Any exception while reading the session becomes a failure
 * reply that carries the exception message.
 */
package com.valdanor.station.web.module;

import android.text.TextUtils;

import com.melvetor.android.common.useragent.DeviceInfoStore;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.annotation.JsInterface;

public class StationUserInfoModule implements JsApiModule {

    public static final String TAG="Module_getUserInfo";
    private JsApiContext mJsApiContext;

    @Override
    public void setContext(JsApiContext context) {
        this.mJsApiContext = context;
    }

    @JsInterface
    public void getUserInfo(String params, JsApiCallback callback){

        PLog.i(TAG,""+params);
        try{
            PLog.i(TAG,""+params);
            JsUserInfo userInfo = new JsUserInfo();
            userInfo.uid = AppSession.getInstance().getAccount().getUid();
            userInfo.name= AppSession.getInstance().getAccount().getName();
            userInfo.mobile = AppSession.getInstance().getAccount().getMobile();
            userInfo.status = AppSession.getInstance().getAccount().getStatus();
            userInfo.type= AppSession.getInstance().getAccount().getType();
            userInfo.pddid= AppSession.getInstance().getPddId();
            userInfo.currentBizType = AppSession.getInstance().getAccount().getBizType();
            // elderMode is sent as the string "1" or "0" rather than a boolean.
            userInfo.elderMode = AppSession.getInstance().getAccount().isElderMode() ? "1":"0";

            // siteCode is set only when the device id is non-empty, so otherwise it stays null.
            if(!TextUtils.isEmpty(DeviceInfoStore.loadDeviceId())){
                userInfo.siteCode = DeviceInfoStore.loadDeviceId();
            }

            JsApiReponse<JsUserInfo> response = new JsApiReponse<>(true, 0, "success", userInfo);
            callback.onResult(response);
        }catch (Exception e){
            e.printStackTrace();
            // The failure reply still uses code 0, so the page has to check the success flag, not
            // the code. A null message becomes the text "null" through the string concatenation.
            JsApiReponse<JsUserInfo> response = new JsApiReponse<>(false, 0, ""+e.getMessage(), null);
            callback.onResult(response);
        }

    }

    public static class JsUserInfo {
        public String uid;
        public String name;
        public String mobile;
        public String siteCode;
        public int status;
        public int type;
        public int currentBizType;
        public String elderMode;
        public String pddid;
    }
}
