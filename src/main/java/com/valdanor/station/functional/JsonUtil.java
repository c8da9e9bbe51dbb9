package com.valdanor.station.functional;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.tencent.mars.xlog.PLog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Gson in and out for the station's entities. Reading never throws: an empty or malformed input
 * gives null (an empty list for the list readers), and the failure is logged.
 */
public class JsonUtil {
    private static final String TAG = "Station.JsonUtil";
    private static final Gson GSON = new Gson();

    public static Gson getGson() {
        return GSON;
    }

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
            PLog.e(TAG, "fromJson " + type + ": " + e);
            return null;
        }
    }

    public static <T> T fromJson(JsonElement element, Type type) {
        if (element == null || element.isJsonNull() || type == null) {
            return null;
        }
        try {
            return GSON.fromJson(element, type);
        } catch (Exception e) {
            PLog.e(TAG, "fromJson " + type + ": " + e);
            return null;
        }
    }

    /**
     * Reads a JSON tree already parsed (a field kept as JsonElement) into an entity.
     */
    public static <T> T convert(JsonElement element, Class<T> clazz) {
        return fromJson(element, (Type) clazz);
    }

    /**
     * A JSON array of T; never null, so callers can iterate at once.
     */
    public static <T> ArrayList<T> parseList(String json, Class<T> clazz) {
        ArrayList<T> list = fromJson(json, TypeToken.getParameterized(ArrayList.class, clazz).getType());
        return list == null ? new ArrayList<T>() : list;
    }

    public static <T> List<T> fromJsonList(String json, Class<T> clazz) {
        return parseList(json, clazz);
    }

    public static <T> List<T> fromJsonArray(String json, Class<T> clazz) {
        return parseList(json, clazz);
    }
}
