package com.valdanor.video_record_core.constant;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 视频编码格式
 */
@Retention(RetentionPolicy.SOURCE)
public @interface MimeType {
    /**
     * MIME strings passed to the codec as the video format name.
     */
    String MIME_TYPE_AVC = "video/avc";  // H.264
    String MIME_TYPE_HEVC = "video/hevc"; // H.265
}
