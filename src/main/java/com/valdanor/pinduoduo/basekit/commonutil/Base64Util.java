package com.valdanor.pinduoduo.basekit.commonutil;

import android.text.TextUtils;
import android.util.Base64;

import com.valdanor.core.log.Logger;

/**
 * Base64 decoding of data-URI payloads and the like; a null or malformed input gives null, which
 * callers treat as "decode failed". Encoding gives one line without wraps (pictures handed to
 * pages); null bytes give null, empty bytes an empty string.
 */
public class Base64Util {

    public static byte[] decode(String base64) {
        if (TextUtils.isEmpty(base64)) {
            return null;
        }
        try {
            return Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Logger.e("Base64Util", "decode failed", e);
            return null;
        }
    }

    public static String encode(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
