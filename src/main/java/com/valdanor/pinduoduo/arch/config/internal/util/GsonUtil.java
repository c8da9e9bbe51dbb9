/*
 * Wraps one shared Gson instance so that JSON conversion never throws. Null or empty input, and
 * any exception during conversion, become an empty string or null, and failures are logged.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.valdanor.core.log.Logger;

import java.lang.reflect.Type;

public class GsonUtil {
    final private static String TAG = "Apollo.GsonUtil";
    private static Gson sGson = new Gson();

    public static String toJson(final Object obj) {
        // Null yields "" rather than "null", which is the same result as a failed conversion, so
        // callers cannot tell the two apart.
        if (obj == null) return "";
        try {
            return sGson.toJson(obj);
        } catch (Exception e) {
            Logger.e(TAG, "toJson exception", e);
        }
        return "";
    }

    public static <T> T fromJson(final String json, final Type t) {
        // TextUtils.isEmpty treats both null and "" as empty, so either one returns null before
        // Gson is touched.
        if (t == null || TextUtils.isEmpty(json)) return null;
        try {
            return sGson.fromJson(json, t);
        } catch (Exception e) {
            Logger.e(TAG, "fromJson exception", e);
        }
        return null;
    }

    public static <T> T fromJson(final String json, final Class<T> cls) {
        if (cls == null || TextUtils.isEmpty(json)) return null;
        try {
            return sGson.fromJson(json, cls);
        } catch (Exception e) {
            Logger.e(TAG, "fromJson class exception", e);
        }
        return null;
    }
}
