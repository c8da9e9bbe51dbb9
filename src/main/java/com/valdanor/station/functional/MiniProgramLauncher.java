package com.valdanor.station.functional;

import android.app.Activity;

import com.tencent.mars.xlog.PLog;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valdanor.station.base.config.AppConfig;
import com.valdanor.toast.ToastUtil;

/**
 * Opens a WeChat mini program (the personal page's station group entry). Without WeChat installed
 * nothing opens and the given hint is shown instead.
 */
public class MiniProgramLauncher {

    public static void launch(Activity activity, String userName, String path, int miniProgramType, String notInstalledHint) {
        if (activity == null) {
            return;
        }
        IWXAPI api = WXAPIFactory.createWXAPI(activity.getApplicationContext(), AppConfig.getWechatAppId());
        if (!api.isWXAppInstalled()) {
            PLog.i("MiniProgramLauncher", "wechat not installed");
            ToastUtil.showActivityText(activity, notInstalledHint);
            return;
        }
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;
        req.path = path;
        req.miniprogramType = miniProgramType;
        api.sendReq(req);
    }
}
