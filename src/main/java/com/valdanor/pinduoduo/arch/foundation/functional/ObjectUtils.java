/*
 * Null-tolerant helpers over java.util.Objects and NullSafeOps for null checks, equality, defaults
 * and hash codes.
 */
package com.valdanor.pinduoduo.arch.foundation.functional;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Objects;

public class ObjectUtils {

    public static <T> T requireNonNull(T obj) {
        return Objects.requireNonNull(obj);
    }

    public static <T> T requireNonNull(T obj, String message) {
        return Objects.requireNonNull(obj, message);
    }

    @SuppressWarnings("unused")
    public static boolean equals(Object o1, Object o2) {
        // Two nulls are equal through the reference check, while a null first argument with a
        // non-null second gives false.
        return o1 == o2 || (o1 != null && o1.equals(o2));
    }

    @SuppressWarnings("unused")
    public static <T> T firstNonNull(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static int hashCode(Object o) {
        // Null hashes to 0, matching what Optional.hashCode needs for an empty holder.
        return o != null ? NullSafeOps.safeObjectHashCode(o) : 0;
    }

}
