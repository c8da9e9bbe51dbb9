/*
 * Keeps at most one scheduled timeout per string id in a map guarded by timerLock, using the
 * shared thread pool's network category. startTimer schedules the callback after the given
 * interval and records the future under the id. When the timer fires, the callback runs on the
 * timer thread or is posted to the main thread, and the map entry is removed only if it still
 * holds that same future. cancelTimer and cancelTimeout remove and cancel the entry without
 * interrupting a callback that is already running.
 */
package com.valdanor.basiccomponent.iris;

import com.liulishuo.okdownload.core.Util;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

final public class TimerHelper {
    private static final Object timerLock = new Object();

    /**
     * Pending timeout futures keyed by timer id, read and written only under timerLock.
     */
    private static final ConcurrentHashMap<String, ScheduledFuture<?>> timeoutTasks = new ConcurrentHashMap<>();
    private static final Object cancelLock = new Object();
    private static final ConcurrentHashMap<String, ScheduledFuture<?>> cancelTasks = new ConcurrentHashMap<>();


    public static void startTimer(String delayTaskId, long interval, final TimeUpCallback callback, boolean interruptTimer) {
        synchronized (timerLock) {
            try {
                // The one-element array lets the task reach its own future, which exists only
                // after delayTask returns. Calling remove(key, value) then leaves alone any newer
                // timer registered later under the same id.
                final ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
                ScheduledFuture<?> future = ThreadPool.getInstance().delayTask(ThreadBiz.Network, "IrisTimer#TimeoutTask", () -> {
                    // When interruptTimer is set, the callback is posted to the main thread
                    // instead of running on the timer thread.
                    if (interruptTimer) {
                        IrisSharedHandler.getInstance().postToMain(() -> {
                            if (callback != null) {
                                callback.timeUp();
                            }
                        });
                    } else {
                        if (callback != null) {
                            callback.timeUp();
                        }
                    }
                    synchronized (timerLock) {
                        timeoutTasks.remove(delayTaskId, self[0]);
                    }
                }, interval);
                // A task that fires early waits for timerLock, which is held until after the put
                // below, so self[0] and the map entry are already set by the time it removes
                // itself.
                self[0] = future;
                timeoutTasks.put(delayTaskId, future);
            } catch (Exception e) {
                Util.i("Iris.TimerHelper", "start timer task failed:" + NullSafeOps.safeExceptionMessage(e));
            }
        }
    }

    /**
     * An unknown id does nothing, and cancel(false) lets a callback that has already started run
     * to completion.
     */
    public static void cancelTimer(String timerTaskId) {
        synchronized (timerLock) {
            ScheduledFuture<?> future = timeoutTasks.remove(timerTaskId);
            if (future != null) {
                future.cancel(false);
            }
        }
    }

    /**
     * Cancels the timeout startTimer started for this task (a status change means it is no
     * longer waiting).
     */
    public static void cancelTimeout(String taskId) {
        synchronized (timerLock) {
            ScheduledFuture<?> future = timeoutTasks.remove(taskId);
            if (future != null) {
                future.cancel(false);
                Util.i("Iris.TimerHelper", "cancel timeout task:" + taskId);
            }
        }
    }

    /**
     * Called once when a timer fires, on the timer thread or on the main thread, depending on
     * interruptTimer.
     */
    public interface TimeUpCallback {
        void timeUp();
    }
}
