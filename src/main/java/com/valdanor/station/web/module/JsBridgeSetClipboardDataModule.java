/*
 * Copies the request's data field to the clipboard, shows a centered confirmation toast and
 * replies success.
 */
package com.valdanor.station.web.module;

import com.valdanor.station.util.ClipboardUtils;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.annotation.JsInterface;
import com.valdanor.toast.ToastUtil;

import org.json.JSONObject;

public class JsBridgeSetClipboardDataModule implements JsApiModule {

    public static final String TAG = "Module_setClipboardData";

    @JsInterface
    public void setClipboardData(String info, JsApiCallback callback) {
        try {
            JSONObject object = new JSONObject(info);
            // A missing data key copies an empty string; an exception such as invalid JSON skips
            // the reply entirely.
            String data = object.optString("data");
            ClipboardUtils.copyText(data);
            ToastUtil.showTextCentered("复制成功");


            callback.onResult(new JsApiReponse<>(true, 0, "success", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
