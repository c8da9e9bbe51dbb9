package com.android.common.util;

public class StringHelper {

    /**
     * 对象转字符串，对象为 null 时返回 "null"
     */
    public static String toStringSafe(Object obj) {
        // Typed as Object, so a null never reaches the char[] overload, which throws.
        return String.valueOf(obj);
    }
}
