// Stand-in for the media core's EGL context holder (part of the GL render pipeline, a renderer that is not rebuilt):
// no EGL display, context or surface is made; initialize, start and release do nothing.
package com.valdanor.pdd_av_foundation.pdd_media_core.gl;

import com.valdanor.pdd_av_foundation.pdd_media_core.config.MediaConfig;

public class EglCore {

    public static final int defaultMode = 0;

    public static EglCore create(MediaConfig.CameraOptions options, int mode, boolean shared) {
        return new EglCore();
    }

    public void initialize() {
    }

    public void start() {
    }

    public void release() {
    }
}
