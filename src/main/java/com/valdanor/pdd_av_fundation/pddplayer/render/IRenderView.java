/*
 * Contract for a video render view on top of RenderViewHost: clearing the display, taking
 * snapshots and applying video size, rotation and aspect ratio, with integer constants for aspect
 * modes and view types.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render;

import android.graphics.Bitmap;

import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.RenderViewHost;
import com.valdanor.pdd_av_fundation.pddplayer.render.view.IVideoDisplayedListener;

public interface IRenderView extends RenderViewHost {

    public interface AspectRatio {
        int AR_ASPECT_FIT_PARENT = 0;
        int AR_ASPECT_FILL_PARENT = 1;
    }

    public interface Type {
        int SURFACE_VIEW = 1;
        int TEXTURE_VIEW = 2;
        int GLTEXTURE_VIEW = 3;
        int GLTEXTURE_VIEW_EXP = 4;
        int GLSURFACE_VIEW_EXP = 5;
    }

    void cleanDisPlay();

    @Deprecated
    Bitmap getSnapshot();

    /**
     * Delivers the bitmap through the listener instead of returning it;
     * VideoSnapShotListener.PixelLevel defines the values 0 and 1.
     */
    void getSnapshotAsync(VideoSnapShotListener listener, int pixel_level);

    void notifyFirstFrameDecoded(boolean decoded);

    void onVideoSizeChanged(int width, int height);

    void setAspectRatio(int aspectRatio);

    void setVideoDisplayedListener(IVideoDisplayedListener listener);

    void setVideoRotation(int degrees);
}
