/*
 * Runs media-core work on the app's thread pool. Main-thread handlers under the AVSDK business
 * forward each message to the caller's callback. Compute tasks go to the non-blocking PlayerSdk
 * pool, and UI tasks are posted immediately or after a delay. The returned token just holds the
 * handler.
 */
package com.valdanor.station.appinit.core;

import android.os.Handler;
import android.os.Message;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.TaskExecutor;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public class PlayerThreadProvider implements TaskExecutor {
    @Override
    public TaskToken createMainHandler( MessageCallback callback) {
        // The handler is built for the main thread and wraps the caller's callback.
        PddHandler handler = HandlerBuilder.generateMain(ThreadBiz.AVSDK)
                .callback(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        callback.handleMessage(msg);
                        // Returning true tells Android that the message was handled, so the
                        // Handler's own handleMessage is not called as well.
                        return true; // 固定返回 true
                    }
                })
                .build();
        return new MessageHandlerHolder(handler);
    }

    @Override
    public void computeTask(String id, Runnable task) {
        // The id labels the task for the thread pool.
        ThreadPool.getInstance().runNonBlockTask(SubThreadBiz.PlayerSdk, id, task);
    }

    @Override
    public void uiTask2(String id, Runnable runnable) {
        ThreadPool.getInstance().uiTask(ThreadBiz.AVSDK, id, runnable);
    }

    @Override
    public void uiTaskDelay2(String id, Runnable runnable, long delay) {
        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.AVSDK, id, runnable, delay);
    }

    /**
     * Holds only the PddHandler and exposes nothing, which keeps the handler reachable for as long
     * as the caller keeps the token.
     */
    public static class MessageHandlerHolder implements TaskToken {
        private PddHandler handler;

        public MessageHandlerHolder(PddHandler handler) {
            this.handler = handler;
        }

    }
}
