/*
 * Save settings for one capture, built through Builder: output path, format code, optional target
 * size and scale type.
 */
package com.valdanor.pdd_av_foundation.androidcamera.capture;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Size;

public class PictureOptions {

    /**
     * Read through BitmapUtils.getCompressFormat, where the builder default of 0 means JPEG.
     */
    private int format;
    private String path;
    /**
     * Null means no target size; FrameCapture then saves at the frame's own size.
     */
    private Size size;
    private boolean keepAspect;
    private boolean cropToFit;
    /**
     * Defaults to 3, which fitBitmap treats as a center crop to the target aspect followed by a
     * scale.
     */
    private int scaleType = 3;

    private PictureOptions(final Builder builder) {
        format = builder.format;
        path = builder.path;
        size = builder.size;
        keepAspect = builder.keepAspect;
        cropToFit = builder.cropToFit;
        scaleType = builder.scaleType;
    }

    /**
     * Creates a new builder for constructing an
     * {@link PictureOptions}.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    public int getFormat() {
        return format;
    }

    public String getPath() {
        return path;
    }

    public Size getSize() {
        return size;
    }

    public int getScaleType() {
        return scaleType;
    }

    public static final class Builder {

        private int format;
        private String path;
        private Size size = null;
        private boolean keepAspect = false;
        private boolean cropToFit = false;
        /**
         * Also 3, so options built without setScaleType still crop and then scale.
         */
        private int scaleType = 3;

        public Builder setFormat(final int format) {
            this.format = format;
            return this;
        }

        public Builder setPath(final String path) {
            this.path = path;
            return this;
        }

        public Builder setSize(final Size size) {
            this.size = size;
            return this;
        }

        public Builder setScaleType(int scaleType) {
            this.scaleType = scaleType;
            return this;
        }

        public PictureOptions build() {
            return new PictureOptions(this);
        }
    }
}
