package com.valdanor.pdd_av_fundation.pddplayer.render.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.GLRenderer;
import com.valdanor.pdd_av_fundation.pddplayer.render.ITextureListener;
import com.valdanor.pdd_av_fundation.pddplayer.render.VideoSnapShotListener;
import com.valdanor.pdd_av_fundation.pddplayer.render.gl.util.RenderSizeParam;
import com.valdanor.pdd_av_fundation.pddplayer.render.surface.ISurfaceCallback;

/**
 * The player's video renderer as the surface context and the render views see it: a GLRenderer
 * that also takes the video's size, cover image, snapshots and first-frame state.
 */
public interface IGLRender extends GLRenderer {

    void cleanDisplay();

    void enableZoom(boolean enable);

    Bundle getFrameRenderDur();

    Bitmap getFstFrame();

    void notifyFirstFrameDecoded(boolean ok);

    void notifyFirstFrameDisplayed();

    void releaseAll();

    void setBusinessInfo(Context context, String key, String value);

    void setCoverImage(Bitmap bitmap, boolean needGauss);

    void setGlErrorListener(IGLErrorListener glErrorListener);

    void setNotDrawCoverImage();

    void setRenderFstFrameWhenStop(boolean renderFstFrame);

    void setRenderHeightFromTop(int heightFromTop);

    void setRenderLandscapeFit(boolean fit);

    void setRenderSizeParam(RenderSizeParam renderSizeParam);

    void setSurfaceCallback(ISurfaceCallback callback);

    void setTextureListener(ITextureListener l);

    void setVideoShotListener(VideoSnapShotListener shotListener, boolean isHighShot);

    void setZoomHeight(int top, int bottom);

    void takeShotPic();

    void updateSurface();
}
