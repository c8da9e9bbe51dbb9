/*
 * Builds a map with String keys on a ConcurrentHashMap through chained calls, skipping entries
 * whose key or value fails the checks in the constructor and put.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ConcurrentMap builder
 * ConcurrentMapBuilder.of("k1", "v1").put("k2", "v2").put("k3", "v3").getMap();
 */
public class ConcurrentMapBuilder<V> {
  /**
   * Returned as-is by getMap, so callers share this same map and see any later puts.
   */
  private final Map<String, V> map;

  /**
   * The initial entry is dropped when the key is empty or the value null; put below skips only
   * nulls, so an empty-string key is accepted there.
   */
  private ConcurrentMapBuilder(String key, V value) {
    map = new ConcurrentHashMap<>();
    if (!TextUtils.isEmpty(key) && value != null) {
      NullSafeOps.safeMapPut(map, key, value);
    }
  }


  public static <V> ConcurrentMapBuilder<V> of(String key, V value) {
    return new ConcurrentMapBuilder<>(key, value);
  }

  public ConcurrentMapBuilder<V> put(String key, V value) {
    // Null keys and values are skipped because ConcurrentHashMap rejects nulls with an exception.
    if (key == null || value == null) {
      return this;
    }
    NullSafeOps.safeMapPut(map, key, value);
    return this;
  }

  public Map<String, V> getMap() {
    return map;
  }
}
