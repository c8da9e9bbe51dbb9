/*
 * Wraps Gson so that JSON parsing and serialisation never throw to the caller, logging errors at
 * verbose level instead. Bean parsing uses a default Gson instance. Map parsing uses a second
 * instance with complex map key serialisation enabled, reached through json2Map and its wrappers
 * fromJsonObject and json2HashMap. On the main thread, parses that take over 50 ms are logged with
 * their input.
 */
package com.valdanor.pinduoduo.apm.common.utils;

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
import com.valdanor.pinduoduo.apm.common.Log2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class JsonFormatUtils {
  private static final Gson gson;
  /**
   * Only json2Map uses this instance; the rest of the class uses the plain one.
   */
  private static final Gson complexKeyGson;

  static {
    gson = new Gson();
    complexKeyGson = new GsonBuilder().enableComplexMapKeySerialization().create();
  }

  public static Gson getGson() {
    return gson;
  }

  /**
   * The anonymous TypeToken subclass keeps the generic HashMap<String, String> type, which a plain
   * class literal would lose.
   */
  public static HashMap<String, String> json2HashMap(JSONObject jsonObject){
    if (jsonObject != null) {
      return fromJsonObject(jsonObject,new TypeToken<HashMap<String, String>>(){});
    }
    return null;
  }

  /**
   * 数据解析
   *
   * @param json json格式数据
   * @param clz 类名
   * @param <T> 返回Java bean 如果json格式为null或者""，均返回null；json格式不正确，返回T的新实例
   */
  public static <T> T fromJson(String json, Class<T> clz){
    // Null or empty input gives null. A syntax error gives a fresh instance from the no-argument
    // constructor, or null if that cannot be created. Any other error gives null.
    if (clz == null || TextUtils.isEmpty(json))
      return null;
    try {
      long start = SystemClock.elapsedRealtime();
      T t = gson.fromJson(json, clz);
      long end = SystemClock.elapsedRealtime();
      // The timing is only logged on the main looper and only past 50 ms: a 70 ms parse there is
      // logged with the whole input, while the same parse on a worker thread is not.
      if (end - start > 50 && Looper.getMainLooper() == Looper.myLooper()) {
        Log2.verbose("Papm.JSONFormatUtils", json + " fromJson consume " + (end - start));
      }
      return t;
    } catch (JsonSyntaxException e) {
      logError(e);
      T t = null;
      try {
        t = clz.newInstance();
      } catch (InstantiationException e1) {
        logError(e1);
        return null;
      } catch (IllegalAccessException e1) {
        logError(e1);
        return null;
      }
      return t;
    }catch (Throwable e){
      logError(e);
    }
    return null;
  }

  /**
   * Follows the same fallback rules as fromJson, but takes an already parsed tree and skips the
   * timing log.
   */
  public static <T> T fromJsonElement(JsonElement json, Class<T> clz){
    if (clz == null || json == null)
      return null;
    try {
      T t = gson.fromJson(json, clz);
      return t;
    } catch (JsonSyntaxException e) {
      logError(e);
      T t = null;
      try {
        t = clz.newInstance();
      } catch (InstantiationException e1) {
        logError(e1);
        return null;
      } catch (IllegalAccessException e1) {
        logError(e1);
        return null;
      }
      return t;
    }catch (Throwable e){
      logError(e);
    }
    return null;
  }

  /**
   * 数据解析
   *
   * @param obj java bean
   * @return String 出错时返回""
   */
  public static String toJson(Object obj){
    // Any serialisation error yields an empty string instead of an exception.
    String json = "";
    try {
      json = gson.toJson(obj);
    }catch (Throwable e){
      logError(e);
      json = "";
    }
    return json;
  }

  private static void logError(Throwable e){
    Log2.verbose("Papm.JSONFormatUtils", Log.getStackTraceString(e));
  }

  public static <T> List<T> fromJsonToList(final String jsonString, Class<T> clz){
    // Never returns null. Empty input, a non-array, or a failure produces an empty list, and
    // elements that convert to null are dropped.
    List<T> itemList = new ArrayList<T>(0);
    T item = null;
    try {
      if(!TextUtils.isEmpty(jsonString)){
        JsonArray array = fromJson(jsonString, JsonArray.class);
        if (array != null && array.size() > 0) {
          for(int i = 0, end = array.size(); i < end; ++i){
            item = fromJsonElement(array.get(i), clz);
            if (item != null) itemList.add(item);
          }
        }
      }
    }catch (Exception e){
      Log2.warnWithCause("Papm.JSONFormatUtils", "fromJson2List error.", e);
    }
    return itemList;
  }

  /**
   * Round-trips through the object's string form so the type token can drive Gson's conversion.
   */
  public static <T> T fromJsonObject(JSONObject jsonObject, TypeToken<T> typeOfT) {
    if (jsonObject != null) {
      return json2Map(jsonObject.toString(),typeOfT);
    }
    return null;
  }

  /**
   * Null input or any parse error returns null.
   */
  public static <T> T json2Map(String json, TypeToken<T> typeOfT) {
    if (json != null){
      try {
        long start = SystemClock.elapsedRealtime();
        T map = complexKeyGson.fromJson(json, typeOfT.getType());
        long end = SystemClock.elapsedRealtime();
        if (end - start > 50 && Looper.getMainLooper() == Looper.myLooper()) {
          Log2.verbose("Papm.JSONFormatUtils", json + " json2Map consume " + (end - start));
        }
        return map;
      }catch (Throwable e){
        logError(e);
      }
    }
    return null;
  }

}
