/*
 * Joins strings with commas, or returns the given default for a null or empty collection.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Collection;

public class CollectionJoinUtil {
  public static String join(Collection<String> collection, String defaultValue) {
    if (collection == null || collection.size() == 0) {
      return defaultValue;
    }

    // Each item is prefixed with a comma and the first comma is then cut off: for ["a","b"] the
    // builder holds ",a,b" and the result is "a,b". A null item appears as the text "null".
    StringBuilder builder = new StringBuilder();
    for (String item : collection) {
      builder.append(",").append(item);
    }
    String tmp = ",";
    return builder.substring(NullSafeOps.safeStringLength(tmp));
  }
}
