package com.valdanor.pinduoduo.threadpool;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A handler on one looper whose calls carry a task tag: posts, delayed posts, messages handed to
 * a {@link Callback}, and tasks scheduled at an uptime under a token that {@link #cancel} removes.
 */
public class ThreadHandler {

    public interface Callback {
        void handleMessage(Message message);
    }

    private final Handler handler;

    public ThreadHandler(Looper looper) {
        this(looper, null);
    }

    public ThreadHandler(Looper looper, final Callback callback) {
        handler = new Handler(looper, callback == null ? null : new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                callback.handleMessage(msg);
                return true;
            }
        });
    }

    public boolean post(String tag, Runnable runnable) {
        return handler.post(runnable);
    }

    public boolean postDelayed(String tag, Runnable runnable, long delayMillis) {
        return handler.postDelayed(runnable, delayMillis);
    }

    public boolean sendMessage(String tag, Message message) {
        return handler.sendMessage(message);
    }

    /**
     * Runs the task at the given {@link android.os.SystemClock#uptimeMillis()} time, under the token.
     */
    public boolean schedule(String tag, Runnable runnable, Object token, long uptimeMillis) {
        return handler.postAtTime(runnable, token, uptimeMillis);
    }

    /**
     * Removes the tasks and messages scheduled under the token.
     */
    public void cancel(Object token) {
        handler.removeCallbacksAndMessages(token);
    }

    public void removeCallbacks(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    public Looper getLooper() {
        return handler.getLooper();
    }
}
