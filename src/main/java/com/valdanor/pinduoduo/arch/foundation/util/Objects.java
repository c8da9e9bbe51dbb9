package com.valdanor.pinduoduo.arch.foundation.util;

/**
 * Null-safe object helpers.
 */
public final class Objects {
    private Objects() {
    }

    public static boolean equals(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    public static <T> T requireNonNull(T obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }

    public static <T> T requireNonNull(T obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
        return obj;
    }

    /**
     * "null" for null, as String.valueOf.
     */
    public static String toString(Object obj) {
        return String.valueOf(obj);
    }

    public static <T> T nullToDefault(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }
}
