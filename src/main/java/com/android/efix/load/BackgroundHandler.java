/*
 * Lazily creates one shared background HandlerThread and its Handler, then posts work to it. Tasks
 * run one after another on that single thread, in the order they were posted.
 */
package com.android.efix.load;

import android.os.Handler;
import android.os.HandlerThread;

public class BackgroundHandler {
    /**
     * The field is volatile so a thread that skips the lock still sees a fully built Handler. The
     * second null check inside the lock stops two racing callers from starting two threads.
     */
    private static volatile Handler handler = null;

    public static Handler getHandler() {
        if (handler == null) {
            long start = System.nanoTime();
            synchronized (BackgroundHandler.class) {
                if (handler == null) {
                    HandlerThread ht = new HandlerThread("ThreadBiz#efix");
                    ht.start();
                    handler = new Handler(ht.getLooper());
                }
            }
            // Recorded in microseconds. Every caller that saw null before locking writes it,
            // including one that lost the race, so the last such writer wins.
            LoadStats.PerfStatsFields.handlerInitCost = (System.nanoTime() - start) / 1000;
        }
        return handler;
    }

    public static void post2(Runnable runnable) {
        getHandler().post(runnable);
    }

    public static void postDelayed2(Runnable runnable, long delayMillis) {
        getHandler().postDelayed(runnable, delayMillis);
    }

}
