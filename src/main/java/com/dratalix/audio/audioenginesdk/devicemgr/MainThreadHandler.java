/*
 * Wraps a Handler bound to the main looper so a Runnable runs on the main thread, either at once
 * when the caller is already on it, queued otherwise, or after a delay. cleanupMessage drops
 * everything still queued.
 */
package com.dratalix.audio.audioenginesdk.devicemgr;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread, either right away or after a given delay.
 */

public class MainThreadHandler {
    public boolean isValid() {
        return handler_ != null;
    }

    public void cleanupMessage() {
        if (handler_ != null) {
            handler_.removeCallbacksAndMessages(null);
        }
    }

    public void runTask(Runnable task) {
        if (task == null || handler_ == null) {
            return;
        }
        // The caller's thread is compared with the main looper's thread, so a call made on the
        // main thread runs synchronously instead of waiting behind queued messages.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            task.run();
        } else {
            handler_.post(task);
        }
    }

    public void postDelayTask(Runnable task, long delayMillis) {
        if (task != null && handler_ != null) {
            handler_.postDelayed(task, delayMillis);
        }
    }

    private android.os.Handler handler_ = new Handler(Looper.getMainLooper());
}
