/*
 * Plays a gift-effect video through OpenGL in a GLSurfaceView that renders itself and listens to
 * the player. Once the GL surface exists, it hands the player a Surface over the renderer's
 * SurfaceTexture, and each available frame requests a render that the renderer draws. giftConfig
 * and forceShow gate visibility and starting, and pendingStart ties startPlayback, surface
 * creation and completion together. Player events go to the GiftPlayCallback except preparation,
 * which is only logged.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.player;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;

import com.valdanor.core.log.Logger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 礼物特效播放View
 */
public class GiftEffectSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer, GiftPlayerListener {
    private static final String TAG = "GiftEffectSurfaceView";
    private GLRenderer renderer;
    private VideoPlayer player;
    private GiftPlayCallback playCallback;
    /**
     * True from any startPlayback that passes the config check until the video completes, so each
     * surface creation in between prepares and restarts the player.
     */
    private boolean pendingStart;
    /**
     * Lets setVisibility and startPlayback go ahead when giftConfig disallows the player;
     * setVideoPath does not look at it.
     */
    private boolean forceShow;
    private SpecGiftConfig giftConfig;

    protected GiftEffectSurfaceView() {
        super(null);
    }

    public void setOpaque(boolean opaque) {
        Logger.info(TAG, "setOpaque:" + opaque);
        // TRANSLUCENT keeps the surface's alpha, so the transparent clear color set in
        // onSurfaceCreated lets content behind the view show through; OPAQUE does not.
        this.getHolder().setFormat(opaque ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT);
    }

    @Override
    public void setVisibility(int visibility) {
        // With the player disallowed and forceShow off, only GONE takes effect, so a request for
        // VISIBLE or INVISIBLE is ignored.
        if (giftConfig.isNotAllowGiftPlayer() && visibility != View.GONE && !forceShow) {
            return;
        }
        super.setVisibility(visibility);
    }

    public void setVideoPath(String path) {
        Logger.info(TAG, "setVideoPath: " + path);
        // Null or empty paths are ignored, as is any path while the config disallows the player,
        // regardless of forceShow.
        if (!TextUtils.isEmpty(path) && !giftConfig.isNotAllowGiftPlayer()) {
            player.setDataSource(path);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Logger.info(TAG, "onSurfaceCreated begin");
        GLES20.glClearColor(0, 0, 0, 0); //背景默认透明，
        // 用SurfaceTexture 做Surface输入， 同时设置回调render
        SurfaceTexture st = renderer.getSurfaceTexture();
        st.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                // requestRender asks GLSurfaceView to draw once on its GL thread, so each decoded
                // frame leads to one onDrawFrame.
                requestRender();
            }
        });
        final Surface surface = new Surface(st);
        player.setSurface(surface);
        // A start requested before the surface existed is retried here: prepare failures are
        // reported to the callback and playback is not started.
        if (pendingStart) {
            try {
                // startPlayback sits inside the try, so an exception from it is also reported to
                // the callback.
                player.prepare();
                startPlayback();
            } catch (Exception e) {
                e.printStackTrace();
                if (playCallback != null) {
                    playCallback.onError(2, " player error " + e.getMessage());
                }
            }
        }
        Logger.info(TAG, "onSurfaceCreated end");
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Logger.debug(TAG, "onSurfaceChanged w " + width + " h " + height);
        if (renderer != null) {
            renderer.setSurfaceSize(width, height);
            // Width and height are passed both as the integer surface size and as the float view
            // size.
            renderer.setViewSize((float) width, (float) height);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (renderer != null) {
            renderer.drawFrame();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger.info(TAG, "onDetachedFromWindow");
    }

    @Override
    public void onVideoPrepared() {
        // Unlike the other player events, preparation is not forwarded to playCallback.
        Logger.info(TAG, "onVideoPrepare");
    }

    @Override
    public void onVideoStarted() {
        Logger.info(TAG, "onVideoStart");
        if (playCallback != null) {
            playCallback.onStart();
        }
    }

    @Override
    public void onVideoCompleted() {
        Logger.info(TAG, "onVideoCompletion");
        // Clearing the flag stops a later surface creation from replaying a finished effect.
        pendingStart = false;
        if (playCallback != null) {
            playCallback.onCompletion();
        }
    }

    @Override
    public void onVideoChanged(final VideoInfo info) {
        Logger.debug(TAG, " onVideoChanged rotation "
                + info.rotation + " w " + info.width + " h " + info.height);
        // 宽高改变也得切回来GL线程
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (renderer != null) {
                    renderer.setVideoInfo(info);
                }
            }
        });
    }

    @Override
    public void onVideoError(int what) {
        Logger.info(TAG, "onVideoError： " + what);
        if (playCallback != null) {
            // Errors reach the callback as code 2 with the player's code in the message, matching
            // a failed prepare in onSurfaceCreated.
            playCallback.onError(2, " player error " + what);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    public void setGiftPlayCallback(GiftPlayCallback callback) {
        playCallback = callback;
    }


    public void startPlayback() {
        Logger.info(TAG, "start");
        if (giftConfig.isNotAllowGiftPlayer() && !forceShow) {
            return;
        }
        // The flag is set before the isPlaying check, so a call on a running player still marks
        // playback as wanted.
        pendingStart = true;
        if (player.isPlaying()) {
            return;
        }
        if (renderer != null) {
            renderer.setStarted(true);
        }
        player.start();
    }

    public int getVideoDuration() {
        return player.getDuration();
    }

    public int getVideoWidth() {
        return player.getVideoWidth();
    }

    public int getVideoHeight() {
        return player.getVideoHeight();
    }

    public int getSurfaceWidth() {
        return renderer.getSurfaceWidth();
    }

    public int getSurfaceHeight() {
        return renderer.getSurfaceHeight();
    }

    public int getPlayerRenderExpType() {
        return 2;
    }

}
