package com.valdanor.video_record_core.constant;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 音视频混合模式
 */
@Retention(RetentionPolicy.SOURCE)
public @interface MuxerType {
    /**
     * Values compared against muxerType; 0 selects HwMediaMuxer, anything else SwMediaMuxer.
     */
    int MEDIA_MUXER = 0; // 硬混合
    int TRON_MUXER = 1; // T混合
}
