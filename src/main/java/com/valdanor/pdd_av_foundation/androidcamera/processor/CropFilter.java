/*
 * Crops GPU video frames to a fixed aspect ratio, with the cropped side rounded up to a multiple
 * of 16. The renderer is set up lazily on the first frame and again whenever the input size
 * changes. Frames that already have the target size pass through untouched. Other frames are
 * redrawn into a new texture, and the frame's texture id and dimensions are replaced.
 */
package com.valdanor.pdd_av_foundation.androidcamera.processor;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.gl.ScaledEffectRenderer;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Size;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.VideoFrame;

public class CropFilter {
    private final ScaledEffectRenderer filter = new ScaledEffectRenderer();
    private float ratio;
    private Size size;
    private boolean initialized;
    private int rawWidth;
    private int rawHeight;

    public CropFilter(float ratio) {
        this.ratio = ratio;
    }

    /**
     * Records the raw size so that apply can detect a change of input resolution and rerun this
     * setup.
     */
    private void initialize(int width, int height) {
        size = computeTargetSize(width, height, ratio);
        filter.prepare();
        filter.setTargetSize(size.getWidth(), size.getHeight());
        filter.setImageSize(width, height);
        filter.setSurfaceSize(size.getWidth(), size.getHeight());
        rawWidth = width;
        rawHeight = height;
        initialized = true;
        Logger.i("CropFilter", "init raw:" + width + "x" + height + " target = " + size);
    }

    /**
     * Only the dimension that is too large is shrunk. Example: 1280x720 at ratio 0.75 is wider
     * than the ratio, so the width is 16 * ceil(540 / 16) = 16 * 34 = 544, giving 544x720. For
     * 720x1280 at ratio 1, the height becomes 720.
     */
    private Size computeTargetSize(int width, int height, float ratio) {
        if ((float) width / height > ratio) {
            return new Size((int) (16 * Math.ceil(height * ratio / 16f)), height);
        } else {
            return new Size(width, (int) (16 * Math.ceil(width / ratio / 16f)));
        }
    }

    public void apply(VideoFrame frame) {
        if (!initialized || frame.getWidth() != rawWidth || frame.getHeight() != rawHeight) {
            initialize(frame.getWidth(), frame.getHeight());
        }
        // If the frame already has the target size, no draw happens and the frame keeps its own
        // texture.
        if (size.getWidth() == frame.getWidth() && size.getHeight() == frame.getHeight()) {
            return;
        }
        filter.setImageSize(frame.getWidth(), frame.getHeight());
        filter.setSurfaceSize(size.getWidth(), size.getHeight());
        // TODO: 这里为啥需要加Flip???
        filter.setFlipY(true);
        // The frame now points to the cropped texture, so its width and height must change with
        // it, or later stages would read the old size.
        frame.setTextureId(filter.drawFrame(frame.getTextureId()));
        frame.setWidth(size.getWidth());
        frame.setHeight(size.getHeight());
    }

    public void reset() {
        if (initialized) {
            // initialized is cleared, so the next apply calls initialize again and prepares the
            // renderer afresh.
            filter.release();
            initialized = false;
        }
    }
}
