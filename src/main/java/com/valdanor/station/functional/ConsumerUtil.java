/*
 * Provides null-tolerant helpers. Optional treats null, or an empty String, as absent.
 * CollectionOptional's map2 and filter build new lists and drop null mapping results. The callback
 * helpers run only for non-null values, and acceptOnUiThread hops to the main thread through the
 * ThreadPool UI queue when needed.
 */
package com.valdanor.station.functional;

import android.arch.core.util.Function;
import android.os.Looper;
import android.text.TextUtils;

import com.valdanor.pinduoduo.arch.foundation.function.Predicate;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ConsumerUtil {
    /**
     * Extends the raw Optional, so get returns Object and getCollection casts back; isEmpty here
     * means the collection is null, not that it has zero elements.
     */
    public static class CollectionOptional<T> extends Optional {
        public CollectionOptional(Collection<T> collection) {
            super(collection);
        }

        public static <T> CollectionOptional<T> wrap(Collection<T> collection) {
            return new CollectionOptional<>(collection);
        }

        @Override
        public Object get() {
            return getCollection();
        }

        public Collection<T> getCollection() {
            return (Collection<T>) super.get();
        }

        public List<T> toList() {
            if (isEmpty()) {
                return new ArrayList<>();
            }
            // Always returns a fresh copy; a null collection gives an empty list.
            return new ArrayList<>(getCollection());
        }

        /**
         * A null mapping result is skipped, so the output can be shorter: [a, b] where b maps to
         * null gives [f(a)].
         */
        public <R> CollectionOptional<R> map2(Function<T, ? extends R> consumer) {
            List<R> v = new ArrayList<>();
            if (!isEmpty()) {
                for (T t : getCollection()) {
                    R r = consumer.apply(t);
                    if (r != null) {
                        v.add(r);
                    }
                }
            }
            return new CollectionOptional<>(v);
        }

        public CollectionOptional<T> filter(Predicate<T> predicate) {
            List<T> v = new ArrayList<>();
            if (!isEmpty()) {
                for (T t : getCollection()) {
                    if (predicate.test(t)) {
                        v.add(t);
                    }
                }
            }
            return new CollectionOptional<>(v);
        }
    }

    /**
     * Unlike java.util.Optional, of accepts null, and ofNullable behaves the same way.
     */
    public static class Optional<T> {
        private T value;

        public Optional(T t) {
            this.value = t;
        }

        public static <T> Optional<T> of(T t) {
            return new Optional<>(t);
        }

        public static <T> Optional<T> ofNullable(T t) {
            return of(t);
        }

        public T get() {
            return value;
        }

        public T orElse(T defaultValue) {
            return isPresent() ? value : defaultValue;
        }

        public boolean isPresent() {
            if (isEmpty()) {
                return false;
            }
            // A non-null value counts as present unless it is an empty String, so Optional.of("")
            // reports not present and orElse returns the default.
            return !(value instanceof String) || !TextUtils.isEmpty((String) value);
        }

        public boolean isEmpty() {
            return value == null;
        }

        public void ifPresent(ResultCallback<T> consumer) {
            if (isPresent()) {
                consumer.accept(value);
            }
        }

        /**
         * When absent, the consumer is not called and the result wraps null; a null mapping result
         * also gives an empty Optional.
         */
        public <R> Optional<R> map(Function<T, ? extends R> consumer) {
            R apply = null;
            if (isPresent()) {
                apply = consumer.apply(value);
            }
            return new Optional<>(apply);
        }
    }


    public static <T> void acceptIfNonNull(T t, ResultCallback<T> consumer) {
        if (t != null) {
            consumer.accept(t);
        }
    }

    public static <T> void acceptOnUiThread(T t, ResultCallback<T> consumer) {
        if (t == null) {
            return;
        }
        // On the main thread the callback runs synchronously; otherwise it is queued and runs
        // after this method returns.
        boolean isUiThread = Thread.currentThread() == Looper.getMainLooper().getThread();
        if (isUiThread) {
            consumer.accept(t);
        } else {
            ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "invokeUI", () -> acceptValue(consumer, t));
        }
    }

    /**
     * The raw-typed helper lets the queued lambda pass the value without a generic cast.
     */
    @SuppressWarnings("unchecked")
    private static void acceptValue(ResultCallback consumer, Object value) {
        consumer.accept(value);
    }

}
