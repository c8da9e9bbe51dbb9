/*
 * Serializes and parses JSON through one shared Gson instance, turning bad input and exceptions
 * into empty results instead of throwing: toJson gives an empty string and the two parse methods
 * give null. Failures are logged under the "Vita.GsonUtil" tag.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.valdanor.core.log.Logger;

import java.lang.reflect.Type;

public class GsonUtil2 {
  /**
   * Shared by all three methods; a Gson instance can be used from several threads at once.
   */
  private static final Gson gson = new Gson();

  public static String toJson(Object bean) {
    if (bean == null) {
      return "";
    }
    try {
      return gson.toJson(bean);
    } catch (Exception e) {
      Logger.e("Vita.GsonUtil", "toJson exception", e);
      return "";
    }
  }

  public static <T> T fromJsonType(String json, Type type) {
    // A null type or a null or empty json returns null without calling Gson.
    if (type == null || TextUtils.isEmpty(json)) {
      return null;
    }
    try {
      return gson.fromJson(json, type);
    } catch (Exception e) {
      Logger.e("Vita.GsonUtil", "fromJson type exception", e);
      return null;
    }
  }

  public static <T> T fromJsonClass(String json, Class<T> clazz) {
    if (clazz == null || TextUtils.isEmpty(json)) {
      return null;
    }
    try {
      return gson.fromJson(json, clazz);
    } catch (Exception e) {
      Logger.e("Vita.GsonUtil", "fromJson class exception", e);
      return null;
    }
  }
}
