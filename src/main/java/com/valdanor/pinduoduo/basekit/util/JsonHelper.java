package com.valdanor.pinduoduo.basekit.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Reads fields of Gson trees without throwing: a null or non-object tree, a missing key, a JSON
 * null or a value of another kind gives the neutral value ("" , 0, false or null for objects and
 * arrays). Numbers sent as text ("12") and text sent as numbers are read either way.
 */
public class JsonHelper {

    /** The value under key, or null when the tree is no object or has no such value. */
    public static JsonElement getElement(JsonElement tree, String key) {
        if (tree == null || !tree.isJsonObject() || key == null) {
            return null;
        }
        JsonElement value = tree.getAsJsonObject().get(key);
        return value == null || value.isJsonNull() ? null : value;
    }

    public static JsonElement getJsonElement(JsonElement tree, String key) {
        return getElement(tree, key);
    }

    public static boolean hasKey(JsonElement tree, String key) {
        return getElement(tree, key) != null;
    }

    public static boolean containsKey(JsonElement tree, String key) {
        return hasKey(tree, key);
    }

    public static JsonObject getJsonObject(JsonElement tree, String key) {
        JsonElement value = getElement(tree, key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    public static JsonArray getJsonArray(JsonElement tree, String key) {
        JsonElement value = getElement(tree, key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : null;
    }

    /** The text of a primitive ("" for anything else); an object or array is not turned to text. */
    public static String asString(JsonElement value) {
        if (value == null || !value.isJsonPrimitive()) {
            return "";
        }
        return value.getAsString();
    }

    public static String getString(JsonElement tree, String key) {
        return asString(getElement(tree, key));
    }

    public static String optString(JsonElement tree, String key) {
        return getString(tree, key);
    }

    public static String readString(JsonElement tree, String key) {
        return getString(tree, key);
    }

    public static String readInfoString(JsonElement tree, String key) {
        return getString(tree, key);
    }

    public static int getInt(JsonElement tree, String key) {
        JsonElement value = getElement(tree, key);
        if (value == null || !value.isJsonPrimitive()) {
            return 0;
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return 0;
        }
        try {
            return primitive.getAsInt();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int optInt(JsonElement tree, String key) {
        return getInt(tree, key);
    }

    /** true for JSON true or the text "true". */
    public static boolean getBoolean(JsonElement tree, String key) {
        JsonElement value = getElement(tree, key);
        if (value == null || !value.isJsonPrimitive()) {
            return false;
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        return primitive.isBoolean() ? primitive.getAsBoolean() : "true".equalsIgnoreCase(primitive.getAsString());
    }

    public static boolean getBooleanSafe(JsonElement tree, String key) {
        return getBoolean(tree, key);
    }
}
