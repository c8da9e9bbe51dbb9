/*
 * Holds an optional GLSurfaceView and queues work onto its GL thread. The stored Thread is only
 * kept and returned.
 */
package com.valdanor.pdd_av_foundation.androidcamera.processor;

import android.opengl.GLSurfaceView;

public class SurfaceThreadHolder {
    private Thread thread;
    private GLSurfaceView surfaceView;

    public SurfaceThreadHolder() {
    }

    public SurfaceThreadHolder(GLSurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    public Thread getThread() {
        return thread;
    }

    public void setThread(Thread thread) {
        this.thread = thread;
    }

    /**
     * When built with the no-argument constructor the view is null, so the runnable is dropped
     * without running and no error is reported.
     */
    public void post(Runnable runnable) {
        if (surfaceView != null) {
            surfaceView.queueEvent(runnable);
        }
    }
}
