/*
 * Runs labelled work on a compute path or a UI path, optionally delayed in milliseconds. It also
 * creates handlers for a MessageCallback, returned as opaque tokens.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

import android.os.Message;

public interface TaskExecutor {
    interface TaskToken {}
    interface MessageCallback {
        void handleMessage(Message msg);
    }
    TaskToken createMainHandler(MessageCallback callback);

    void computeTask(String label, Runnable runnable);

    void uiTask2(String label, Runnable runnable);

    void uiTaskDelay2(String label, Runnable runnable, long delayMs);
}
