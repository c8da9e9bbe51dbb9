package com.valdanor.pinduoduo.support;

import android.os.Looper;

import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

/**
 * Hands a value to a callback only when there is one: a null value is dropped.
 */
public class SafeInvoker {

    public static <T> void acceptIfPresent(T value, ValueConsumer<T> consumer) {
        if (value != null && consumer != null) {
            consumer.accept(value);
        }
    }

    public static <T> void runIfNotNull(T value, ValueConsumer<T> consumer) {
        acceptIfPresent(value, consumer);
    }

    /**
     * As acceptIfPresent, on the UI thread: at once when called there, else posted to it (the
     * callback then runs after this returns).
     */
    public static <T> void acceptOnUiThread(T value, ValueConsumer<T> consumer) {
        if (value == null || consumer == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            consumer.accept(value);
        } else {
            ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "SafeInvoker#acceptOnUiThread", () -> consumer.accept(value));
        }
    }
}
