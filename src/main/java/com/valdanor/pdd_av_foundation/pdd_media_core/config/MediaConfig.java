package com.valdanor.pdd_av_foundation.pdd_media_core.config;

/**
 * Settings a business hands to the media core.
 */
public class MediaConfig {

    /**
     * What a business asks of the camera when it creates one (through BaseXCamera.createWithOptions);
     * it is handed down unchanged to the camera context and its GL thread. Null means the defaults.
     */
    public static class CameraOptions {
    }
}
