/*
 * Parses JSON with a caller-supplied Gson and returns null instead of throwing; any Throwable,
 * errors included, is handed to the error reporter.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import com.google.gson.Gson;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;

public class GsonSafeParser {
  public static <T> T fromJsonSafely(Gson gson, String json, Class<T> clazz) {
    T t = null;
    try {
      t = gson.fromJson(json, clazz);
    } catch (Throwable e) {
      VitaContext.getErrorReporter().onCaughtThrowable(e);
    }
    return t;
  }
}
