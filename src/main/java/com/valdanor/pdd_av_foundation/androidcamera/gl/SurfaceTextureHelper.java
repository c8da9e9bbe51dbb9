/*
 * Runs an EGL context on its own handler thread and supplies a SurfaceTexture bound to a texture
 * created in that context. create starts the thread and builds the helper on it synchronously.
 * getSurfaceTexture and destroySurfaceTexture must then be called on that thread. dispose does not
 * release at once; it posts the release after a configurable delay, and release frees the texture,
 * then the EGL core, then the looper. The volatile quitting flag marks that release has begun and
 * makes isValid return false.
 */
package com.valdanor.pdd_av_foundation.androidcamera.gl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core.config.ConfigParser;
import com.valdanor.pdd_av_foundation.pdd_media_core.config.MediaConfig;
import com.valdanor.pdd_av_foundation.pdd_media_core.gl.EglCore;
import com.valdanor.pdd_av_foundation.pdd_media_core.gl.GlUtils;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.ThreadUtils;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.util.concurrent.TimeUnit;

public class SurfaceTextureHelper {

    /**
     * Read from the configuration key with a fallback of 1500; it is the delay in ms between
     * dispose() and the actual release.
     */
    private int disposeTimeoutMs;

    private static final String TAG = "SurfaceTextureHelper";

    private final PddHandler handler;

    private int textureId;

    private SurfaceTexture surfaceTexture;
    /**
     * Volatile because dispose and isValid may read it from threads other than the handler thread,
     * which writes it.
     */
    private volatile boolean quitting;
    private final EglCore eglCore;

    /**
     * Blocks the caller until construction finishes on the new thread. The result is null when the
     * constructor throws, and in that case the looper has already been quit.
     */
    public static SurfaceTextureHelper create(final String threadName, final MediaConfig.CameraOptions cameraOptions) {
        final HandlerThread taget = ThreadUtils.createHandlerThread(SubThreadBiz.CameraContext);
        PddHandler pddHandler = HandlerBuilder.generate(ThreadBiz.AVSDK, taget.getLooper()).build();
        return ThreadUtils.callOnThread(pddHandler, () -> createOnThread(cameraOptions, pddHandler, threadName));
    }

    private static SurfaceTextureHelper createOnThread(MediaConfig.CameraOptions cameraOptions,
                                                       PddHandler pddHandler,
                                                       String threadName) {
        try {
            return new SurfaceTextureHelper(cameraOptions, pddHandler);
        } catch (RuntimeException e) {
            Logger.e(TAG, threadName + " create failure", e);
            pddHandler.getLooper().quit();
            return null;
        }
    }

    private SurfaceTextureHelper(MediaConfig.CameraOptions cameraOptions, PddHandler pddHandler) {
        this.disposeTimeoutMs = ConfigParser.parseInt(Configuration.getInstance().getConfiguration("camera.surface_texture_lock_time_out_mills", "1500"), 1500);
        // Enforces that the EGL core is created on the handler thread, the same thread checkThread
        // later requires.
        if (pddHandler.getLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException("SurfaceTextureHelper must be created on the handler thread");
        } else {
            this.handler = pddHandler;
            this.eglCore = EglCore.create(cameraOptions, EglCore.defaultMode, true);

            // If EGL setup fails, the core is released and the looper quit, but construction still
            // completes and returns an object.
            try {
                this.eglCore.initialize();
                this.eglCore.start();
            } catch (RuntimeException e) {
                this.eglCore.release();
                pddHandler.getLooper().quit();
                Logger.e(TAG, e);

            }

        }
    }

    /**
     * Before Lollipop, the two-argument overload is unavailable, so the listener runs on whatever
     * thread the platform chooses.
     */
    private void setFrameListener(SurfaceTexture surfaceTexture, SurfaceTexture.OnFrameAvailableListener listener, Handler handler) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            surfaceTexture.setOnFrameAvailableListener(listener, handler);
        } else {
            surfaceTexture.setOnFrameAvailableListener(listener);
        }

    }

    /**
     * Lazily creates the texture and SurfaceTexture on the first call, and later calls return the
     * same instance. The frame listener discards each frame, so the image is never latched here.
     */
    public SurfaceTexture getSurfaceTexture() {
        this.checkThread();
        Logger.i(TAG, "createSurfaceTexture");
        if (this.surfaceTexture == null) {
            this.textureId = GlUtils.generateTexture(36197);
            surfaceTexture = new SurfaceTexture(textureId);
            setFrameListener(surfaceTexture, (surfaceTexture) -> {
                SurfaceTextureHelper.ignoreFrame(surfaceTexture);
            }, handler.getOriginHandler());
        }

        return this.surfaceTexture;
    }

    // No-op frame listener.
    private static void ignoreFrame(SurfaceTexture surfaceTexture) {
    }

    /**
     * Size is checked before the null test, so invalid dimensions throw even when no surface
     * exists yet. Valid sizes are dropped silently until getSurfaceTexture has run. This method
     * does not call checkThread.
     */
    public void setTextureSize(int width, int height) {
        if (width <= 0) {
            throw new IllegalArgumentException("Texture width must be positive, but was " + width);
        } else if (height <= 0) {
            throw new IllegalArgumentException("Texture height must be positive, but was " + height);
        } else {
            SurfaceTexture surfaceTexture = this.surfaceTexture;
            if (surfaceTexture == null) {
                return;
            }

            surfaceTexture.setDefaultBufferSize(width, height);
        }
    }

    private void checkThread() {
        if (Thread.currentThread() != this.handler.getLooper().getThread()) {
            throw new IllegalStateException("Wrong thread");
        }
    }

    public void destroySurfaceTexture() {
        this.checkThread();
        Logger.i(TAG, "destroySurfaceTexture");
        // The null check makes repeated calls harmless. Setting the field to null lets
        // getSurfaceTexture create a new one later.
        if (this.surfaceTexture != null) {
            GLES20.glDeleteTextures(1, new int[]{this.textureId}, 0);
            this.surfaceTexture.release();
            this.surfaceTexture = null;
        }

    }

    public PddHandler getHandler() {
        return this.handler;
    }

    /**
     * Returns immediately if release has begun. Otherwise it only schedules quitAndRelease after
     * disposeTimeoutMs, so the logged cost measures the posting, not the release.
     */
    public void dispose() {
        Logger.i(TAG, "dispose");
        long reallyDisposeWaitMills = SystemClock.elapsedRealtime();

        if (this.quitting) {
            Logger.i(TAG, "isQuitting");
            return;
        }

        ThreadUtils.postDelayed(this.handler, () -> {
            this.quitAndRelease();
        }, (long) this.disposeTimeoutMs, TimeUnit.MILLISECONDS);
        Logger.i(TAG, "dispose() finish, cost:" + (SystemClock.elapsedRealtime() - reallyDisposeWaitMills));
    }

    private void quitAndRelease() {
        // Must be set before release(), which throws "Unexpected release." when quitting is false.
        this.quitting = true;
        this.release();
    }

    private void release() {
        Logger.i(TAG, "release");
        if (this.handler.getLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException("Wrong thread.");
        } else if (!this.quitting) {
            throw new IllegalStateException("Unexpected release.");
        } else {
            // The texture and surface are freed while the EGL core still exists, then the core,
            // and the looper last, because the looper's thread is what runs this code.
            this.destroySurfaceTexture();
            this.eglCore.release();
            this.handler.getLooper().quit();

        }
    }

    /**
     * True only while a handler exists, its thread is alive and release has not begun.
     */
    public boolean isValid() {
        return this.handler != null && this.handler.getLooper().getThread().isAlive() && !this.quitting;
    }
}
