/*
 * Measures frame rate with Choreographer frame callbacks and shows it in a bound TextView. start()
 * posts this object as the callback. Each doFrame counts one frame and posts itself again while
 * running. Once at least 660ms have passed since the last baseline, it computes frames per second,
 * resets the count and writes the number to the view. stop() only clears the running flag, so the
 * callback chain ends after the next frame.
 */
package com.valdanor.pinduoduo.app_lego;

import android.view.Choreographer;
import android.view.View;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class LegoFpsMonitor implements Choreographer.FrameCallback {
    private Choreographer choreographer;
    private long lastFrameMillis;
    private int frameCount;
    private int fps;
    /**
     * Held weakly so the monitor does not keep a finished page's TextView alive; updates are
     * skipped once the view is collected.
     */
    private WeakReference<TextView> textViewRef;
    private boolean running = false;

    public LegoFpsMonitor() {
        choreographer = Choreographer.getInstance();
        PLog.i("LegoV8.fps", "new LegoFpsMonitor: " + this);
    }

    public void bindTextView(TextView textView) {
        if (textView != null) {
            textView.setVisibility(View.VISIBLE);
        }
        this.textViewRef = new WeakReference<>(textView);
        PLog.i("LegoV8.fps", "bindTextView LegoFpsMonitor: " + this);
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        // Removing before posting leaves at most one pending callback even if one is still queued
        // from an earlier run.
        choreographer.removeFrameCallback(this);
        choreographer.postFrameCallback(this);
        PLog.i("LegoV8.fps", "start LegoFpsMonitor: " + this);
    }

    public void stop() {
        running = false;
        // stop also unbinds the view, so after a later start nothing is shown until bindTextView
        // is called again.
        textViewRef = null;
        PLog.i("LegoV8.fps", "stop LegoFpsMonitor: " + this);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        long newframeTimeMillis = TimeUnit.NANOSECONDS.toMillis(frameTimeNanos);

        final TextView textView = textViewRef != null ? textViewRef.get() : null;

        // The first frame only records a baseline, since a rate needs two timestamps.
        if (lastFrameMillis > 0) {
            long delta = newframeTimeMillis - lastFrameMillis;
            frameCount++;
            if (delta >= 660) {
                // Integer math truncates the rate: 40 frames over 667ms gives 1000 * 40 / 667 =
                // 59.
                fps = (int) (1000 * frameCount / delta);
                lastFrameMillis = newframeTimeMillis;
                frameCount = 0;
                if (textView != null) {
                    NullSafeOps.safeSetText(textView, fps + "fps");
                }
            }
        } else {
            lastFrameMillis = newframeTimeMillis;
        }
        if (running) {
            choreographer.postFrameCallback(this);
        }
    }
}
