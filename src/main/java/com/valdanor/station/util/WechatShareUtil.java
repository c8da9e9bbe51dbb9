/*
 * Shares plain text to a WeChat chat through the WeChat Open SDK. It registers the configured app
 * id, stops with a centered toast when WeChat is not installed, and otherwise sends the text as a
 * message request.
 */
package com.valdanor.station.util;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.station.base.config.AppConfig;
import com.valdanor.toast.ToastUtil;

public class WechatShareUtil {
    /**
     * 微信分享文字
     */
    public static void shareText(Context context, String text) {
        // A new API object is created and registered with the configured app id on every call.
        IWXAPI iwxapi1 = WXAPIFactory.createWXAPI(context.getApplicationContext(), AppConfig.getWechatAppId(), true);
        iwxapi1.registerApp(AppConfig.getWechatAppId());
        if (!iwxapi1.isWXAppInstalled()) {
            Logger.i("ShareUtil", "Wechat not installed");   // 未安装微信
            ToastUtil.showTextCentered("微信未安装");
            return;
        }
        //初始化一个WXTextObject对象，填写分享的文本内容
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;
        //用WXTextObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = text;
        //构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time as text serves as the request's transaction id.
        req.transaction = String.valueOf(TimeStamp.getRealLocalTime());
        req.message = msg;
        // WXSceneSession sends the message to a chat rather than to a timeline or favorites.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        //调用api接口，发送数据到微信
        iwxapi1.sendReq(req);
    }

}
