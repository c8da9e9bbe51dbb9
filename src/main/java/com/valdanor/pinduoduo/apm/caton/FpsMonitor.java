/*
 * Measures frames per second from frame callbacks and shows the value in a floating debug text
 * view. bind must come first: it stores the FrameRecorder2 used to schedule frames and asks
 * DebugUtil for a view, whose timestamp arrives later through the callback. Resume schedules
 * frames, pause cancels them and resets the counting window, and onFrame computes fps once per
 * second or more.
 */
package com.valdanor.pinduoduo.apm.caton;

import android.app.Activity;

import com.valdanor.pinduoduo.apm.common.utils.DebugUtil;

public class FpsMonitor implements FrameStrategy {
    private long startFrameTime;
    private int frameCount;
    private FrameRecorder2 listener;
    /**
     * Stays -1 until DebugUtil reports the view's timestamp; reportFps does nothing before then.
     */
    private volatile long frameTimeStamp = -1;


    private void requestFrameCallback() {
        final FpsMonitor context = this;
        DebugUtil.requestFloatTextView("", frameTimeStamp -> context.setFrameTimeStamp(frameTimeStamp));
    }

    private void reportFps(int fps) {
        if (frameTimeStamp < 0) {
            return;
        }
        DebugUtil.requestUpdateFloatTextView(frameTimeStamp, "fps:" + fps);
    }

    private void setFrameTimeStamp(long frameTimeStamp) {
        this.frameTimeStamp = frameTimeStamp;
    }

    @Override
    public void bind(FrameRecorder2 listener) {
        this.listener = listener;
        requestFrameCallback();
    }

    @Override
    public void onResumed(final Activity activity) {
        listener.scheduleFrame();
    }

    @Override
    public void onPaused(Activity activity) {
        listener.cancelFrame();
        startFrameTime = 0;
        frameCount = 0;
    }

    @Override
    public void onFrame(long frameTimeNanos) {
        frameCount++;
        if (startFrameTime == 0) {
            startFrameTime = frameTimeNanos;
        } else if (frameTimeNanos - startFrameTime >= 1000000000) {
            // The frame count is divided by the elapsed nanoseconds. For example, 60 frames over
            // 1,000,000,000 ns gives 60. Both the start time and the count then reset for the next
            // window.
            int fps = (int) (float) (frameCount * 1000000000L / (frameTimeNanos - startFrameTime));
            reportFps(fps);
            startFrameTime = frameTimeNanos;
            frameCount = 0;
        }
    }
}
