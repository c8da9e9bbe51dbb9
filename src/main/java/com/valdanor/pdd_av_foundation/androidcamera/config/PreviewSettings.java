/*
 * Preview options fixed at build time; instances come only from PreviewSettingsBuilder. The
 * builder's defaults are auto exposure on; HDR, stabilization and logging off; rotation 0;
 * mirrored and flipped on. The builder has setters only for auto exposure and HDR, so every other
 * value keeps its default.
 */
package com.valdanor.pdd_av_foundation.androidcamera.config;

/**
 * 相机预览配置参数.
 */
public class PreviewSettings {

    private boolean autoExposure;
    private boolean hdrEnabled;
    private boolean stabilization;

    private int rotation;
    private boolean mirrored;
    private boolean flipped;

    private boolean logEnabled = false;

    /**
     * Values are copied once, so changing the builder after build() does not alter an existing
     * instance.
     */
    private PreviewSettings(PreviewSettingsBuilder builder) {
        autoExposure = builder.autoExposure;
        hdrEnabled = builder.hdrEnabled;
        stabilization = builder.stabilization;
        rotation = builder.rotation;
        mirrored = builder.mirrored;
        flipped = builder.flipped;
        logEnabled = builder.logEnabled;
    }


    public static PreviewSettingsBuilder builder() {
        return new PreviewSettingsBuilder();
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public boolean isAutoExposure() {
        return autoExposure;
    }

    public boolean isHdrEnabled() {
        return hdrEnabled;
    }

    public int getRotation() {
        return rotation;
    }

    public boolean isMirrored() {
        return mirrored;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public static final class PreviewSettingsBuilder {
        private boolean autoExposure = true;
        private boolean hdrEnabled = false;
        private boolean stabilization = false;

        private int rotation = 0;
        private boolean mirrored = true;
        private boolean flipped = true;

        private boolean logEnabled = false;

        public PreviewSettingsBuilder withAutoExposure(boolean autoExposure) {
            this.autoExposure = autoExposure;
            return this;
        }

        public PreviewSettingsBuilder withHdrEnabled(boolean hdrEnabled) {
            this.hdrEnabled = hdrEnabled;
            return this;
        }

        /**
         * Each call returns a new instance from the builder's current values, so one builder can
         * produce several settings objects.
         */
        public PreviewSettings build() {
            return new PreviewSettings(this);
        }
    }

}
