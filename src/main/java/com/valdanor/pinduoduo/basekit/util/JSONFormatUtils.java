/*
 * Wraps Gson so that parsing and serialization never throw to callers: failures are logged with
 * their stack trace and become null, or an empty string for toJson. Two shared instances exist. A
 * plain Gson serves fromJson, fromJson2List and toJson, and one with complex map key serialization
 * serves parseJson and the JSONObject-to-map paths. On a syntax error, the Class-typed fromJson
 * overloads fall back to a new instance built with the no-argument constructor. Slow parses on the
 * main looper thread are logged.
 */
package com.valdanor.pinduoduo.basekit.util;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONFormatUtils {

    private static final Gson gson;
    private static final Gson complexKeyGson;

    public static <T> T fromJsonObject(JSONObject object, TypeToken<T> typeToken) {
        if (object != null) {
            // Parses the JSONObject's text, so complexKeyGson handles it.
            return parseJson(object.toString(), typeToken);
        }
        return null;
    }

    public static <T> T parseJson(String jsonStr, TypeToken<T> typeToken) {
        T obj = null;
        if (jsonStr != null) {
            try {
                long start = SystemClock.elapsedRealtime();
                obj = complexKeyGson.fromJson(jsonStr, typeToken.getType());
                long cost = SystemClock.elapsedRealtime() - start;
                // Warns only above 50 ms and only on the main looper thread; for example, an 80 ms
                // parse there logs the whole JSON text with its cost.
                if (cost > 50 && Looper.getMainLooper() == Looper.myLooper()) {
                    Logger.w("JSONFormatUtils", jsonStr + " json2Map consume " + cost);
                }
            } catch (Throwable e) {
                logError(e);
            }
        }
        return obj;
    }


    private static void logError(Throwable e) {
        Logger.e("JSONFormatUtils", Log.getStackTraceString(e));
    }

    static {
        // A static block runs before any static method, so both instances are set by first use.
        gson = new Gson();
        GsonBuilder gsonBuilder = new GsonBuilder();
        complexKeyGson = gsonBuilder.enableComplexMapKeySerialization().create();
    }

    public static <T> T fromJson(JsonElement jsonElement, Class<T> classOfT) {
        T obj = null;
        if (classOfT != null && jsonElement != null) {
            try {
                obj = gson.fromJson(jsonElement, classOfT);
            } catch (JsonSyntaxException e) {
                logError(e);
                try {
                    obj = classOfT.newInstance();
                } catch (InstantiationException e1) {
                    logError(e1);
                } catch (IllegalAccessException e1) {
                    logError(e1);
                }
            } catch (Throwable e) {
                logError(e);
            }
        }
        return obj;
    }

    public static <T> T fromJson(String jsonStr, Class<T> classOfT) {
        T obj = null;
        // Null or empty text, or a null class, skips parsing and returns null.
        if (classOfT != null && !TextUtils.isEmpty(jsonStr)) {
            try {
                long start = SystemClock.elapsedRealtime();
                obj = gson.fromJson(jsonStr, classOfT);
                long cost = SystemClock.elapsedRealtime() - start;
                if (cost > 50 && Looper.getMainLooper() == Looper.myLooper()) {
                    Logger.w("JSONFormatUtils", jsonStr + " fromJson consume " + cost);
                }
            } catch (JsonSyntaxException e) {
                logError(e);
                try {
                    obj = classOfT.newInstance();
                } catch (InstantiationException e1) {
                    logError(e1);
                } catch (IllegalAccessException e1) {
                    logError(e1);
                }
            } catch (Throwable e) {
                logError(e);
            }
        }
        return obj;
    }

    /**
     * For generic types (a TypeToken's getType()). Null or empty input, or text that is not JSON
     * of that type, gives null.
     */
    public static <T> T fromJson(String jsonStr, java.lang.reflect.Type typeOfT) {
        if (typeOfT == null || TextUtils.isEmpty(jsonStr)) {
            return null;
        }
        try {
            // Unlike the Class overloads, this one has no fallback instance: every failure returns
            // null.
            return gson.fromJson(jsonStr, typeOfT);
        } catch (Throwable e) {
            logError(e);
            return null;
        }
    }

    /**
     * The same for a TypeToken, as callers pass their generic types.
     */
    public static <T> T fromJson(String jsonStr, TypeToken<T> typeToken) {
        return fromJson(jsonStr, typeToken.getType());
    }

    public static <T> T fromJson(JSONObject jsonObj, final Class<T> classOfT) {
        T obj = null;
        if ((classOfT != null) && (jsonObj != null)) {
            // Delegates to the String overload, so the 50 ms check and the syntax fallback apply
            // here too.
            obj = fromJson(jsonObj.toString(), classOfT);
        }
        return obj;
    }

    public static <T> List<T> fromJson2List(String jsonStr, Class<T> classOfT) {
        List<T> objs = new ArrayList<T>(0);
        if (!TextUtils.isEmpty(jsonStr)) {
            // Any text that doesn't yield a non-empty array leaves the returned list empty, never
            // null.
            JsonArray jsonArray = fromJson(jsonStr, JsonArray.class);
            if (jsonArray != null && jsonArray.size() > 0) {
                int length = jsonArray.size();
                for (int i = 0; i < length; i++) {
                    // Each element is parsed on its own: one that fails with a syntax error
                    // becomes a default instance, and null results are skipped.
                    T obj = fromJson(jsonArray.get(i), classOfT);
                    if (obj != null) {
                        objs.add(obj);
                    }
                }
            }
        }
        return objs;
    }

    public static Gson getGson() {
        return gson;
    }

    public static HashMap<String, String> json2Map(JSONObject json) {
        if (json != null) {
            // Reads every value as a string; any parse failure gives null, not a partial map.
            return fromJsonObject(json, new TypeToken<HashMap<String, String>>() {
            });
        }
        return null;
    }

    public static JSONObject jsonElementToJSONObject(JsonElement ele) {
        // Only JSON objects convert, through a round trip of the element's text; arrays,
        // primitives, JSON null and a null argument all give null.
        if (ele != null && ele.isJsonObject()) {
            try {
                return new JSONObject(ele.toString());
            } catch (JSONException e) {
                logError(e);
                return null;
            }
        }
        return null;
    }

    public static String toJson(Object o) {
        // Callers get an empty string, not null, when serialization throws.
        String obj = "";
        try {
            obj = gson.toJson(o);
        } catch (Throwable e) {
            logError(e);
        }
        return obj;
    }
}
