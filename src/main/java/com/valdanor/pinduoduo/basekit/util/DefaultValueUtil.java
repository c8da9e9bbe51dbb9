package com.valdanor.pinduoduo.basekit.util;

import java.util.Set;

/**
 * The value a store read gives back when it has nothing: the caller's own default, unchanged
 * (null stays null), so an empty store reads the same as a missing key.
 */
public class DefaultValueUtil {

    public static String stringValue(String defaultValue) {
        return defaultValue;
    }

    public static Set<String> stringSetValue(Set<String> defaultValue) {
        return defaultValue;
    }
}
