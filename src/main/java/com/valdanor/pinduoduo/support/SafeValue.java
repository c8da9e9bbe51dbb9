package com.valdanor.pinduoduo.support;

import java.util.function.Function;

/**
 * A null-safe value chain: of(value).map(...).orElse(fallback) walks nested fields and yields the
 * fallback as soon as any step is null.
 */
public final class SafeValue<T> {
    private static final SafeValue<?> EMPTY = new SafeValue<>(null);

    private final T value;

    private SafeValue(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> SafeValue<T> of(T value) {
        return value == null ? (SafeValue<T>) EMPTY : new SafeValue<>(value);
    }

    public <R> SafeValue<R> map(Function<? super T, ? extends R> mapper) {
        if (value == null) {
            return of(null);
        }
        return of(mapper.apply(value));
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }
}
