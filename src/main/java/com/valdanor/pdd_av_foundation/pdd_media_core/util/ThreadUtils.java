package com.valdanor.pdd_av_foundation.pdd_media_core.util;

import android.os.HandlerThread;
import android.os.Looper;

import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Thread helpers for the camera and media core: their own handler threads, blocking calls onto a
 * handler's thread, delayed posts and thread dumps for reports.
 */
public class ThreadUtils {

    private static final String TAG = "MediaThreadUtils";

    /**
     * A new, started handler thread for the given business; the caller must quit it.
     */
    public static HandlerThread createHandlerThread(SubThreadBiz biz) {
        return ThreadPool.getInstance().createSubBizHandlerThread(biz);
    }

    /**
     * Runs the callable on the handler's thread and waits for its result; when already on that
     * thread it runs at once. An exception from the callable is thrown here as a RuntimeException.
     */
    public static <V> V callOnThread(PddHandler handler, final Callable<V> callable) {
        Looper looper = handler.getLooper();
        if (looper.getThread() == Thread.currentThread()) {
            try {
                return callable.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        final Object[] result = new Object[1];
        final Exception[] failure = new Exception[1];
        final CountDownLatch done = new CountDownLatch(1);
        boolean posted = handler.post(TAG, new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = callable.call();
                } catch (Exception e) {
                    failure[0] = e;
                } finally {
                    done.countDown();
                }
            }
        });
        if (!posted) {
            throw new RuntimeException("handler thread is not running");
        }
        boolean interrupted = false;
        while (true) {
            try {
                done.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) {
            throw new RuntimeException(failure[0]);
        }
        @SuppressWarnings("unchecked")
        V value = (V) result[0];
        return value;
    }

    public static boolean postDelayed(PddHandler handler, Runnable runnable, long delay, TimeUnit unit) {
        return handler.postDelayed(TAG, runnable, unit.toMillis(delay));
    }

    /**
     * The thread's name, state and stack, one frame a line; with withState false only the frames.
     */
    public static String getThreadStack(Thread thread, boolean withState) {
        StringBuilder builder = new StringBuilder();
        if (withState) {
            builder.append(thread.getName()).append(" (").append(thread.getState()).append(")\n");
        }
        for (StackTraceElement element : thread.getStackTrace()) {
            builder.append("\tat ").append(element).append('\n');
        }
        return builder.toString();
    }
}
