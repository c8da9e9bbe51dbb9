/*
 * Removes from one set every non-null element of another, doing nothing when either set is null.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import java.util.Set;

public class SetUtil {

  public static <T> void removeAll(Set<T> target, Set<T> source) {
    if (target == null || source == null){
      return;
    }
    // Null elements are skipped rather than passed to remove, which some Set implementations
    // reject for null.
    for (T t : source) {
      if (t == null){
        continue;
      }
      target.remove(t);
    }
  }
}
