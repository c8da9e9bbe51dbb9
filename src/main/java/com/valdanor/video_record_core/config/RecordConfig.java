/*
 * Immutable recording settings built through a Builder and read only through getters.
 * RecordConfigFactory is the consumer, and it maps several fields to settings other than their
 * names suggest, so those mappings are noted on the setters. The Builder holds the effective
 * defaults: 30 fps, 1280x720, 44100 Hz mono 16-bit audio at 64000, speed and zoom 1.0.
 */
package com.valdanor.video_record_core.config;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Size;

public class RecordConfig {
    private int frameRate;
    private int width;
    private Size resolution;

    /**
     * Field initializers here are always overwritten by the constructor; the Builder's values are
     * the real defaults.
     */
    private int keyFrameInterval = 3;
    private float bitrateFactor = 0.1f;
    private int videoQuality = 90;

    private int audioSampleRate;
    private int audioBitrate;
    private int audioBitDepth;
    private int audioChannels;

    private int audioProfile;
    private int audioMode;
    private int rotation = 0;

    private String outputPath = "";

    private float speed;
    private float zoomLevel;

    private long startTimeMs = 0;
    private int recordMode = 1;

    private String watermarkPath = "";

    /**
     * Null unless set; null or empty makes EncodeParamResolver skip its JSON override stage.
     */
    private String extraInfo;

    private boolean mirror = false;

    private boolean enableEncode = true;
    private int threadCount = 2;

    /**
     * Copies every builder field without validation, so a null resolution or a zero frame rate
     * pass straight through.
     */
    public RecordConfig(Builder builder) {
        this.frameRate = builder.frameRate;
        this.width = builder.width;
        this.resolution = builder.resolution;

        this.keyFrameInterval = builder.keyFrameInterval;
        this.bitrateFactor = builder.bitrateFactor;
        this.rotation = builder.rotation;

        this.audioSampleRate = builder.audioSampleRate;
        this.audioBitrate = builder.audioBitrate;
        this.audioBitDepth = builder.audioBitDepth;
        this.audioChannels = builder.audioChannels;

        this.audioProfile = builder.audioProfile;
        this.audioMode = builder.audioMode;

        this.outputPath = builder.outputPath;

        this.speed = builder.speed;
        this.zoomLevel = builder.zoomLevel;

        this.startTimeMs = builder.startTimeMs;
        this.watermarkPath = builder.watermarkPath;
        this.recordMode = builder.recordMode;

        this.extraInfo = builder.extraInfo;

        this.videoQuality = builder.videoQuality;
        this.mirror = builder.mirror;
        this.enableEncode = builder.enableEncode;
        this.threadCount = builder.threadCount;
    }

    public static final class Builder {
        private int frameRate = 30;
        /**
         * Defaults to 0, and RecordConfigFactory uses it as the original bitrate, so getBitrate
         * returns 0 unless a table bitrate applies.
         */
        private int width;
        private Size resolution = new Size(1280, 720);

        private int keyFrameInterval = 3;
        private float bitrateFactor = 0.1f;
        private int videoQuality = 90;

        private int audioSampleRate = 44100;
        private int audioBitrate = 64000;
        private int audioBitDepth = 16;
        private int audioChannels = 1;

        /**
         * Read as the encoder codec type by RecordConfigFactory; 0 selects hardware H.264.
         */
        private int audioProfile = 0;
        /**
         * Read as the video encode mode; 0 is changed to 1 when RecordAbility.isNotBlocked() is
         * false.
         */
        private int audioMode = 0;
        private int rotation = 0;

        private String outputPath = "";

        private float speed = 1.0f;
        private float zoomLevel = 1.0f;

        private long startTimeMs = 0;
        private int recordMode = 1;

        private String watermarkPath = "";

        private String extraInfo;

        private boolean mirror;

        private boolean enableEncode = true;

        private int threadCount = 2;

        public Builder() {
        }

        public Builder setFrameRate(int frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        /**
         * The value becomes ResolverInput.originalBitrate, not a frame width.
         */
        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        /**
         * Used as the preview size unless the resolver settles on 1080p, which replaces it with
         * 1920x1080.
         */
        public Builder setResolution(Size resolution) {
            this.resolution = resolution;
            return this;
        }

        /**
         * Passed on as options.gopSize.
         */
        public Builder setKeyFrameInterval(int keyFrameInterval) {
            this.keyFrameInterval = keyFrameInterval;
            return this;
        }

        /**
         * Passed on as options.threshold.
         */
        public Builder setBitrateFactor(float bitrateFactor) {
            this.bitrateFactor = bitrateFactor;
            return this;
        }

        /**
         * Feeds both options.angle and videoEncodeConfig.quality.
         */
        public Builder setVideoQuality(int videoQuality) {
            this.videoQuality = videoQuality;
            return this;
        }

        public Builder setAudioSampleRate(int audioSampleRate) {
            this.audioSampleRate = audioSampleRate;
            return this;
        }

        public Builder setAudioBitrate(int audioBitrate) {
            this.audioBitrate = audioBitrate;
            return this;
        }

        public Builder setAudioBitDepth(int audioBitDepth) {
            this.audioBitDepth = audioBitDepth;
            return this;
        }

        public Builder setAudioChannels(int audioChannels) {
            this.audioChannels = audioChannels;
            return this;
        }

        /**
         * Becomes the resolver's starting codec type: 0 hardware H.264, 1 software H.264, 2 HEVC.
         */
        public Builder setAudioProfile(int audioProfile) {
            this.audioProfile = audioProfile;
            return this;
        }

        public Builder setAudioMode(int audioMode) {
            this.audioMode = audioMode;
            return this;
        }

        /**
         * Fans out to the audio record mode, the audio encode mode and the video rotation.
         */
        public Builder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        /**
         * Stored in videoEncodeConfig.profile.
         */
        public Builder setOutputPath(String outputPath) {
            this.outputPath = outputPath;
            return this;
        }

        public Builder setSpeed(float speed) {
            this.speed = speed;
            return this;
        }

        /**
         * Used as the gain of both audio configs.
         */
        public Builder setZoomLevel(float zoomLevel) {
            this.zoomLevel = zoomLevel;
            return this;
        }

        public Builder setStartTimeMs(long startTimeMs) {
            this.startTimeMs = startTimeMs;
            return this;
        }

        /**
         * Stored in videoEncodeConfig.codec.
         */
        public Builder setWatermarkPath(String watermarkPath) {
            this.watermarkPath = watermarkPath;
            return this;
        }

        /**
         * Passed on as options.sourceCount.
         */
        public Builder setRecordMode(int recordMode) {
            this.recordMode = recordMode;
            return this;
        }

        /**
         * JSON parsed as HustonParam to override resolution, codec and PSNR.
         */
        public Builder setExtraInfo(String extraInfo) {
            this.extraInfo = extraInfo;
            return this;
        }

        public Builder setMirror(boolean mirror) {
            this.mirror = mirror;
            return this;
        }

        /**
         * Passed on as options.layers.
         */
        public Builder setThreadCount(int count) {
            this.threadCount = count;
            return this;
        }

        public RecordConfig build() {
            return new RecordConfig(this);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getWidth() {
        return width;
    }

    public Size getResolution() {
        return resolution;
    }

    public int getKeyFrameInterval() {
        return keyFrameInterval;
    }

    public float getBitrateFactor() {
        return bitrateFactor;
    }

    public int getVideoQuality() {
        return videoQuality;
    }

    public int getRotation() {
        return rotation;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public int getAudioBitDepth() {
        return audioBitDepth;
    }

    public int getAudioChannels() {
        return audioChannels;
    }

    public int getAudioProfile() {
        return audioProfile;
    }

    public int getAudioMode() {
        return audioMode;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public float getSpeed() {
        return speed;
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    public long getStartTimeMs() {
        return startTimeMs;
    }

    public String getWatermarkPath() {
        return watermarkPath;
    }

    public int getRecordMode() {
        return recordMode;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public boolean isMirror() {
        return mirror;
    }


    public int getThreadCount() {
        return threadCount;
    }
}
