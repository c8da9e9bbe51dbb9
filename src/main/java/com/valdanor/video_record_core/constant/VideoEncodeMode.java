package com.valdanor.video_record_core.constant;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * <pre>
 *     description : 视频编码模式
 * </pre>
 */
@Retention(RetentionPolicy.SOURCE)
public @interface VideoEncodeMode {

    /**
     * Encoder choice pairs hardware or software with H.264 or H.265.
     */
    int HW_H264 = 0;
    int SOFT_H264 = 1;
    int HW_H265 = 2;
    int SOFT_H265 = 3;
}
