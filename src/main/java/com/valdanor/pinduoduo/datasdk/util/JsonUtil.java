package com.valdanor.pinduoduo.datasdk.util;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Gson in and out for the chat data SDK's stored and remote entities. Reading never throws: an
 * empty or malformed input gives null (an empty list for fromJsonList) and the failure is logged.
 */
public class JsonUtil {
    private static final String TAG = "DataSdk.JsonUtil";
    private static final Gson GSON = new Gson();

    public static String toJson(Object obj) {
        return GSON.toJson(obj);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return fromJson(json, (Type) clazz);
    }

    public static <T> T fromJson(String json, Type type) {
        if (TextUtils.isEmpty(json) || type == null) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (Exception e) {
            Log.e(TAG, "fromJson " + type + ": " + e);
            return null;
        }
    }

    public static <T> T fromJson(JsonElement element, Class<T> clazz) {
        return fromJsonElement(element, clazz);
    }

    public static <T> T fromJsonElement(JsonElement element, Class<T> clazz) {
        if (element == null || element.isJsonNull() || clazz == null) {
            return null;
        }
        try {
            return GSON.fromJson(element, clazz);
        } catch (Exception e) {
            Log.e(TAG, "fromJsonElement " + clazz + ": " + e);
            return null;
        }
    }

    public static <T> T fromJsonObject(JsonObject object, Class<T> clazz) {
        return fromJsonElement(object, clazz);
    }

    /**
     * Parses a JSON text into a tree type such as JsonObject.
     */
    public static <T extends JsonElement> T parseJson(String json, Class<T> clazz) {
        return fromJson(json, clazz);
    }

    public static <T> List<T> fromJsonList(String json, Class<T> clazz) {
        List<T> list = fromJson(json, TypeToken.getParameterized(ArrayList.class, clazz).getType());
        return list == null ? new ArrayList<T>() : list;
    }
}
