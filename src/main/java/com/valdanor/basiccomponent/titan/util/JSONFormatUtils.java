/*
 * Turns JSON text, Gson trees and org.json objects into maps, objects and lists through Gson. The
 * two fromJson overloads share one failure policy: in debug mode a syntax error is rethrown,
 * otherwise it is logged and replaced by a no-argument instance of the target class. fromJson2List
 * builds on both, parsing the array with the string overload and each element with the tree
 * overload.
 */
package com.valdanor.basiccomponent.titan.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.core.log.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONFormatUtils {
    private static final String TAG = "JSONFormatUtils";


    public static HashMap<String, String> json2Map(JSONObject jsonString) {
        // A null argument returns null; otherwise the object is written back to text and read as a
        // string-to-string map, where Gson reads number and boolean values as their text, and an
        // object or array value makes Gson throw out of this method.
        HashMap<String, String> hashMap = null;
        if (jsonString != null) {
            hashMap = new GsonBuilder()
                    .enableComplexMapKeySerialization()
                    .create()
                    .fromJson(jsonString.toString(), new
                            TypeToken<HashMap<String, String>>() {
                            }.getType());

        }
        return hashMap;
    }

    /**
     * 将JSON字符串转换为Object
     *
     * @param json    json字符串
     * @param classOf 需转换成的实体
     */
    public static <T> T fromJson(String json, Class<T> classOf) {
        T t = null;
        // A null class or a null or empty string returns null without parsing.
        if (classOf == null || TextUtils.isEmpty(json)) {
            return t;
        }

        try {
            t = new Gson().fromJson(json, classOf);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            if (Titan.getAppDelegate().getBizFuncDelegate().isDebugMode()) {
                Logger.error(TAG, "parse Json error:%s ,errorMsg:%s", json, e.getMessage());
                throw e;
            } else {
                Logger.error(TAG, "parse Json error:%s ,errorMsg:%s", json, e.getMessage());
                try {
                    // Needs a reachable no-argument constructor; if construction fails, the result
                    // stays null.
                    t = classOf.newInstance();
                } catch (InstantiationException ex) {
                    ex.printStackTrace();
                } catch (IllegalAccessException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (NumberFormatException e) {
            // A NumberFormatException reaching here returns null, since t was never assigned.
            e.printStackTrace();
        }

        return t;
    }

    /**
     * 将JsonElement转换为Object
     *
     * @param jsonElement json元素
     * @param classOf     需转换成的实体
     */
    public static <T> T fromJson(JsonElement jsonElement, Class<T> classOf) {
        T t = null;
        if (classOf == null || jsonElement == null) {
            return t;
        }
        try {
            t = new Gson().fromJson(jsonElement, classOf);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            if (Titan.getAppDelegate().getBizFuncDelegate().isDebugMode()) {
                Logger.error(TAG, "parse Json errorMsg:%s", e.getMessage());
                throw e;
            } else {
                Logger.error(TAG, "parse Json ,errorMsg:%s", e.getMessage());
                try {
                    t = classOf.newInstance();
                } catch (InstantiationException ex) {
                    ex.printStackTrace();
                } catch (IllegalAccessException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return t;
    }

    /**
     * 将JSON字符串转换为List
     *
     * @param json     json字符串
     * @param classOfT 集合元素类型
     */
    public static <T> List<T> fromJson2List(String json, Class<T> classOfT) {
        List<T> list = new ArrayList<>(0);

        if (!TextUtils.isEmpty(json)) {
            // Outside debug mode a malformed string comes back as an empty JsonArray rather than
            // null, which the size check treats like no input.
            JsonArray jsonArray = fromJson(json, JsonArray.class);
            if (jsonArray != null && jsonArray.size() > 0) {
                int size = jsonArray.size();
                for (int i = 0; i < size; i++) {
                    // A JSON null element converts to null and is skipped, so an array of one
                    // object and one null yields one item; the result is an empty list, never
                    // null.
                    T t = fromJson(jsonArray.get(i), classOfT);
                    if (t != null) {
                        list.add(t);
                    }
                }
            }
        }
        return list;
    }

    /**
     * 将json字符串中指定key对应的数组转换成List
     *
     * @param fullJson 完整json
     * @param cmdName  数组对应的key
     * @param type     要转换的集合类型
     */
    public static <T> List<T> fromEmbeddedList(String fullJson, String cmdName, Type
            type) throws JSONException {

        JSONObject jsonObject = new JSONObject(fullJson);

        // optJSONArray gives null when the key is missing or its value is not an array, so both
        // cases return null, while a fullJson that is not a JSON object throws JSONException. The
        // type argument should describe a list, as Gson's result is returned unchecked as List<T>.
        JSONArray json = jsonObject.optJSONArray(cmdName);
        if (json != null) {
            return new Gson().fromJson(json.toString(), type);
        } else {
            return null;
        }
    }


}
