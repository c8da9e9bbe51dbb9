package com.valdanor.el.v8.bridge;

/**
 * Number parsing for the script engines: plain int/long parsing with a fallback, and the array
 * index rules of scripts (a property key is an index when it is a whole number from 0 to 2^32 - 2,
 * and, as a string, written without sign, leading zero or fraction).
 */
public class NumericParser {
    /** The largest array index, 2^32 - 2. */
    private static final long MAX_INDEX = 4294967294L;

    public static int parseInt(String text, int defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long parseLong(String text, long defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long parseLongOrDefault(String text, long defaultValue) {
        return parseLong(text, defaultValue);
    }

    /** The index a string key names, or -1 when it names none. */
    public static long parseIndex(String key) {
        return parseIndex(key, -1L);
    }

    public static long parseIndex(String key, long defaultValue) {
        if (key == null || key.isEmpty() || key.length() > 10) {
            return defaultValue;
        }
        if (key.length() > 1 && key.charAt(0) == '0') {
            return defaultValue;
        }
        long value = 0;
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c < '0' || c > '9') {
                return defaultValue;
            }
            value = value * 10 + (c - '0');
        }
        return value <= MAX_INDEX ? value : defaultValue;
    }

    public static long parseIndexOr(String key, long defaultValue) {
        return parseIndex(key, defaultValue);
    }

    public static long numberToIndex(Number key, long defaultValue) {
        if (key == null) {
            return defaultValue;
        }
        if (key instanceof Long || key instanceof Integer || key instanceof Short || key instanceof Byte) {
            long value = key.longValue();
            return value >= 0 && value <= MAX_INDEX ? value : defaultValue;
        }
        return toIndex(key.doubleValue(), defaultValue);
    }

    public static long toIndex(double value, long defaultValue) {
        if (value >= 0 && value <= MAX_INDEX && value == Math.floor(value)) {
            return (long) value;
        }
        return defaultValue;
    }
}
