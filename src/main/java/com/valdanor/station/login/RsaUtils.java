/*
 * Encrypts text with an RSA public key from the server. fetchPublicKey gets the key string and
 * hands it to a callback, parsePublicKey turns that Base64 X.509 text into a PublicKey, and
 * rsaEncrypt uses it to produce Base64 ciphertext. @SneakyThrows rethrows checked crypto
 * exceptions without declaring them.
 */
package com.valdanor.station.login;

import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.login.network.LoginApi;
import com.valdanor.toast.ToastUtil;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;

import javax.crypto.Cipher;

import lombok.SneakyThrows;

public class RsaUtils {

    /**
     * 解析公钥
     */
    @SneakyThrows
    public static PublicKey parsePublicKey(String key) {
        // The key must be Base64 of a DER SubjectPublicKeyInfo; bad Base64 throws
        // IllegalArgumentException and a bad structure throws InvalidKeySpecException.
        byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
        X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return kf.generatePublic(spec);
    }

    /**
     * RSA加密
     */
    @SneakyThrows
    public static String rsaEncrypt(String data, String key) {
        // PKCS#1 v1.5 padding caps the plaintext at the key length in bytes minus 11, so a
        // 2048-bit key takes at most 256 − 11 = 245 UTF-8 bytes; longer input makes doFinal throw.
        // The padding is random, so the same input gives different output each call.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, parsePublicKey(key));
        byte[] encryptedData = cipher.doFinal(data.getBytes("UTF-8"));
        // Base64.DEFAULT inserts line breaks every 76 characters and at the end of the output.
        return Base64.encodeToString(encryptedData, Base64.DEFAULT);
    }

    /**
     * get key
     */
    public static void fetchPublicKey(final ResultCallback<String> consumer) {
        // The consumer is called only when the reply's success is true, and it receives the result
        // string; on a request failure only a toast is shown and the consumer is never called.
        final String url = "/sixers/api/user/getPasswordPublicKey";
        LoginApi.postWithHeaders(url, null, new HashMap<>(), new JsonCallback<JsonObject>() {
            public void handleKeyResponse(int httpCode, JsonObject response) {
                super.onSuccess(httpCode, response);
                PLog.e("login_check", "  get key onResponse");
                if (UnboxGuard.unboxBoolean(ConsumerUtil.Optional.of(response).map(jsonObject -> jsonObject.get("success")).map(JsonElement::getAsBoolean).get())) {
                    String key = ConsumerUtil.Optional.of(response).map(jsonObject -> jsonObject.get("result")).map(JsonElement::getAsString).get();
                    try {
                        ConsumerUtil.acceptIfNonNull(consumer, resp -> deliver(key, resp));
                        PLog.e("login_check", "  get key success");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onSuccess(int httpCode, JsonObject body) {
                handleKeyResponse(httpCode, body);
            }

            @Override
            public void onFailure(int code, String message) {
                super.onFailure(code, message);
                PLog.e("login_check", "  get key error" + code);
                ToastUtil.showShort(TextUtils.isEmpty(message) ? "请求失败" : message);
            }
        });
    }

    private static void deliver(String key, ResultCallback<String> t) {
        t.accept(key);
    }
}
