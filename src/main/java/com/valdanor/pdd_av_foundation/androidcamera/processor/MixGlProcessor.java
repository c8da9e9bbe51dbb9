/*
 * Passes each valid frame's texture and size to an optional DimensionProvider and returns the
 * texture id it yields. When both getMaxValue and getDefaultValue are positive, those values
 * become the frame's new width and height. Without a provider, the input texture id is returned
 * unchanged. Invalid frames give -1.
 */
package com.valdanor.pdd_av_foundation.androidcamera.processor;

import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.gl.GlRenderer;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.VideoFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.DimensionProvider;

public class MixGlProcessor extends GlRenderer {
    private DimensionProvider mixer;

    public MixGlProcessor(SurfaceThreadHolder threadHolder) {
        super(threadHolder);
    }

    @Override
    public int processFrame(VideoFrame frame) {
        if (frame == null || frame.getWidth() == 0 || frame.getHeight() == 0) {
            Logger.e("MixGlProcessor", "frame invalid");
            return -1;
        }

        // Starting from the input id means that, without a provider, the frame passes through
        // unchanged.
        int nextId = frame.getTextureId();
        frame.putMark("mix_start", SystemClock.elapsedRealtime());
        if (mixer != null) {
            nextId = mixer.clampValue(frame.getTextureId(), frame.getWidth(), frame.getHeight());
            // The frame size changes only when both values are positive. Otherwise the frame keeps
            // its size even though the texture id may have changed.
            if (mixer.getMaxValue() > 0 && mixer.getDefaultValue() > 0) {
                frame.setWidth(mixer.getMaxValue());
                frame.setHeight(mixer.getDefaultValue());
            }
        }
        frame.putMark("mix_stop", SystemClock.elapsedRealtime());
        return nextId;
    }
}
