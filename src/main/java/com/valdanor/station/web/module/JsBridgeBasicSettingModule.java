/*
 * Takes a settings payload from the web page, refreshes the station's basic settings, then reports
 * success or the exception message through the callback. Stations of type 2 ignore the payload and
 * re-query their rural settings by station id. Every other type syncs the payload's settingContent
 * string directly. The stored context is kept but not read by basicSetting.
 */
package com.valdanor.station.web.module;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.station.biztools.baseSetting.BasicSettingManager;
import com.valdanor.station.biztools.baseSetting.RuralBaseSettingManager;
import com.valdanor.station.web.annotation.JsInterface;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;

import org.json.JSONObject;

public class JsBridgeBasicSettingModule implements JsApiModule {
    public static final String TAG = "Module_basicSetting";
    private JsApiContext mJsApiContext;

    @JsInterface
    public void basicSetting(String content, JsApiCallback jsApiCallback) {
        PLog.i(TAG, "content:" + content);
        try {
            JSONObject jsonObject = new JSONObject(content);
            // optString does not throw on a missing key, so a request without settingContent still
            // reaches the sync call.
            String settingContent = jsonObject.optString("settingContent");
            if (AppSession.getInstance().getUserInfo().getStationType() == 2) {
                RuralBaseSettingManager.getInstance().queryRuralSetting(AppSession.getInstance().getUserInfo().getStationId(), null);
            } else {
                BasicSettingManager.syncSettingData(settingContent);
            }
            // The rural query is given null as its second argument, so nothing from it feeds into
            // this response, which is sent once the call returns.
            JsApiReponse response = new JsApiReponse<>(true, 0, "success", "");
            jsApiCallback.onResult(response);
        } catch (Exception e) {
            PLog.e(TAG, NullSafeOps.safeExceptionMessage(e));
            // Failures also use code 0 and differ from success only by the false flag and the
            // exception message.
            JsApiReponse response = new JsApiReponse<>(false, 0, NullSafeOps.safeExceptionMessage(e), "");
            jsApiCallback.onResult(response);
        }
    }


    @Override
    public void setContext(JsApiContext jsApiContext) {
        this.mJsApiContext = jsApiContext;
    }
}
