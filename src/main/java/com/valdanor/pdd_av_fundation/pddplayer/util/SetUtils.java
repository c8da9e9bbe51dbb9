/*
 * Helpers that fill a string set from a JSON array and test a string against a set of substrings.
 */
package com.valdanor.pdd_av_fundation.pddplayer.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Set;

import org.json.JSONArray;

public class SetUtils {
    public static void addJSONArrayToSet(@Nullable JSONArray jsonArray, @Nullable Set<String> set) {
        if (jsonArray == null || set == null) return;
        for (int i = 0; i < jsonArray.length(); ++i) {
            String val = jsonArray.optString(i);
            if (val != null) {
                set.add(val);
            }
        }
    }

    /**
     * Matches by substring via String.contains, so key "ab" matches "xaby" and an empty key
     * matches any string; a null set gives false.
     */
    public static boolean isMatch(@Nullable Set<String> keyList, @NonNull String dropChecker) {
        if (keyList == null) return false;
        for (String key : keyList) {
            if (dropChecker.contains(key)) {
                return true;
            }
        }
        return false;
    }
}
