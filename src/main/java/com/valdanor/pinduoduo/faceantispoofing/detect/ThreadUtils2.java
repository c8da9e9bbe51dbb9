/*
 * Posts, delays and cancels runnables on the shared main-thread handler for the FAS thread group,
 * tagging each post with a fixed caller name and the given task name.
 */
package com.valdanor.pinduoduo.faceantispoofing.detect;

import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

public class ThreadUtils2 {

    public static void postToMain(String taskName, Runnable runnable) {
        HandlerBuilder.getMainHandler(ThreadBiz.FAS).post("FaceAntiSpoofing.ThreadUtils#post", taskName, runnable);
    }

    public static void postDelayedToMain(String taskName, Runnable runnable, long delay){
        HandlerBuilder.getMainHandler(ThreadBiz.FAS).postDelayed("FaceAntiSpoofing.ThreadUtils#postDelayed", taskName, runnable, delay);
    }

    /**
     * Cancels pending runs of this runnable on that handler; pass the same instance that was
     * posted.
     */
    public static void removeFromMain(Runnable runnable){
        HandlerBuilder.getMainHandler(ThreadBiz.FAS).removeCallbacks(runnable);
    }
}
