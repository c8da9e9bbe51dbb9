/*
 * Reports to the page whether an app with a fixed package name is installed and, if so, its
 * version name. The lookup goes through WebImmersiveUtils.getInstallInfo, and a null result means
 * not installed. Both outcomes are answered with a success response carrying a PddAppInfo. Only an
 * exception thrown along the way produces failure -1 with the exception message.
 */
package com.valdanor.station.web.module;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.web.annotation.JsInterface;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;
import com.valdanor.station.web.utils.WebImmersiveUtils;

public class JsBridgeGetPddAppInfoModule implements JsApiModule {
    public static final String TAG = "Module_getPddAppInfo";

    private JsApiContext mJsApiContext;

    @Override
    public void setContext(JsApiContext context) {
        mJsApiContext = context;
    }

    @JsInterface
    public void getPddAppInfo(String params, JsApiCallback callback) {
        Logger.i(TAG, "getPddAppInfo: " + params);
        try {
            String packageName = "com.valdanor.pinduoduo";
            PackageInfo packageInfo = WebImmersiveUtils.getInstallInfo(packageName);
            PddAppInfo poi = new PddAppInfo();
            if (packageInfo == null) {
                poi.installed = false;
                PLog.e(TAG, "getPddAppInfo not install");
            } else {
                // 已安装，返回版本信息
                if (!TextUtils.isEmpty(packageInfo.versionName)) {
                    poi.appVersion = packageInfo.versionName;
                }
                poi.installed = true;
                PLog.i(TAG, "getPddAppInfo version: " + poi.appVersion);
            }
            callback.onResult(new JsApiReponse<>(true, 0, "success", poi));
        } catch (Exception e) {
            PLog.e(TAG, "getPddAppInfo: " + NullSafeOps.safeExceptionMessage(e));
            callback.onResult(new JsApiReponse<>(false, -1, NullSafeOps.safeExceptionMessage(e), null));
        }
    }

    /**
     * Response body; appVersion stays null when the app is absent or reports no version name.
     */
    public static class PddAppInfo {
        public String appVersion;
        public boolean installed;
    }

}
