/*
 * Runs a filter over each GPU frame and keeps an external renderer in step with the frame size. On
 * the first valid frame (viewWidth still 0) the renderer is set up with the inherited EGL context,
 * config and frame rate. Later size changes only resize it. Timing marks surround the work.
 */
package com.valdanor.pdd_av_foundation.androidcamera.processor;

import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.gl.GlRenderer;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.filter.FilterApplier;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.VideoFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExternalRenderer;

public class ExternalGlProcessor extends GlRenderer {
    private final FilterApplier filter = new FilterApplier();
    private ExternalRenderer converter;

    public ExternalGlProcessor(SurfaceThreadHolder threadHolder) {
        super(threadHolder);
    }

    @Override
    public int processFrame(VideoFrame frame) {
        // A null frame or a zero dimension returns -1 instead of a texture id, and no state
        // changes.
        if (frame == null || frame.getWidth() == 0 || frame.getHeight() == 0) {
            Logger.e("ExternalGlProcessor", "frame invalid");
            return -1;
        }

        frame.putMark("external_start", SystemClock.elapsedRealtime());
        // The converter is touched only when the size differs from the previous frame, so a steady
        // resolution causes no setup or resize calls.
        if ((frame.getWidth() != viewWidth || frame.getHeight() != viewHeight) && converter != null) {
            if (viewWidth == 0) {
                converter.setup(eglContext, eglConfig, frame.getWidth(), frame.getHeight(), frameRate);
            } else {
                converter.setSize(frame.getWidth(), frame.getHeight());
            }
        }
        // The new size is stored after the converter check so that the comparison above sees the
        // previous frame's size.
        viewWidth = frame.getWidth();
        viewHeight = frame.getHeight();
        runPendingTasks();
        int output = filter.applyFilter(frame.getTextureId(), vertexBuffer, texCoordBuffer);
        frame.putMark("external_stop", SystemClock.elapsedRealtime());
        return output;
    }
}
