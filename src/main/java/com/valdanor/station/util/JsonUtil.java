/*
 * Flattens a JSON object into a string-keyed map, turning array values into String arrays of their
 * elements' string forms. The element is first converted by the functional JsonUtil into a map of
 * JsonElement, and a null result gives an empty map.
 */
package com.valdanor.station.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;
import java.util.Map;

public class JsonUtil {


    /**
     * Non-array values use getAsString, so a JSON string "a" is stored as a and the number 5 as
     * "5".
     */
    public static Map<String, Object> toStringObjectMap(JsonElement object) {
        Map<String, JsonElement> map = (Map<String, JsonElement>) com.valdanor.station.functional.JsonUtil.fromJson(object,
                new TypeToken<Map<String, JsonElement>>(){}.getType());
        HashMap<String, Object> stringObjectMap = new HashMap<String, Object>();
        if (map == null) {
            return stringObjectMap;
        } else {
            for (Map.Entry<String, JsonElement> entry : map.entrySet()) {
                if (entry.getValue().isJsonArray()) {
                    NullSafeOps.safeMapPut(stringObjectMap, entry.getKey(), toStringArray(entry.getValue().getAsJsonArray()));
                } else {
                    NullSafeOps.safeMapPut(stringObjectMap, entry.getKey(), entry.getValue().getAsString());
                }
            }
            return stringObjectMap;
        }
    }

    /**
     * Differs from toStringObjectMap only for non-array values. toString yields their JSON text,
     * so a JSON string "a" keeps its quotes as "\"a\"", while 5 stays "5".
     */
    public static Map<String, Object> toStringMap(JsonElement object) {
        Map<String, JsonElement> map = (Map<String, JsonElement>) com.valdanor.station.functional.JsonUtil.fromJson(object,
                new TypeToken<Map<String, JsonElement>>(){}.getType());
        HashMap<String, Object> stringObjectMap = new HashMap<String, Object>();
        if (map == null) {
            return stringObjectMap;
        } else {
            for (Map.Entry<String, JsonElement> entry : map.entrySet()) {
                if (entry.getValue().isJsonArray()) {
                    NullSafeOps.safeMapPut(stringObjectMap, entry.getKey(), toStringArray(entry.getValue().getAsJsonArray()));
                } else {
                    NullSafeOps.safeMapPut(stringObjectMap, entry.getKey(), entry.getValue().toString());
                }
            }
            return stringObjectMap;
        }
    }

    /**
     * The array is sized to the element count and filled in iteration order, and each element
     * needs a string form. For example, [1,"x"] gives {"1","x"}.
     */
    public static String[] toStringArray(JsonArray jsonArray) {
        String[] strings = new String[jsonArray.size()];
        int i = 0;
        for (JsonElement jsonElement : jsonArray) {
            strings[i] = jsonElement.getAsString();
            ++i;
        }

        return strings;
    }


}
