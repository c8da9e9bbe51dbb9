package com.valdanor.pinduoduo.apm.common.safe;

/**
 * Long parsing that never throws: text that is null or not a number gives 0 (or the default
 * given). Surrounding blanks are ignored.
 */
public class SafeLongParser {

    public static long parseLong(String text) {
        return parseLongOrDefault(text, 0L);
    }

    public static long parseLongOrDefault(String text, long defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long parseLongRadix(String text, int radix) {
        if (text == null) {
            return 0L;
        }
        try {
            return Long.parseLong(text.trim(), radix);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
