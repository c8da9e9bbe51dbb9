package com.valdanor.station.stub;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.valdanor.station.wxapi.WXEntryActivity;

/**
 * WeChat's app answering an auth request (no WeChat app runs here): the intent it opens the app's
 * WXEntryActivity with, an accepted auth carrying the code WeChat's server issued and the state
 * the request gave, signed as WeChat's SDK checks it (token key, sender package, checksum).
 */
public final class WeChatReply {

    private WeChatReply() {
    }

    public static Intent authorized(Context context, String code, String state) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        resp.state = state;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=";
        int sdkVersion = 0x28000000;
        Intent intent = new Intent(context, WXEntryActivity.class);
        intent.putExtras(extras);
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        intent.putExtra("_mmessage_content", content);
        intent.putExtra("_mmessage_sdkVersion", sdkVersion);
        intent.putExtra("_mmessage_appPackage", "com.tencent.mm");
        intent.putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdkVersion, "com.tencent.mm"));
        return intent;
    }
}
