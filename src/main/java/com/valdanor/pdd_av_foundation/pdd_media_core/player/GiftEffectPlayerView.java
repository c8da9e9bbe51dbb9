/*
 * Plays a gift-effect video through OpenGL inside a texture-backed view that is both its own
 * renderer and the player's listener. When the GL surface is created, the renderer's
 * SurfaceTexture is wrapped in a Surface and given to the player. Each new frame then requests a
 * render, which onDrawFrame passes to the renderer. Player events are logged and forwarded to the
 * GiftPlayCallback. giftConfig decides whether the view may show and play, with forceShow able to
 * override it, and pendingStart links startPlayback, onSurfaceCreated and onVideoCompleted.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.player;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCView.GLTextureView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 礼物特效播放View
 */
public class GiftEffectPlayerView extends GLTextureView implements GLSurfaceView.Renderer, GiftPlayerListener {
    private static final String TAG = "GiftEffectPlayerView";
    /**
     * When true, lets setVisibility and startPlayback proceed even though giftConfig disallows the
     * player; setVideoPath ignores it.
     */
    private boolean forceShow;
    private GLRenderer renderer;
    private VideoPlayer player;
    private GiftPlayCallback playCallback;
    /**
     * Set by any startPlayback call that passes the config check and cleared only on completion,
     * so a surface recreated mid-effect prepares and restarts playback.
     */
    private boolean pendingStart;
    private SpecGiftConfig giftConfig;

    @Override
    public void setVisibility(int visibility) {
        // With the player disallowed and forceShow off, only GONE is applied; for example
        // setVisibility(VISIBLE) is dropped and the view keeps its current visibility.
        if (giftConfig.isNotAllowGiftPlayer() && visibility != View.GONE && !forceShow) {
            return;
        }
        super.setVisibility(visibility);
    }

    public void setVideoPath(String path) {
        Logger.info(TAG, "setVideoPath: " + path);
        // A null or empty path, or a disallowed player, leaves the data source unchanged;
        // forceShow is not consulted here, so a forced view still needs the config to allow a
        // source.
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
                // Each decoded frame triggers one render pass, so frames are drawn as they arrive.
                requestRender();
            }
        });
        final Surface surface = new Surface(st);
        player.setSurface(surface);
        // pendingStart is set when startPlayback ran before the surface existed; playback is
        // prepared and started again now that the player has a surface. A failed prepare is
        // reported to the callback, and playback is not started.
        if (pendingStart) {
           try {
               player.prepare();
           } catch (Exception e){
               e.printStackTrace();
               if (playCallback != null) {
                   playCallback.onError(2, " player error " + e.getMessage());
               }
               return;
           }
          // startPlayback sets pendingStart again and returns early if the player is already
          // playing.
          startPlayback();
        }
        Logger.info(TAG, "onSurfaceCreated end");
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Logger.info(TAG, "onSurfaceChanged w " + width + " h " + height);
        if(renderer != null) {
            // The same dimensions are passed twice, as integers for the surface size and as floats
            // for the view size.
            renderer.setSurfaceSize(width, height);
            renderer.setViewSize((float) width, (float) height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        Logger.info(TAG, "onSurfaceTextureDestroyed begin");
        // The parent's teardown runs first and its result is returned unchanged; the player is
        // then released, and the renderer only on API level 21 and above.
        boolean ret = super.onSurfaceTextureDestroyed(st);
        player.release();
        if(Build.VERSION.SDK_INT >= 21 && renderer != null){
            renderer.release();
        }
        Logger.info(TAG, "onSurfaceTextureDestroyed end");
        return ret;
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
        Logger.info(TAG, "onVideoPrepare");
        if (playCallback != null) {
            playCallback.onPrepared();
        }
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
        // Completion clears the flag, so a later surface creation does not replay a finished
        // effect.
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
        Logger.info(TAG, "onVideoError:" + what);
        if (playCallback != null) {
            // Player errors reach the callback with code 2 and the player's code in the message,
            // the same shape as a failed prepare in onSurfaceCreated.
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
            // 不播
            return;
        }
        // The flag is set before the isPlaying check, so even a call on an already playing player
        // marks playback as wanted for the next surface creation.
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
        // Reads the size the renderer recorded in onSurfaceChanged.
        return renderer.getSurfaceWidth();
    }

    public int getSurfaceHeight() {
        return renderer.getSurfaceHeight();
    }

    public int getPlayerRenderExpType() {
        return 2;
    }
}
