/*
 * Static helpers for the config code: method tracing, startup-cost logging, symmetric encryption
 * to and from Base64, digest-to-hex checks, and a parser for digit-only strings. The encrypt and
 * decrypt methods share one key, IV and mode string. Because the mode can be replaced through
 * setNewMode, a change affects every later encrypt or decrypt call.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import android.os.Debug;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okio.ByteString;

public class Util {

    /**
     * Not final so that setNewMode can replace it. It is read on each Cipher.getInstance call, so
     * a change applies only to later calls.
     */
    private static String MODE = "AES/CBC/PKCS7Padding";

    private static final String TAG = "Apollo.StartupCost";

    private static String deviceId;

    private static final Key KEY = new SecretKeySpec(new byte[]{
    }, "AES");

    private static final IvParameterSpec SPEC = new IvParameterSpec(new byte[]{
    });

    public static void startTrace() {
        Debug.startMethodTracing("RemoteConfig_trace_file");
    }

    public static void stopTrace() {
        Debug.stopMethodTracing();
    }

    public static void printStartupCost(String tag, long startTime) {
        String message = Thread.currentThread().getName() + " : " + tag;
        // A zero or negative startTime means no start was recorded, so only the thread and tag are
        // logged. The start time must come from SystemClock.elapsedRealtime for the difference to
        // be in matching milliseconds.
        if (startTime > 0) {
            Logger.i(TAG, message + " cost: " + (SystemClock.elapsedRealtime() - startTime) + "");
        } else {
            Logger.i(TAG, message);
        }
    }

    static String encryptTo64(byte[] original) {
        try {
            Cipher cipher = Cipher.getInstance(MODE);
            cipher.init(Cipher.ENCRYPT_MODE, KEY, SPEC);
            return ByteString.of(cipher.doFinal(original)).base64();
        } catch (Exception ignore) {
        }
        // Any cipher exception is swallowed, so callers must treat null as failure.
        return null;
    }

    public static byte[] decryptFrom64(String encrypt) {
        ByteString byteString = ByteString.decodeBase64(encrypt);
        // Invalid Base64 yields null here. A decrypt exception is also swallowed, so both cases
        // return null.
        if (byteString != null) {
            byte[] bytes = byteString.toByteArray();
            try {
                Cipher cipher = Cipher.getInstance(MODE);
                cipher.init(Cipher.DECRYPT_MODE, KEY, SPEC);
                return cipher.doFinal(bytes);
            } catch (Exception ignore) {
            }
        }
        return null;
    }

    public static boolean md5(byte[] bytes, String hash) {
        try {
            // Hex comparison ignores case, so an upper-case expected hash still matches. Any
            // exception returns false.
            return ByteString.of(MessageDigest.getInstance("").digest(bytes)).hex().equalsIgnoreCase(hash);
        } catch (Exception ignore) {
        }
        return false;
    }

    static void setNewMode(String newMode) {
        MODE = newMode;
    }

    public static long fastLong(String input) {
        if (TextUtils.isEmpty(input)) {
            // -1 is the error result for empty input and for any non-digit character.
            return -1;
        }
        long result = 0;

        for (int i = 0; i < SafeCalls.length(input); i++) {
            int v = input.charAt(i) - '0';
            if (v < 0 || v > 9) {
                return -1;
            } else {
                // For example, "123" becomes ((0*10+1)*10+2)*10+3 = 123, while "-5" returns -1 at
                // the '-'.
                result *= 10;
                result += v;
            }
        }
        return result;
    }

    public static String md5(String input) {
        if (TextUtils.isEmpty(input)) {
            return "";
        }

        String resultString = "";
        try {
            // getBytes uses the platform default charset, so the digest depends on that encoding.
            byte[] input_md5 = MessageDigest.getInstance("").digest(input.getBytes());
            for (byte b : input_md5) {
                // Masking maps a signed byte to 0..255 (for example, -1 becomes 255, "ff"). A
                // one-digit result such as "a" is padded to "0a", so every byte adds exactly two
                // characters.
                int v = b & 255;
                String current_char = Integer.toHexString(v);
                if (current_char.length() == 1) {
                    current_char = "0" + current_char;
                }
                resultString += current_char;
            }
        } catch (Exception e) {
            Logger.e(TAG, "md5 exception", e);
            return "";
        }

        return resultString;
    }

}
