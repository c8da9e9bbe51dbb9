/*
 * Reads one long or string from JSON text by walking a path of nested object keys, then looking up
 * a final key. Both getters go through getLeafJson and return a fallback, -1 or "", instead of
 * throwing.
 */
package com.valdanor.pdd_av_fundation.pddplayer.util;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    private static final String TAG = "JsonUtils";

    /**
     * Parses info and follows the tags in order via optJSONObject; a missing or non-object step
     * leaves null for the rest of the path. For {"a":{"b":{"c":5}}} with tags a and b it returns
     * {"c":5}. Malformed JSON is logged and gives null.
     */
    @Nullable
    private static JSONObject getLeafJson(@Nullable String info, @Nullable String... tags) {
        JSONObject finalJson = null;
        if (info == null) return finalJson;
        JSONObject json;
        try {
            json = new JSONObject(info);
        } catch (JSONException jsonException) {
            PlayerLogger.e(TAG, "", jsonException.toString());
            return finalJson;
        }
        if (tags == null) return json; //无需遍历直接返回原始json对象
        for (String tag : tags) {
            if (json != null) {
                json = json.optJSONObject(tag);
            }
        }
        finalJson = json;
        return finalJson;
    }


    /**
     * 根据key,递归查询获取Long值
     *
     * @param info 业务数据源
     * @param key  子key
     * @param tags 父key tags
     * @return 结果 Long
     */
    public static long getLongRecursively(@Nullable String info, @Nullable String key, @Nullable String... tags) {
        long val = -1;
        try {
            JSONObject json = getLeafJson(info, tags);
            if (json == null) return val;
            // Null info, bad JSON, a broken path and a missing key all give -1, so a stored -1
            // looks the same as any of them.
            val = json.optLong(key, -1 /*fallback*/);
        } catch (Throwable ignored) {
        }
        return val;
    }

    /**
     * 根据key,递归查询获取String
     *
     * @param info 业务数据源
     * @param key  子key
     * @param tags 父key tags
     * @return 结果 String
     */
    public static String getStringRecursively(@Nullable String info, @Nullable String key, @Nullable String... tags) {
        String val = "";
        try {
            JSONObject json = getLeafJson(info, tags);
            if (json == null) return val;
            val = json.optString(key, "" /*fallback*/);
        } catch (Throwable ignored) {
        }
        return val;
    }


}
