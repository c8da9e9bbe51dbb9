/*
 * Joins strings with commas, returning defaultValue for a null or empty collection.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.util.Collection;

public class Lists {
    public static String getStringWithComma(Collection<String> collection, String defaultValue) {
        if (collection == null || collection.size() == 0) {
            return defaultValue;
        }
        StringBuilder builder = new StringBuilder();
        for(String str : collection) {
            // Each item gets a leading comma and the first one is cut off: ["a","b"] builds ",a,b"
            // and returns "a,b".
            builder.append(",");
            builder.append(str);
        }

        return builder.substring(SafeCalls.length(","));
    }
}
