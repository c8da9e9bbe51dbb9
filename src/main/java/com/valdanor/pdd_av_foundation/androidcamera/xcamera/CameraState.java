/*
 * Per-camera state: atomic flags and counters, the current surface and session id, frame
 * statistics and the horizontal-pad flag set by the controller.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CameraState {
    public String tag;
    public AtomicBoolean started = new AtomicBoolean(false);
    public AtomicBoolean stopped = new AtomicBoolean(false);
    public AtomicInteger switchToken = new AtomicInteger(0);
    public AtomicBoolean released = new AtomicBoolean(false);
    public Object surface;
    public AtomicInteger retryCount = new AtomicInteger(0);
    public AtomicBoolean busy = new AtomicBoolean(false);
    public String sessionId;
    public long startTime;
    public int frameCount;
    public boolean isPadHorizontal = false;

    public CameraState(String tag) {
        this.tag = tag;
    }

    /**
     * Clears only the start time and frame count; flags, tokens, surface and session id keep their
     * values.
     */
    public void reset() {
        this.startTime = 0;
        frameCount = 0;

    }


}
