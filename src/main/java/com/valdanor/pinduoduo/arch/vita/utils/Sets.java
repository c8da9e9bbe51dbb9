/*
 * Removes every non-null element of deleted from target; a null set makes it a no-op.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import java.util.Set;

public class Sets {
    public static <T> void clean(Set<T> target, Set<T> deleted) {
        if (target == null || deleted == null) {
            return;
        }

        for (T t : deleted) {
            if (t == null) {
                // Nulls are skipped because some Set types throw on remove(null).
                continue;
            }

            target.remove(t);
        }
    }
}
