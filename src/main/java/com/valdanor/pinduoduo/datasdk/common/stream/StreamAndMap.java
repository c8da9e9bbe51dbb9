package com.valdanor.pinduoduo.datasdk.common.stream;

import com.valdanor.pinduoduo.datasdk.util.stream.ListStream;

import java.util.Collection;
import java.util.function.Function;

/**
 * Entry points for a stream over a list (ofList) and for a chain of lookups on one value that may
 * be null at any step (ofValue ... mapValue ... orElse).
 */
public class StreamAndMap {
    public static <T> ListStream<T> ofList(Collection<T> collection) {
        return ListStream.of(collection);
    }

    public static <T> ValueMap<T> ofValue(T value) {
        return new ValueMap<>(value);
    }

    public static class ValueMap<T> {
        private final T value;

        ValueMap(T value) {
            this.value = value;
        }

        public <R> ValueMap<R> mapValue(Function<? super T, ? extends R> function) {
            return new ValueMap<R>(value == null ? null : function.apply(value));
        }

        public T orElse(T other) {
            return value == null ? other : value;
        }
    }
}
