/*
 * Immutable holder of a possibly absent value: of rejects null, ofNullable maps null to one shared
 * empty instance, and equals, hashCode and toString compare, hash and print the held value through
 * ObjectUtils and SafeCalls.
 */
package com.valdanor.pinduoduo.arch.foundation.functional;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.foundation.function.Consumer;

public final class Optional<T> {

    /**
     * Holds null, so this single instance can stand in for an empty value of any type.
     */
    private static final Optional<?> EMPTY = new Optional<>();

    private final T value;

    private Optional() {
        this.value = null;
    }

    private Optional(T value) {
        // Objects.requireNonNull throws NullPointerException, so of(null) fails; use ofNullable
        // for values that may be absent.
        this.value = ObjectUtils.requireNonNull(value);
    }

    public static <T> Optional<T> empty() {
        @SuppressWarnings("unchecked")
        Optional<T> t = (Optional<T>) EMPTY;
        return t;
    }

    @SuppressWarnings("unused")
    public static <T> Optional<T> of(T value) {
        return new Optional<>(value);
    }

    public static <T> Optional<T> ofNullable(T value) {
        return value == null ? empty() : of(value);
    }

    @SuppressWarnings({"unused", "DiscouragedPublicApi"})
    public void ifPresent(Consumer<? super T> consumer) {
        if (value != null)
            consumer.accept(value);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Optional)) {
            return false;
        }

        Optional<?> other = (Optional<?>) obj;
        // Two empty holders compare equal because both values are null; a present and an empty
        // holder never do.
        return ObjectUtils.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hashCode(value);
    }

    @Override
    public String toString() {
        return value != null
                ? SafeCalls.formatSafely("Optional[%s]", value)
                : "Optional.empty";
    }
}
