/*
 * A TextureView-based render view that serves IRenderView by forwarding to the
 * DefaultRenderStateHandler created in init. Most calls are skipped when the handler is another
 * type. getSnapshotAsync can bypass the handler behind an experiment flag and read the bitmap
 * straight from the TextureView. The bitmap size is derived from the video size, the view size and
 * the fill mode.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.TextureView;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.GLBaseTextureView;
import com.valdanor.pdd_av_fundation.pddplayer.render.IRenderView;
import com.valdanor.pdd_av_fundation.pddplayer.render.VideoSnapShotListener;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

public class GLRenderTextureView extends GLBaseTextureView implements TextureView.SurfaceTextureListener, IRenderView {

    private static final String TAG = "GLRenderTextureViewV2";
    /**
     * Experiment flag read when the instance is created; it chooses which snapshot path
     * getSnapshotAsync takes.
     */
    private boolean mTextureSnapShotUpdate = InnerPlayerGreyUtil.isABWithMemCache("ab_texture_snapshot_update_6380", false);

    public GLRenderTextureView(Context context) {
        super(context);
    }

    public GLRenderTextureView(Context context, AttributeSet s) {
        super(context, s);
    }

    public GLRenderTextureView(Context context, AttributeSet s, int res) {
        super(context, s, res);
    }

    @Override
    public void cleanDisPlay() {
        if (mStateHandler instanceof DefaultRenderStateHandler)
            ((DefaultRenderStateHandler) mStateHandler).cleanDisplay();
    }

    @Override
    public Bitmap getSnapshot() {
        if (mStateHandler instanceof DefaultRenderStateHandler)
            return ((DefaultRenderStateHandler) mStateHandler).getSnapshot();
        return null;
    }

    @Override
    public void getSnapshotAsync(VideoSnapShotListener listener, int type) {
        if (!(mStateHandler instanceof DefaultRenderStateHandler)) {
            if (listener != null) listener.getBitmap(null);
            return;
        }
        DefaultRenderStateHandler renderStateHandler = (DefaultRenderStateHandler) mStateHandler;
        // when enabled, the snapshot is taken from the view itself, cropped to the visible video area
        if (mTextureSnapShotUpdate) {
            int width = renderStateHandler.getVideoWidth();
            int height = renderStateHandler.getVideoHeight();
            // Both ratios are height over width. With no video width the video ratio defaults to
            // 1, and with no laid-out view width the view ratio is 0.
            float videoAspectRatio = renderStateHandler.getVideoWidth() > 0 ? renderStateHandler.getVideoHeight() / (renderStateHandler.getVideoWidth() + 0f) : 1;
            float viewAspectRatio = super.getWidth() > 0 ? super.getHeight() / (super.getWidth() + 0f) : 0;
            // Above 1 means the view is relatively taller than the video. Example: a 1280x720
            // video (0.5625) in a 1080x1920 view (about 1.778) gives about 3.16.
            float widgetAspectRatio = viewAspectRatio / videoAspectRatio;
            // Fill mode 1 shrinks one video dimension to the view's shape: in the example, width
            // becomes about 1280/3.16 = 405 and height stays 720. A zero view ratio here makes
            // height 0.
            if (renderStateHandler.getFillMode() == 1) {
                if (widgetAspectRatio > 1)
                    width = (int) (renderStateHandler.getVideoWidth() / widgetAspectRatio);
                else
                    height = (int) (renderStateHandler.getVideoHeight() * widgetAspectRatio);
            } else {
                // Other modes grow one dimension instead: in the example, height becomes about
                // 720*3.16 = 2275 and width stays 1280. A ratio of 0 leaves both unchanged.
                if (widgetAspectRatio > 1)
                    height = (int) (renderStateHandler.getVideoHeight() * widgetAspectRatio);
                else if (widgetAspectRatio > 0)
                    width = (int) (renderStateHandler.getVideoWidth() / widgetAspectRatio);
            }
            // With zero width or height the listener gets null, like the null callback
            // used when no default handler is present.
            if (listener != null)
                listener.getBitmap(width > 0 && height > 0 ? super.getBitmap(width, height) : null);
        } else {
            // Only this path uses type; the view-bitmap path ignores it.
            renderStateHandler.getSnapshotAsync(listener, type);
        }
    }

    /**
     * Registers this view for its own SurfaceTexture events, creates the handler and marks the
     * view non-opaque.
     */
    @Override
    protected void init() {
        super.setSurfaceTextureListener(this);
        mStateHandler = new DefaultRenderStateHandler();
        setOpaque(false);
    }

    @Override
    public void notifyFirstFrameDecoded(boolean reset) {
        if (mStateHandler instanceof DefaultRenderStateHandler)
            ((DefaultRenderStateHandler) mStateHandler).onFirstFrameDecoded(this, reset);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Keeps the handler's surface size in step with the view's size, which the snapshot sizing
        // also reads through getWidth and getHeight.
        super.onSizeChanged(w, h, oldw, oldh);
        PlayerLogger.i(TAG, LOG_PREFIX, "onSizeChanged = " + w + "|" + h);
        if (mStateHandler instanceof DefaultRenderStateHandler)
            ((DefaultRenderStateHandler) mStateHandler).setSurfaceSize(w, h);
    }

    @Override
    public void onVideoSizeChanged(int w, int h) {
        PlayerLogger.i(TAG, LOG_PREFIX, "onVideoSizeChanged " + w + ":" + h);
        if (mStateHandler instanceof DefaultRenderStateHandler)
            ((DefaultRenderStateHandler) mStateHandler).onVideoSizeChanged(w, h);
    }

    @Override
    public void setAspectRatio(int fillMode) {
        PlayerLogger.i(TAG, LOG_PREFIX, "setAspectRatio " + fillMode);
        if (mStateHandler instanceof DefaultRenderStateHandler)
            ((DefaultRenderStateHandler) mStateHandler).setFillMode(fillMode);
    }

    @Override
    public void setVideoDisplayedListener(IVideoDisplayedListener listener) {
        if (mStateHandler instanceof DefaultRenderStateHandler)
            ((DefaultRenderStateHandler) mStateHandler).setDisplayedListener(listener);
    }

    @Override
    public void setVideoRotation(int rotation) {
        PlayerLogger.i(TAG, LOG_PREFIX, "setVideoRotation " + rotation);
        if (mStateHandler instanceof DefaultRenderStateHandler)
            ((DefaultRenderStateHandler) mStateHandler).setVideoRotation(rotation);
    }

}
