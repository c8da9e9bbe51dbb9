/*
 * Holds running and paused flags, both false by default; isIdle is true only when both are false.
 */
package com.valdanor.pdd_av_foundation.androidcamera.stats;

public class CameraStateFlags {
    private boolean running;
    private boolean paused;

    public boolean getRunning() {
        return running;
    }

    public boolean isIdle() {
        return !running && !paused;
    }

}
