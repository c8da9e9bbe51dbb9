package com.valdanor.pinduoduo.power_stats_sdk.timer;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

/**
 * A repeating timer of the power monitor: once registered it calls its callback every
 * {@code intervalSeconds} seconds on the apm thread until it is unregistered (a callback may
 * unregister its own timer).
 */
public class AbsTimer {
    private static final String TAG = "AbsTimer";
    private static final Map<AbsTimer, ScheduledFuture<?>> running = new ConcurrentHashMap<>();

    private final int intervalSeconds;
    private final IAbsTimerCallback callback;

    public AbsTimer(int intervalSeconds, IAbsTimerCallback callback) {
        this.intervalSeconds = intervalSeconds;
        this.callback = callback;
    }

    /**
     * Starts the timer; false when it has no callback, a non-positive interval or is already
     * running.
     */
    public static boolean register(final AbsTimer timer) {
        if (timer == null || timer.callback == null || timer.intervalSeconds <= 0) {
            return false;
        }
        synchronized (running) {
            if (running.containsKey(timer)) {
                return false;
            }
            long period = timer.intervalSeconds * 1000L;
            ScheduledFuture<?> future = ThreadPool.getInstance().periodTask(ThreadBiz.Papm, "AbsTimer#tick", new Runnable() {
                @Override
                public void run() {
                    try {
                        timer.callback.onTimer();
                    } catch (Throwable t) {
                        Logger.e(TAG, "timer callback error", t);
                    }
                }
            }, period, period);
            if (future == null) {
                return false;
            }
            running.put(timer, future);
            return true;
        }
    }

    /** Stops the timer; nothing happens when it is not running. */
    public static void unregister(AbsTimer timer) {
        if (timer == null) {
            return;
        }
        ScheduledFuture<?> future;
        synchronized (running) {
            future = running.remove(timer);
        }
        if (future != null) {
            future.cancel(false);
        }
    }

    public int getIntervalSeconds() {
        return intervalSeconds;
    }
}
