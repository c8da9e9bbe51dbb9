/*
 * Camera session settings assembled by XCameraConfigBuilder and read by the camera code through
 * getters. The private constructor copies the builder's values once, so later builder calls do not
 * change a built config. Activity, camera facing and preview rotation can still be changed on the
 * built object through setters. The builder's defaults are a 1080x1920 preview, a 1440x2560
 * picture, rotation 1, full screen on, and zero, false or null for everything else.
 */
package com.valdanor.pdd_av_foundation.androidcamera.config;

import android.app.Activity;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Size;

public class XCameraConfig {

    private int previewFps;
    private boolean hdrEnabled;
    private boolean flipPreview;
    private int cameraFacing;
    private int previewRotation;
    private Size previewSize;
    private Size pictureSize;
    private int pictureFormat;
    private boolean fullScreen;
    private boolean lowLight;

    private boolean zoomEnabled = false;
    private boolean flashEnabled = false;
    private Activity activity = null;

    private String outputPath;
    private boolean recordAudio = false;

    // what the camera core reads besides the above (set through the builder)
    private int cameraType;
    private int captureDataType;
    private int forceCameraApi;
    private String sizeKey = "";
    private boolean cacheEnabled;
    private boolean enableDeviceMonitor;
    private boolean recordTemplate;
    private boolean cropEnabled;
    private boolean recordingHint;

    /**
     * Copies each builder value at build time; the builder keeps no link to the result.
     */
    private XCameraConfig(XCameraConfigBuilder builder) {
        previewFps = builder.previewFps;
        hdrEnabled = builder.hdrEnabled;
        flipPreview = builder.flipPreview;
        cameraFacing = builder.cameraFacing;
        previewRotation = builder.previewRotation;
        previewSize = builder.previewSize;
        pictureSize = builder.pictureSize;
        pictureFormat = builder.pictureFormat;
        fullScreen = builder.fullScreen;
        lowLight = builder.lowLight;
        zoomEnabled = builder.zoomEnabled;
        flashEnabled = builder.flashEnabled;
        activity = builder.activity;
        // The builder drops its Activity reference once it is copied, so the builder no longer
        // holds the Activity, and a second build() from it gets null; use setActivity to attach
        // one to the built config.
        builder.activity = null;
        outputPath = builder.outputPath;
        recordAudio = builder.recordAudio;
        cameraType = builder.cameraType;
        captureDataType = builder.captureDataType;
        forceCameraApi = builder.forceCameraApi;
    }

    public static XCameraConfigBuilder builder() {
        return new XCameraConfigBuilder();
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Replaces the Activity this config holds; the config keeps that reference until it is set
     * again.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public int getPreviewFps() {
        return previewFps;
    }

    public boolean isHdrEnabled() {
        return hdrEnabled;
    }

    public boolean isFlipPreview() {
        return flipPreview;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public int getCameraFacing() {
        return cameraFacing;
    }

    public int getPreviewRotation() {
        return previewRotation;
    }

    /**
     * Changes the rotation after build; getPreviewRotation returns the new value from then on.
     */
    public void setPreviewRotation(int rotation) {
        this.previewRotation = rotation;
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public Size getPictureSize() {
        return pictureSize;
    }

    public int getPictureFormat() {
        return pictureFormat;
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    public boolean isFlashEnabled() {
        return flashEnabled;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public boolean isRecordAudio() {
        return recordAudio;
    }

    /**
     * Lets the facing be switched on an existing config without building a new one.
     */
    public void setCameraFacing(int cameraFacing) {
        this.cameraFacing = cameraFacing;
    }

    /** 0: frames as bytes (YUV) to the listeners; otherwise texture only. */
    public int getCaptureDataType() {
        return captureDataType;
    }

    public int getCameraType() {
        return cameraType;
    }

    /** 0: the API is chosen by the device; 1: Camera1; 2: Camera2. */
    public int getForceCameraApi() {
        return forceCameraApi;
    }

    public String getSizeKey() {
        return sizeKey;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public boolean isEnableDeviceMonitor() {
        return enableDeviceMonitor;
    }

    public boolean useRecordTemplate() {
        return recordTemplate;
    }

    public boolean isCropEnabled() {
        return cropEnabled;
    }

    public boolean isRecordingHint() {
        return recordingHint;
    }

    public static final class XCameraConfigBuilder {
        private int previewFps = 0;
        private boolean hdrEnabled = false;
        private boolean flipPreview = false;

        private int cameraFacing = 0;
        /**
         * Preview rotation defaults to 1, not 0, unless withPreviewRotation sets it.
         */
        private int previewRotation = 1;
        /**
         * Each builder creates its own default Size objects; a Size passed to withPreviewSize is
         * stored by reference, not copied.
         */
        private Size previewSize = new Size(1080, 1920);
        private Size pictureSize = new Size(1440, 2560);
        private int pictureFormat = 0;
        private boolean fullScreen = true;
        private boolean lowLight = false;

        private boolean zoomEnabled = false;
        private boolean flashEnabled = false;
        private Activity activity = null;
        private String outputPath = null;
        private boolean recordAudio = false;
        private int cameraType = 0;
        private int captureDataType = 0;
        private int forceCameraApi = 0;


        public XCameraConfigBuilder withPreviewFps(int fps) {
            this.previewFps = fps;
            // Every call logs the new frame rate, so repeated calls show each value.
            Logger.i("XCameraConfig", "previewFps : " + previewFps);
            return this;
        }

        public XCameraConfigBuilder withFlipPreview(boolean flipPreview) {
            this.flipPreview = flipPreview;
            return this;
        }

        public XCameraConfigBuilder withCameraFacing(int cameraFacing) {
            this.cameraFacing = cameraFacing;
            return this;
        }

        public XCameraConfigBuilder withPreviewRotation(int previewRotation) {
            this.previewRotation = previewRotation;
            return this;
        }

        public XCameraConfigBuilder withPreviewSize(Size previewSize) {
            this.previewSize = previewSize;
            return this;
        }

        public XCameraConfigBuilder withPictureFormat(int pictureFormat) {
            this.pictureFormat = pictureFormat;
            return this;
        }

        /** The camera mode (scan pages: 1, preview sizes; 2, video sizes). */
        public XCameraConfigBuilder setCameraMode(int cameraType) {
            this.cameraType = cameraType;
            return this;
        }

        /**
         * Stores the value getCaptureDataType returns; see that getter for what 0 means.
         */
        public XCameraConfigBuilder setPreviewType(int captureDataType) {
            this.captureDataType = captureDataType;
            return this;
        }

        /**
         * Stores the value getForceCameraApi returns; the default 0 leaves the choice to the
         * device.
         */
        public XCameraConfigBuilder cameraApiType(int forceCameraApi) {
            this.forceCameraApi = forceCameraApi;
            return this;
        }

        /**
         * Each call builds a new config from the builder's current values; after the first call
         * the builder's activity is null.
         */
        public XCameraConfig build() {
            return new XCameraConfig(this);
        }

    }
}
