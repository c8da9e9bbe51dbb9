/*
 * Wraps Gson calls and AES/CBC byte encryption so they return a neutral value instead of throwing.
 * The JSON methods catch every Throwable, report it to the Vita error reporter and return "" or
 * null; the AES methods print the stack trace and return null. aesEncrypt and aesDecrypt derive
 * the key and IV the same way, so decrypting with the same key bytes restores the encrypted
 * string's bytes.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import com.google.gson.Gson;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SafeUtils {
    private static final String TAG = "Vita.SafeUtils";
    private static final String AES_KEY = "AES";
    private static final String CIPHER_MODE = "AES/CBC/PKCS5Padding";

    /**
     * Unlike GsonUtils there is no null check first; a null gson throws inside the try and is
     * reported like any other failure.
     */
    public static String toJson(Gson gson, Object object) {
        try {
            return gson.toJson(object);
        } catch (Throwable throwable) {
            VitaContext.getErrorReporter().onCaughtThrowable(throwable);
            return "";
        }
    }

    public static <T> T fromJson(Gson gson, String json, Class<T> clazz) {
        T result;
        try {
            result = gson.fromJson(json, clazz);
        } catch (Throwable throwable) {
            VitaContext.getErrorReporter().onCaughtThrowable(throwable);
            result = null;
        }

        return result;
    }

    public static <T> T fromJson(Gson gson, String json, Type type) {
        T result;
        try {
            result = gson.fromJson(json, type);
        } catch (Throwable throwable) {
            VitaContext.getErrorReporter().onCaughtThrowable(throwable);
            result = null;
        }

        return result;
    }

    /**
     * AES加密
     */
    public static byte[] aesEncrypt(String data, byte[] key) {
        // The string is encoded with the platform default charset, so whoever decodes the
        // decrypted bytes must use that same charset.
        if (data == null) {
            return null;
        }

        try {
            Cipher cipher = Cipher.getInstance(CIPHER_MODE);
            // Only the first 16 key bytes are used, giving AES-128 and ignoring any longer
            // remainder; a null key throws inside the try and returns null.
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(Arrays.copyOfRange(key, 0, 16), AES_KEY),
                    new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * AES解密
     */
    public static byte[] aesDecrypt(byte[] data, byte[] key) {
        if (data == null) {
            return null;
        }

        try {
            Cipher cipher = Cipher.getInstance(CIPHER_MODE);
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(Arrays.copyOfRange(key, 0, 16), AES_KEY),
                    new IvParameterSpec(new byte[16]));

            // A padding mismatch, as from a wrong key or altered data, usually throws here and
            // ends in the catch, returning null.
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static void copy(InputStream in, OutputStream out, int size) throws IOException {
        byte[] buffer = new byte[size];
        int length;
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
    }
}
