/*
 * Drives a repeating tick on the main thread. Once enabled, setInterval with a nonzero value calls
 * the listener at once and posts message 2 after that delay; each delivery calls the listener
 * again and reposts. The loop ends when disabled, on stop, or on a zero interval. Messages reach
 * the timer through callbacks holding only a weak reference, so a pending message does not keep
 * the timer alive, and a message for a collected timer is ignored.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.player;

import android.os.Handler;
import android.os.Message;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.TaskExecutor;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ThreadManagerShell;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.lang.ref.WeakReference;

/**
 * <p>
 * 定时器 播放定时回调
 *
 */
public class ReportTimer {
    private TaskExecutor.TaskToken sdkCallback;
    private PddHandler handler;
    /**
     * Delay between ticks in milliseconds; 0 means no ticking is scheduled.
     */
    private int intervalMs;
    private TickListener listener;
    private boolean enabled;

    public ReportTimer() {
        sdkCallback = ThreadManagerShell.getInstance().newMainHandler(new WeakSdkCallback(this));
        handler = HandlerBuilder.generateMain(ThreadBiz.AVSDK)
                .callback(new WeakHandlerCallback(this))
                .build();
        intervalMs = 0;
        enabled = false;
    }


    /**
     * When disabled this returns without reposting, so setEnabled(false) ends the loop at the next
     * delivery.
     */
    private void onTimerFired() {
        if (!enabled) {
            return;
        }
        TickListener currentListener = listener;
        if (currentListener != null) {
            currentListener.onTick();
        }
        // Reposting after the listener runs makes the gap intervalMs plus the listener's own
        // running time.
        scheduleReport();
    }

    /**
     * Removing first leaves at most one pending message 2, so two loops never run side by side and
     * double the tick rate.
     */
    private void scheduleReport() {
        handler.removeMessages(2);
        handler.sendEmptyMessageDelayed("TimerCounterProxy#loopReportTimer", 2, intervalMs);
    }

    /**
     * Only message 2 is acted on; a null referent means the timer was already collected.
     */
    private static void dispatchMessage(WeakReference<ReportTimer> targetRef, Message msg) {
        if (msg.what == 2) {
            ReportTimer target = targetRef.get();
            if (target == null) {
                return;
            }
            target.onTimerFired();
        }
    }

    /**
     * Neither posts nor cancels: enabling starts ticks only at the next setInterval, and disabling
     * stops them at the next fire.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setListener(TickListener listener) {
        this.listener = listener;
    }

    /**
     * Example: enabled with 1000 gives a tick now, then about every 1000 ms. Disabled with 500
     * stores 500 but posts nothing and leaves any pending message. Zero cancels the pending
     * message whether enabled or not.
     */
    public void setInterval(int intervalMs) {
        this.intervalMs = intervalMs;
        if (!enabled || intervalMs == 0) {
            if (intervalMs == 0) {
                handler.removeMessages(2);
            }
            return;
        }
        TickListener currentListener = listener;
        if (currentListener != null) {
            currentListener.onTick();
        }
        handler.removeMessages(2);
        handler.sendEmptyMessageDelayed("TimerCounterProxy#startReportTimer", 2, this.intervalMs);
    }

    /**
     * Leaves enabled and intervalMs unchanged, so a later setInterval restarts ticking.
     */
    public void stop() {
        handler.removeMessages(2);
    }

    private static class WeakSdkCallback implements TaskExecutor.MessageCallback {
        private final WeakReference<ReportTimer> targetRef;

        public WeakSdkCallback(ReportTimer target) {
            targetRef = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            ReportTimer.dispatchMessage(targetRef, msg);
        }
    }

    private static class WeakHandlerCallback implements Handler.Callback {
        private final WeakReference<ReportTimer> targetRef;

        public WeakHandlerCallback(ReportTimer target) {
            targetRef = new WeakReference<>(target);
        }

        @Override
        public boolean handleMessage(Message msg) {
            ReportTimer.dispatchMessage(targetRef, msg);
            // Returning true marks the message handled, so the Handler does not pass it on to its
            // own handleMessage.
            return true;
        }
    }

    public interface TickListener {
        void onTick();
    }
}
