/*
 * Copies a JSON array's elements into a set, collapsing duplicates.
 */
package com.valdanor.almighty.util;

import com.valdanor.core.log.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public class JsonUtils {

    @SuppressWarnings("unchecked")
    public static <T> Set<T> toSet(JSONArray jsonArray) {
        if (jsonArray == null) {
            return Collections.emptySet();
        }

        Set<T> set = new HashSet<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // T is erased, so this cast checks nothing; an element of the wrong type enters
                // the set and fails only where the caller uses it as T.
                set.add((T) jsonArray.opt(i));
            } catch (Exception e) {
                Logger.w("JsonUtils", "toSet, type converter error", e);
            }
        }

        return set;
    }

}
