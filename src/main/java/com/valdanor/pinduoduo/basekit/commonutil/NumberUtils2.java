package com.valdanor.pinduoduo.basekit.commonutil;

/**
 * Number parsing that never throws: a null, blank or malformed text gives the default (0 when none
 * is passed). Texts are trimmed first; an integer parse of a text such as "12.0" fails.
 */
public class NumberUtils2 {

    public static int parseInt(String s) {
        return parseInt(s, 0);
    }

    public static int parseInt(String s, int defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int parseIntOrDefault(String s, int defaultValue) {
        return parseInt(s, defaultValue);
    }

    public static int parseIntSafely(String s, int defaultValue) {
        return parseInt(s, defaultValue);
    }

    public static int toInt(String s) {
        return parseInt(s, 0);
    }

    public static long parseLong(String s) {
        return parseLong(s, 0L);
    }

    public static long parseLong(String s, long defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long parseLongOrDefault(String s, long defaultValue) {
        return parseLong(s, defaultValue);
    }

    public static long toLong(String s) {
        return parseLong(s, 0L);
    }

    public static float parseFloat(String s) {
        return parseFloat(s, 0f);
    }

    public static float parseFloat(String s, float defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static float parseFloatOrDefault(String s, float defaultValue) {
        return parseFloat(s, defaultValue);
    }

    /** Any decimal number (an amount such as "12.50"); 0 when it can't be read. */
    public static double parseNumber(String s) {
        if (s == null) {
            return 0;
        }
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The text of the whole number the string holds, "0" when it holds none. */
    public static String toNumberString(String s) {
        return String.valueOf(parseLong(s, 0L));
    }

    /** The whole number the string holds, for fields typed long; 0 when it holds none. */
    public static long format(String s) {
        return parseLong(s, 0L);
    }
}
