/*
 * Builds a String-to-String map on an ArrayMap through chained put calls.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.support.v4.util.ArrayMap;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Map;

public class StringMapBuilder {
  private final Map<String, String> params;

  private StringMapBuilder() {
    // getParams returns this same ArrayMap rather than a copy, so later puts are visible to anyone
    // holding it.
    params = new ArrayMap<>();
  }

  public static StringMapBuilder create() {
    return new StringMapBuilder();
  }

  public StringMapBuilder put(String k, String v) {
    NullSafeOps.safeMapPut(params, k, v);
    return this;
  }

  public Map<String, String> getParams() {
    return params;
  }
}
