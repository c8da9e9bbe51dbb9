/*
 * Declares what a rendering surface context offers its callers. This covers clearing the display,
 * querying first-frame and render-duration data, and exposing its GLThread and attachment state.
 * It also takes cover-image, zoom and layout settings plus error, surface and texture listeners,
 * and can be released. The view classes and SurfaceContextImpl use the same GL types, but the
 * contract itself leaves call order and null results to implementations.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.surface;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.GLThread;
import com.valdanor.pdd_av_fundation.pddplayer.render.ITextureListener;
import com.valdanor.pdd_av_fundation.pddplayer.render.gl.IGLErrorListener;

public interface ISurfaceContext {

    void cleanDisplay();

    Bundle getFrameRenderDur();

    Bitmap getFstFrame();

    GLThread getGLThread();

    boolean isAttached();

    void refreshEGLWhenSizeChange(boolean isSupport);

    void release();

    void requestRender();

    void setBusinessInfo(Context context, String biz_name, String biz_type);

    void setCoverImage(Bitmap bitmap, boolean drawNow);

    void setGlErrorListener(IGLErrorListener l);

    void setNotDrawCoverImage();

    void setRenderFstFrameWhenStop(boolean isOpen);

    void setRenderHeightFromTop(int height);

    void setRenderLandscapeFit(boolean fit);

    void setSurfaceCallback(ISurfaceCallback callback);

    void setTextureListener(ITextureListener textureListener);

    void setZoomHeight(int height, int type);

    void updateSurface();
}
