/*
 * Mutable holder of video encode settings. codec and profile start as empty strings, quality at
 * 90, rotation at 0, and encoder as null.
 */
package com.valdanor.video_record_core.base.data.config;

import com.valdanor.pdd_av_foundation.pdd_media_core.util.FilePathMonitor;

public class VideoEncodeConfig {
    public int mode;
    public int flags;
    public String codec;
    public String profile;
    public int quality;
    public FilePathMonitor encoder;
    public int rotation;

    public VideoEncodeConfig() {
        mode = 0;
        flags = 0;
        codec = "";
        profile = "";
        quality = 90;
        rotation = 0;
    }
}
