/*
 * Handles the page's request to check for a new app version, then marks the stored newest version
 * code as viewed. On PDA devices it installs an upgrade listener and then enables the upgrade
 * check. The listener shows a toast with either the newest version name or an already-latest
 * notice. On other devices the upgrade manager shows its upgrade UI on the current activity. The
 * upgrade step needs a set context with an activity, but the viewed-version write runs on every
 * call, and the callback is never used.
 */
package com.valdanor.station.web.module;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.kv.StoreManager;
import com.valdanor.pinduoduo.volantis.VolantisManager;
import com.valdanor.station.common.UpgradeEventHandler;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.web.annotation.JsInterface;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;
import com.valdanor.toast.ToastUtil;

public class JsBridgeCheckUpgrade implements JsApiModule {
    public static final String TAG = "Module_checkUpgrade";
    private JsApiContext mJsApiContext;

    @JsInterface
    public void checkUpgrade(String content, JsApiCallback jsApiCallback) {
        PLog.i(TAG, "" + content);
        if (mJsApiContext != null && mJsApiContext.activity != null) {
            if (AppInfo.isPda()) {
                UpgradeEventHandler.getInstance()
                        .setUpgradeListener((eventType, updateInfo, extra) -> {
                            // A missing update or a blank version name is treated as already up to
                            // date.
                            if (updateInfo != null && !TextUtils.isEmpty(updateInfo.versionName)) {
                                ToastUtil.showInActivity(mJsApiContext.activity,
                                        "最新版本为" + updateInfo.versionName + "，请耐心等待推送升级");
                            } else {
                                ToastUtil.showInActivity(mJsApiContext.activity,
                                        "已经是最新版了");
                            }
                            return false;
                        });
                VolantisManager.getInstance(PddActivityThread.getApplication()).setUpgradeEnabled(true);
            } else {
                VolantisManager.getInstance(PddActivityThread.getApplication()).showUpgrade(mJsApiContext.activity);
            }
        }
        // Reads the newest known version code, defaulting to 0 when none is stored, and copies it
        // into station_setting as the viewed code, so both stores then hold the same value.
        int currentVersionCode = StoreManager.getInstance().getStore("AppNewVersion", false)
                .getInt("app_new_version_code", 0);

        // 把版本标记为已查看
        StoreManager.getInstance().getStore("station_setting", false)
                .putInt("app_viewed_version_code", currentVersionCode);
    }

    @Override
    public void setContext(JsApiContext jsApiContext) {
        this.mJsApiContext = jsApiContext;
    }
}
