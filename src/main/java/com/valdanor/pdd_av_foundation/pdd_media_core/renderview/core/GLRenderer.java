package com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * What a GLThread drives: the surface callbacks and one draw per frame, called on the GL thread
 * once the EGL context is ready.
 */
public interface GLRenderer {

    void onSurfaceCreated(GL10 gl, EGLConfig config);

    void onSurfaceChanged(GL10 gl, int width, int height);

    void onDrawFrame(GL10 gl);

    void setGLThread(GLThread thread);
}
