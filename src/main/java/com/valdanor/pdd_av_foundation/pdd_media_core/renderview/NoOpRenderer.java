/*
 * Renderer whose GL callbacks do nothing; it only records the render thread it is given, held
 * weakly so the renderer does not keep that thread alive.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.renderview;

import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.GLRenderer;
import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.GLThread;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class NoOpRenderer implements GLRenderer {

    /**
     * Null until setGLThread runs, and get() returns null once the thread is collected.
     */
    protected WeakReference<GLThread> glThreadRef;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }

    @Override
    public void setGLThread(GLThread t) {
        glThreadRef = new WeakReference<>(t);
    }

}
