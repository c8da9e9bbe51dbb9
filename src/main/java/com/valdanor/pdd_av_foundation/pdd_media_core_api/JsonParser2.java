/*
 * Declares JSON mapping from a string or a JSONObject to one instance, and from a string to a
 * list, selected either by class or by a reflective Type.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONObject;

public interface JsonParser2 {
    <T> T fromJson(String json, Class<T> clazz);
    <T> T fromJsonObject(JSONObject jsonObject, Class<T> clazz);
    <T> List<T> listFromJsonWithType(String jsonWithType, String base, Type type);
    <T> List<T> listFromJson(String json, Class<T> clazz);
}
