package com.valdanor.pinduoduo.threadpool;

import android.view.Choreographer;

/**
 * Creates a new wrapper object for every request, so each passed callback is invoked once; not
 * synchronized, so intended for the thread that owns the Choreographer.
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
        // Each request gets its own wrapper, so a frame posted earlier that has not run yet still
        // runs the callback it was given.
        if (null == cachedCallback) {
            cachedCallback = new FrameCallbackWrapper(frameCallback);
        } else {
            cachedCallback = new FrameCallbackWrapper(frameCallback);
        }
        choreographer.postFrameCallback(cachedCallback);
        // Callers receive the wrapper created for this call.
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
