/*
 * Wraps a GL render thread built around a GLVideoRenderer and forwards surface-level calls to that
 * renderer. Each constructor creates the renderer and starts a GLRenderThread2 with an
 * EglRenderHelper, then hands the running thread back to the renderer. Most methods fetch the
 * thread's renderer and act only when it implements IGLRender. release, or finalize as a fallback,
 * frees renderer resources, stops the thread and nulls mGLThread. After that every call does
 * nothing or returns null or false.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.surface;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.EglRenderHelper;
import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.GLRenderer;
import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.GLThread;
import com.valdanor.pdd_av_fundation.pddplayer.render.ITextureListener;
import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.GLRenderThread2;
import com.valdanor.pdd_av_fundation.pddplayer.render.gl.GLVideoRenderer;
import com.valdanor.pdd_av_fundation.pddplayer.render.gl.IGLErrorListener;
import com.valdanor.pdd_av_fundation.pddplayer.render.gl.IGLRender;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import javax.microedition.khronos.egl.EGLContext;

public class SurfaceContextImpl implements ISurfaceContext {

    private static final String TAG = "SurfaceContextImplV2";
    /**
     * Built from NullSafeOps.safeObjectHashCode(this) and passed as the prefix of the release log
     * line, so log lines from different instances can be told apart.
     */
    private String LOG_PREFIX = "" + NullSafeOps.safeObjectHashCode(this);
    /**
     * Set in the constructors and cleared to null by release or finalize; that null is the
     * "released" state every method checks before doing anything.
     */
    private GLThread mGLThread;

    /**
     * Passes mainContext to the EglRenderHelper, unlike the two-argument constructor. The thread
     * is started before renderer.setGLThread, so the renderer receives an already running thread.
     */
    public SurfaceContextImpl(EGLContext mainContext, String biz, Object tag) {
        GLVideoRenderer renderer = new GLVideoRenderer(biz, tag);
        mGLThread = new GLRenderThread2(renderer, new EglRenderHelper(mainContext, biz), biz);
        mGLThread.start();
        renderer.setGLThread(mGLThread);
    }

    /**
     * Same set-up as the other constructor, except that the EglRenderHelper is built without an
     * EGLContext.
     */
    public SurfaceContextImpl(String biz, Object tag) {
        GLVideoRenderer renderer = new GLVideoRenderer(biz, tag);
        mGLThread = new GLRenderThread2(renderer, new EglRenderHelper(biz), biz);
        mGLThread.start();
        renderer.setGLThread(mGLThread);
    }

    /**
     * Shows the forwarding pattern most methods here follow: the call reaches the renderer only if
     * the thread still exists and its renderer implements IGLRender, otherwise it is silently
     * dropped.
     */
    public void cleanDisplay() {
        if (mGLThread != null) {
            GLRenderer render = mGLThread.getRender();
            if (render instanceof IGLRender)
                ((IGLRender) render).cleanDisplay();
        }

    }

    /**
     * Teardown for an instance collected without release: releaseAll, then requestExitAndWait, run
     * on the finalizer thread. super.finalize runs even if these steps throw.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (mGLThread != null) {
                GLRenderer render = mGLThread.getRender();
                if (render instanceof IGLRender)
                    ((IGLRender) render).releaseAll();
                // Renderer resources are released before the thread is asked to exit, the same
                // order release uses.
                mGLThread.requestExitAndWait();
                mGLThread = null;
            }

        } finally {
            super.finalize();
        }
    }

    public Bundle getFrameRenderDur() {
        if (mGLThread != null) {
            GLRenderer render = mGLThread.getRender();
            if (render instanceof IGLRender)
                return ((IGLRender) render).getFrameRenderDur();
        }

        // Null both after release and when the renderer is not an IGLRender, so callers must
        // handle a null Bundle.
        return null;
    }

    public Bitmap getFstFrame() {
        if (mGLThread != null) {
            GLRenderer render = mGLThread.getRender();
            if (render instanceof IGLRender)
                return ((IGLRender) render).getFstFrame();
        }
        return null;
    }

    public GLThread getGLThread() {
        return mGLThread;
    }

    /**
     * Returns false once released, because mGLThread is then null.
     */
    public boolean isAttached() {
        if (mGLThread != null) {
            return mGLThread.isViewAttached();
        }
        return false;
    }

    /**
     * Hands the flag to the thread first, then uses the same value to enable or disable zoom on
     * the renderer. Only the second step depends on the renderer type.
     */
    public void refreshEGLWhenSizeChange(boolean support) {
        if (mGLThread != null) {
            mGLThread.refreshEGLWhenSizeChange(support);
            GLRenderer render = mGLThread.getRender();
            if (render instanceof IGLRender)
                ((IGLRender) render).enableZoom(support);
        }
    }

    /**
     * Frees renderer resources, then stops the thread. Under the experiment flag, the wait for
     * thread exit is submitted to the AVSDK thread pool and mGLThread is cleared at once;
     * otherwise the caller waits inline. A second call finds mGLThread null and does nothing.
     */
    public void release() {
        PlayerLogger.i(TAG, LOG_PREFIX, "release .");
        if (mGLThread != null) {
            GLRenderer render = mGLThread.getRender();
            if (render instanceof IGLRender)
                ((IGLRender) render).releaseAll();

            // when enabled, waiting for the GL thread to exit runs off the calling thread
            if (InnerPlayerGreyUtil.isABWithMemCache("ab_fix_requestexit_anr_0699", false)) {
                // A local copy is captured by the task because mGLThread is set to null right
                // after submission, possibly before the task runs.
                GLThread thread = mGLThread;
                ThreadPool.getInstance().computeTask(ThreadBiz.AVSDK, "SurfaceContextImpl#release", new Runnable() {
                    @Override
                    public void run() {
                        if (thread != null) {
                            thread.requestExitAndWait();
                        }
                    }
                });
                // Cleared without waiting, so the pooled task may still be stopping the thread
                // after release returns.
                mGLThread = null;
            } else {
                mGLThread.requestExitAndWait();
                mGLThread = null;
            }

        }
    }

    /**
     * Goes to the thread directly rather than the renderer, so it works whatever the renderer
     * type.
     */
    public void requestRender() {
        if (mGLThread != null)
            mGLThread.requestRender();
    }

    public void setBusinessInfo(final Context context, String biz_name, String biz_type) {
        if (mGLThread != null) {
            GLRenderer render = mGLThread.getRender();
            if (render instanceof IGLRender)
                ((IGLRender) render).setBusinessInfo(context, biz_name, biz_type);
        }
    }

    public void setCoverImage(Bitmap bitmap, boolean drawNow) {
        if (mGLThread != null) {
            GLRenderer render = mGLThread.getRender();
            if (render instanceof IGLRender)
                ((IGLRender) render).setCoverImage(bitmap, drawNow);
        }
    }

    public void setGlErrorListener(IGLErrorListener l) {
        if (mGLThread != null) {
            GLRenderer render = mGLThread.getRender();
            if (render instanceof IGLRender)
                ((IGLRender) render).setGlErrorListener(l);
        }

    }

    public void setNotDrawCoverImage() {
        if (mGLThread != null) {
            GLRenderer render = mGLThread.getRender();
            if (render instanceof IGLRender)
                ((IGLRender) render).setNotDrawCoverImage();
        }
    }

    @Override
    public void setRenderFstFrameWhenStop(boolean isOpen) {
        if (mGLThread != null) {
            GLRenderer render = mGLThread.getRender();
            if (render instanceof IGLRender)
                ((IGLRender) render).setRenderFstFrameWhenStop(isOpen);
        }
    }

    @Override
    public void setRenderHeightFromTop(int y) {
        if (mGLThread != null) {
            GLRenderer render = mGLThread.getRender();
            if (render instanceof IGLRender)
                ((IGLRender) render).setRenderHeightFromTop(y);
        }
    }

    @Override
    public void setRenderLandscapeFit(boolean fit) {
        if (mGLThread != null) {
            GLRenderer render = mGLThread.getRender();
            if (render instanceof IGLRender)
                ((IGLRender) render).setRenderLandscapeFit(fit);
        }
    }

    public void setSurfaceCallback(ISurfaceCallback callback) {
        if (mGLThread != null) {
            GLRenderer render = mGLThread.getRender();
            if (render instanceof IGLRender)
                ((IGLRender) render).setSurfaceCallback(callback);
        }
    }

    public void setTextureListener(ITextureListener textureListener) {
        if (mGLThread != null) {
            GLRenderer render = mGLThread.getRender();
            if (render instanceof IGLRender)
                ((IGLRender) render).setTextureListener(textureListener);
        }
    }

    /**
     * The second argument is forwarded unchanged; ISurfaceContext names it type.
     */
    public void setZoomHeight(int height, int offsetTop) {
        if (mGLThread != null) {
            GLRenderer render = mGLThread.getRender();
            if (render instanceof IGLRender)
                ((IGLRender) render).setZoomHeight(height, offsetTop);
        }
    }

    public void updateSurface() {
        if (mGLThread != null) {
            GLRenderer render = mGLThread.getRender();
            if (render instanceof IGLRender)
                ((IGLRender) render).updateSurface();
        }
    }


}
