/*
 * Encrypts a plaintext string from the web page with a native white-box AES-CBC routine and
 * returns the Base64 ciphertext under a ciphertext key. An AB flag can switch the API off, and
 * then every call fails with code 10001. Only type 1 requests are encrypted; any other type fails
 * with 10002. Any exception, including a native failure rethrown as RuntimeException, also yields
 * 10001.
 */
package com.valdanor.station.web.module;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonObject;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.wbtest.JNIwhitebox;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.web.annotation.JsInterface;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class JsBridgeEncryptModule implements JsApiModule {
    public static final String TAG = "Module_encrypt";
    private JsApiContext mJsApiContext;

    /**
     * Sizes an output buffer for the native call, encrypts into it and returns the whole buffer
     * Base64-encoded without line breaks.
     */
    private static String encryptSensitivity(String pid) {
        byte[] pidBytes = pid.getBytes(StandardCharsets.UTF_8);
        int encLength = pidBytes.length;
        // Rounds up to a 16-byte block, or adds a full padding block when already aligned, then
        // adds one more block. For example, 5 bytes gives 16 then 32, and 16 bytes gives 32 then
        // 48.
        if (encLength % 16 != 0) {
            encLength = (encLength / 16 + 1) * 16;
        } else {
            encLength += 16;
        }
        encLength = encLength + 16;
        byte[] outData = new byte[encLength];
        try {
            JNIwhitebox.whitebox_aes_cbc_pkcs5padding_encrypt(pidBytes, pidBytes.length, outData, ServiceEnv.getEnv() == 2 ? 1 : 0, null);
        } catch (Throwable e) {
            Logger.i(TAG, "encrypt throwable:" + e);
            throw new RuntimeException(e);
        }
        String enc = Base64.encodeToString(outData, Base64.NO_WRAP);
        PLog.i(TAG, "encryptSensitivity string:" + enc);
        return enc;
    }

    @JsInterface
    public void encrypt(String content, JsApiCallback jsApiCallback) {
        // the content carries the plaintext to encrypt, so it is not logged
        PLog.i(TAG, "encrypt called");
        try {
            // The flag is checked before parsing, so a disabled API fails even for malformed
            // content.
            if (AbTest.isTrue("ab_abandon_encrypt_51100", false)) {
                PLog.e(TAG, "abandon encrypt jsapi");
                jsApiCallback.onResult(new JsApiReponse<>(false, 10001, "加密失败", new JsonObject()));
                return;
            }

            JSONObject jsonObject = new JSONObject(content);
            String plainText = jsonObject.optString("plaintext");
            // A missing type reads as 0 and takes the invalid-argument branch.
            int type = jsonObject.optInt("type");

            if (type == 1) {
                String encText = encryptSensitivity(plainText);
                jsApiCallback.onResult(new JsApiReponse<>(true, 0, "", getResponseData(encText)));
            } else {
                jsApiCallback.onResult(new JsApiReponse<>(false, 10002, "无效入参", new JsonObject()));
            }

        } catch (Exception e) {
            PLog.e(TAG, Log.getStackTraceString(e));
            jsApiCallback.onResult(new JsApiReponse<>(false, 10001, "加密失败", new JsonObject()));
        }
    }

    //ciphertext
    private Object getResponseData(String encryptString) {
        // An empty ciphertext leaves the object without a ciphertext property, so the page gets an
        // empty data object alongside the success flag.
        JsonObject jsonObject = new JsonObject();
        try {
            if (!TextUtils.isEmpty(encryptString)) {
                jsonObject.addProperty("ciphertext", encryptString);
            }
        } catch (Exception ignore) {

        }
        return jsonObject;
    }

    @Override
    public void setContext(JsApiContext jsApiContext) {
        this.mJsApiContext = jsApiContext;
    }
}
