package com.valdanor.pinduoduo.bridge;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;
import java.util.Map;

/**
 * extraValues is never read by the getters; only values is consulted.
 */
public class ConfigStore {

  private Map<String, String> values = new HashMap<>();
  private HashMap<String, String> extraValues = new HashMap<>();

  public boolean isEmpty() {
    return values == null || values.isEmpty();
  }

  public String getString(String key) {
    return NullSafeOps.safeMapGet(values, key);
  }

  /**
   * Null or unparseable values give defaultValue, e.g. "12" gives 12 and "12a" gives the default.
   */
  public int getInt(String key, int defaultValue) {
    String s = NullSafeOps.safeMapGet(values, key);
    if (s == null) {
      return defaultValue;
    } else {
      try {
        return Integer.parseInt(s);
      } catch (Exception e) {
        return defaultValue;
      }
    }
  }
}
