/*
 * Encrypts strings with AES under a raw key given by the caller and returns the ciphertext as
 * Base64 text. decryptWithDefaultKey decodes an embedded Base64 key and passes its argument to
 * encryptAesToBase64, so the argument is encrypted, not decrypted. It logs any failure and returns
 * an empty string. encryptAesToBase64 chains encryptAes into encodeBase64, whose DEFAULT flag
 * breaks long output into lines.
 */
package com.valdanor.pinduoduo.apm.common.utils;

import android.util.Base64;

import com.valdanor.pinduoduo.apm.common.Log2;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {

    public static String decryptWithDefaultKey(String base64Str) {
        try {
            final String AES_KEY_BASE64 = "cGYvLG8okz3cBB1bOPMkac==";
            byte[] keyBytes = Base64.decode(AES_KEY_BASE64, Base64.DEFAULT);
            return encryptAesToBase64(base64Str, keyBytes);
        } catch (Exception e) {
            Log2.error("Papm.AesUtil", "", e);
        }

        return "";
    }

    public static String encodeBase64(byte[] input) {
        return Base64.encodeToString(input, Base64.DEFAULT);
    }

    /**
     * The key length comes from keyBytes as given, and Cipher.init throws InvalidKeyException for
     * lengths AES does not accept. The content is encoded as UTF-8 before encryption.
     */
    public static byte[] encryptAes(String content, byte[] keyBytes) throws UnsupportedEncodingException,
            InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        kgen.init(128);

        // The transformation name is stored Base64-encoded and turned back into a UTF-8 string
        // before it reaches Cipher.getInstance.
        String transformation = new String(Base64.decode("QUVTL0VDQi9QS0NTNVBhZGRpbmc=", Base64.DEFAULT), Charset.forName("UTF-8"));

        Cipher cipher = Cipher.getInstance(transformation);
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(content.getBytes("utf-8"));
    }

    public static String encryptAesToBase64(String content, byte[] keyBytes) throws UnsupportedEncodingException,
            InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        byte[] encryptResult = encryptAes(content, keyBytes);
        return encodeBase64(encryptResult);
    }
}
