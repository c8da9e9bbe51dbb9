/*
 * Static negative integer codes identifying player failures, such as a missing video decoder.
 */
package com.media.tronplayer.exceptions;

/**
 * 播放器的异常 code 定义
 */
public class PlayerExceptionCode {
    public static int EXCEPTION_VIDEO_NOT_FOUND_DECODER = -56001;
    public static int EXCEPTION_LAS_SWITCH_PTS_WRONG = -56002;
}
