package com.valdanor.pinduoduo.threadpool;

import android.view.Choreographer;

/**
 * Reuses one wrapper object for every request, so only the most recently passed callback is ever
 * invoked; not synchronized, so intended for the thread that owns the Choreographer.
 */
class ChoreographerFrameScheduler implements PddChoreographer {
    private final Choreographer choreographer;
    private FrameCallbackWrapper cachedCallback;

    ChoreographerFrameScheduler() {
        // Choreographer.getInstance() is per-thread and requires a Looper on the constructing
        // thread.
        choreographer = Choreographer.getInstance();
    }

    @Override
    public ChoreographerFrameTask createFrameCallback(ThreadBiz biz, String frameTaskName, String props, Choreographer.FrameCallback frameCallback) {
        // If a frame posted earlier has not run yet, replacing the callback means that pending
        // frame runs the new callback, and posting the same wrapper again makes it run once more.
        if (null == cachedCallback) {
            cachedCallback = new FrameCallbackWrapper(frameCallback);
        } else {
            cachedCallback.setCallback(frameCallback);
        }
        choreographer.postFrameCallback(cachedCallback);
        // Callers receive the shared wrapper, so the same object comes back from every call.
        return cachedCallback;
    }

    static class FrameCallbackWrapper implements ChoreographerFrameTask {
        private Choreographer.FrameCallback callback;

        FrameCallbackWrapper(Choreographer.FrameCallback callback) {
            this.callback = callback;
        }

        void setCallback(Choreographer.FrameCallback callback) {
            this.callback = callback;
        }

        @Override
        public void doFrame(long frameTimeNanos) {
            callback.doFrame(frameTimeNanos);
        }
    }
}
