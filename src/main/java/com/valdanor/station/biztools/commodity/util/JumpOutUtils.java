/*
 * Sends the user from the goods screens to a shopping app by trying, in order, a direct VIEW
 * intent on the url, then the shopping mini program through the WeChat SDK, then the official site
 * in a browser. The optional callback gets one string code for the path taken: "10" after the
 * intent is started, "20" after the mini program request is sent, and "30" for any failure or
 * missing WeChat.
 */
package com.valdanor.station.biztools.commodity.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.base.config.AppConfig;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.ResultCallback;

public class JumpOutUtils {

    /**
     * 跳转购物App
     */
    public static void jumpToShop(Context context, String url, String path,
                                  String userName, ResultCallback<String> jumpCallback) {
        // Bad params are logged, reported as a failure, and the jump is abandoned.
        if (context == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(path)) {
            PLog.e("JumpOutUtils", "jumpToShop fail, error params.");
            ConsumerUtil.acceptIfNonNull(jumpCallback, JumpOutUtils::reportFailure);
            return;
        }
        //优先直接跳转已安装的App
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The mini program fallback runs only if startActivitySafe lets
            // ActivityNotFoundException through; any other exception goes to the last catch.
            IntentSender.startActivitySafe(context, intent);
            ConsumerUtil.acceptIfNonNull(jumpCallback, JumpOutUtils::reportSuccess);
        } catch (ActivityNotFoundException e) {
            PLog.e("JumpOutUtils", Log.getStackTraceString(e));
            //未安装App，尝试拉起微信小程序
            try {
                // The app id comes from AppConfig; a failure anywhere in this block is reported as
                // "30" and falls back to the official site.
                IWXAPI iwxapi = WXAPIFactory.createWXAPI(context, AppConfig.getWxAppId());
                if (!iwxapi.isWXAppInstalled()) {
                    //未安装微信，引导下载App
                    openOfficialSite(context);
                    ConsumerUtil.acceptIfNonNull(jumpCallback, JumpOutUtils::reportWxNotInstalled);
                    PLog.e("JumpOutUtils", "wechat not install");
                    return;
                }
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                // The account comes from AppConfig, while the caller's path picks the page inside
                // it.
                req.userName = AppConfig.getMiniProgramUserName();
                //根据传入的参数拉起其他页面
                req.path = path;
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
                // "20" means only that the request was sent; the callback does not wait for WeChat
                // to open.
                iwxapi.sendReq(req);
                //上报点击拉起成功
                ConsumerUtil.acceptIfNonNull(jumpCallback, JumpOutUtils::reportWxLaunched);
            } catch (Exception e2) {
                PLog.e("JumpOutUtils", Log.getStackTraceString(e2));
                //上报微信拉起失败
                ConsumerUtil.acceptIfNonNull(jumpCallback, JumpOutUtils::reportWxLaunchFailure);
                openOfficialSite(context);
            }
        } catch (Exception e) {
            PLog.e("JumpOutUtils", Log.getStackTraceString(e));
            ConsumerUtil.acceptIfNonNull(jumpCallback, JumpOutUtils::reportFailure);
            openOfficialSite(context);
        }
    }

    /**
     * 打开官方下载地址
     */
    public static void openOfficialSite(Context context) {
        String url = "https://api.shop.example/api/app/channel/main_guanwang";
        openUrl(context, url);
    }

    /**
     * 打开url
     */
    public static void openUrl(Context context, String url) {
        // A failure to open is only logged; nothing reports it to a caller.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            IntentSender.startActivitySafe(context, intent);
        } catch (Exception e) {
            PLog.e("JumpOutUtils", Log.getStackTraceString(e));
        }
    }

    /**
     * Each report helper hands one code string to the callback; general failure, WeChat launch
     * failure and missing WeChat all share "30".
     */
    private static void reportFailure(ResultCallback<String> resultCallback) {
        resultCallback.accept("30");
    }

    private static void reportWxLaunchFailure(ResultCallback<String> resultCallback) {
        resultCallback.accept("30");
    }

    private static void reportWxLaunched(ResultCallback<String> resultCallback) {
        resultCallback.accept("20");
    }

    private static void reportWxNotInstalled(ResultCallback<String> resultCallback) {
        resultCallback.accept("30");
    }

    private static void reportSuccess(ResultCallback<String> resultCallback) {
        resultCallback.accept("10");
    }
}
