package com.valdanor.pinduoduo.basekit.util;

import com.valdanor.pinduoduo.support.ValueConsumer;

import java.util.Arrays;

/**
 * Null-tolerant equality and hashing for equals/hashCode implementations, as java.util.Objects
 * (which older Android versions lack).
 */
public class ObjectUtil {

    /** Equal when both are null or a.equals(b). */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    public static boolean isEqual(Object a, Object b) {
        return equal(a, b);
    }

    public static boolean isNull(Object o) {
        return o == null;
    }

    /** A hash of several values together; nulls hash as 0. */
    public static int hash(Object... values) {
        return Arrays.hashCode(values);
    }

    public static <T> void acceptIfNonNull(T value, ValueConsumer<T> consumer) {
        if (value != null) {
            consumer.accept(value);
        }
    }
}
