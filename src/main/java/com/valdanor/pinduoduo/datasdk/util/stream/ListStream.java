package com.valdanor.pinduoduo.datasdk.util.stream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A small eager stream over a list, usable below API 24: a null list is taken as empty, and each
 * step gives a new list, so the source list is never changed.
 */
public class ListStream<T> {
    private final List<T> list;

    private ListStream(List<T> list) {
        this.list = list;
    }

    public static <T> ListStream<T> of(Collection<T> collection) {
        return new ListStream<>(collection == null ? new ArrayList<T>() : new ArrayList<>(collection));
    }

    /**
     * A stream of the one value, or an empty stream when it is null, so a chain of lookups on a
     * response stops at the first missing step.
     */
    public static <T> ListStream<T> of(T value) {
        List<T> list = new ArrayList<>();
        if (value != null) {
            list.add(value);
        }
        return new ListStream<>(list);
    }

    public static <T> Value<T> ofNullable(T value) {
        return new Value<>(value);
    }

    public ListStream<T> filter(Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (T t : list) {
            if (predicate.test(t)) {
                out.add(t);
            }
        }
        return new ListStream<>(out);
    }

    public <R> ListStream<R> map(Function<? super T, ? extends R> function) {
        List<R> out = new ArrayList<>(list.size());
        for (T t : list) {
            out.add(function.apply(t));
        }
        return new ListStream<>(out);
    }

    public void forEach(Consumer<? super T> consumer) {
        for (T t : list) {
            consumer.accept(t);
        }
    }

    public List<T> toList() {
        return list;
    }

    /**
     * One value that may be null; transform skips the function while it is null.
     */
    public static class Value<T> {
        private final T value;

        Value(T value) {
            this.value = value;
        }

        public <R> Value<R> transform(Function<? super T, ? extends R> function) {
            return new Value<R>(value == null ? null : function.apply(value));
        }

        public T orNull() {
            return value;
        }

        public T orElse(T other) {
            return value == null ? other : value;
        }
    }
}
