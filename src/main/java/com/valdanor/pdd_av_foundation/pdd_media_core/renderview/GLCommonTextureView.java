/*
 * Gives a TextureView-based GL view one renderer and a render thread that the view starts itself.
 * The flow matches the SurfaceView variant. setRenderer creates, starts and attaches the thread
 * and tells the renderer about it. Leaving the window stops the thread. Returning to the window
 * after that starts and attaches a new thread for the stored renderer.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.renderview;

import android.content.Context;
import android.util.AttributeSet;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.GLBaseTextureView;
import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.EglRenderHelper;
import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.GLRenderThread2;
import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.ViewSurfaceListener;

/**
 * 基于TextureView实现
 */
public class GLCommonTextureView extends GLBaseTextureView {


    /**
     * Stored so a later reattach can build a new thread around the same renderer; null before
     * setRenderer.
     */
    private NoOpRenderer renderer;
    /**
     * The current thread; a detach stops it without clearing this field, and the following attach
     * overwrites it.
     */
    private GLRenderThread2 glThread;
    /**
     * True only between a detach and the next attach, so the very first attach uses the thread
     * from setRenderer unchanged.
     */
    private boolean needsReattach = false;

    public GLCommonTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public GLCommonTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Any existing thread, including one built on reattach, makes a further setRenderer call
     * throw, limiting it to one successful call.
     */
    private void ensureRendererUnset() {
        if (glThread != null) {
            throw new IllegalStateException("setRenderer has already been called for this instance.");
        }
    }

    /**
     * Stops a thread still held at collection time and always chains to the superclass finalizer.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (glThread != null) {
                glThread.requestExitAndWait();
                glThread = null;
            }
        } finally {
            super.finalize();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        Logger.i("GLCommonTextureView","[" + LOG_PREFIX + "]onAttachedToWindow");
        super.onAttachedToWindow();
        if (needsReattach && renderer != null) {
            // The previous thread was stopped on detach; start a fresh one.
            if (glThread != null) {
                // Clears the stale thread from the controller so the new thread attaches cleanly.
                detachGLThread();
                glThread = null;
            }
            glThread = new GLRenderThread2(renderer, new EglRenderHelper(LOG_PREFIX), LOG_PREFIX);
            glThread.start();

            if (renderer != null) {
                renderer.setGLThread(glThread);
            }
            attachGLThread(glThread);
        }
        // Reset on every attach, whether or not a thread was rebuilt.
        needsReattach = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        Logger.i("GLCommonTextureView","[" + LOG_PREFIX + "]onDetachedFromWindow");
        if (glThread != null) {
            // Only stops the thread; the reference remains until onAttachedToWindow replaces it.
            glThread.requestExitAndWait();
        }
        needsReattach = true;
        super.onDetachedFromWindow();
    }

    public void setRenderer(NoOpRenderer renderer) {
        Logger.i("GLCommonTextureView","[" + LOG_PREFIX + "]setRenderer: " + renderer);
        ensureRendererUnset();
        this.renderer = renderer;

        // A null renderer fails just below, where setGLThread is called on it.
        glThread = new GLRenderThread2(renderer, new EglRenderHelper(LOG_PREFIX), LOG_PREFIX);
        glThread.start();

        renderer.setGLThread(glThread);
        // When the texture is already available, attaching makes the controller replay surface
        // creation and size to this thread.
        attachGLThread(glThread);
    }

    @Override
    public void setViewSurfaceListener(ViewSurfaceListener surfaceListener) {
        super.setViewSurfaceListener(surfaceListener);
    }


}
