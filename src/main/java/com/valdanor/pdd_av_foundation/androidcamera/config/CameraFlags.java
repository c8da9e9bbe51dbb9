/*
 * Mutable holder for four boolean camera switches (enabled, preload, HDR and safe open), each
 * false until its setter runs; only enabled can be read back through a getter.
 */
package com.valdanor.pdd_av_foundation.androidcamera.config;

public class CameraFlags {
    private boolean enabled = false;
    private boolean preloadEnabled = false;

    private boolean hdrEnabled = false;

    private boolean safeOpenEnabled = false;

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPreloadEnabled(boolean preloadEnabled) {
        this.preloadEnabled = preloadEnabled;
    }

    public void setHdrEnabled(boolean hdrEnabled) {
        this.hdrEnabled = hdrEnabled;
    }

    public void setSafeOpenEnabled(boolean safeOpenEnabled) {
        this.safeOpenEnabled = safeOpenEnabled;
    }
}
