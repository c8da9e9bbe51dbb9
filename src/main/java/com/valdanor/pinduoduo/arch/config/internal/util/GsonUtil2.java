/*
 * Wraps one shared Gson instance so that callers never see a Gson exception. A null object
 * serializes to an empty string. An empty input, a null type or any parse exception yields null,
 * with the exception logged.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.valdanor.core.log.Logger;

import java.lang.reflect.Type;

public class GsonUtil2 {

    private static Gson gson = new Gson();
    public static String toJson(Object object) {
        if (object == null) {
            return "";
        }
        try {
            return gson.toJson(object);
        } catch (Exception e) {
            Logger.e("PinRC.GsonUtil", "toJson exception", e);
        }
        return "";
    }

    public static <T> T fromJsonType(String json, Type type) {
        // This overload takes a reflective Type, so it can describe generic targets such as
        // List<String>, which a Class object cannot express with its type arguments.
        if (type == null || TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            Logger.e("PinRC.GsonUtil", "fromJson exception", e);
        }
        return null;
    }

    public static <T> T fromJsonClass(String json, Class<T> type) {
        if (type == null || TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            Logger.e("PinRC.GsonUtil", "fromJson class exception", e);
        }

        return null;
    }
}
