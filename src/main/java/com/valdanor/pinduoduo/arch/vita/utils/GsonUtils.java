/*
 * Serializes and parses JSON through one shared Gson instance, turning each failure into a logged
 * error and a neutral result instead of an exception. toJson yields an empty string and the
 * fromJson overloads yield null, both for missing input and for a Gson error, so callers must
 * treat "" and null as failure.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.valdanor.core.log.Logger;

import java.lang.reflect.Type;

public class GsonUtils {
    /**
     * Gson instances are thread-safe, so this single static one serves every caller.
     */
    private static final Gson sGson = new Gson();

    public static Gson getGson() {
        return sGson;
    }

    public static String toJson(Object object) {
        if (object == null) {
            return "";
        }

        try {
            return sGson.toJson(object);
        } catch (Exception e) {
            Logger.error("Vita.GsonUtil", "toJson exception", e);
        }

        return "";
    }

    /**
     * The Type overload suits generic targets such as a List built with a TypeToken, which a plain
     * Class cannot express.
     */
    public static <T> T fromJson(String json, Type type) {
        if (type == null || TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            return sGson.fromJson(json, type);
        } catch (Exception e) {
            Logger.error("Vita.GsonUtil", "fromJson type exception", e);
        }

        return null;
    }

    public static <T> T  fromJson(String json, Class<T> clazz) {
        if (clazz == null || TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            return sGson.fromJson(json, clazz);
        } catch (Exception e) {
            Logger.error("Vita.GsonUtil", "fromJson class exception", e);
        }

        return null;
    }
}
