/*
 * Enumerates six recording modes; nothing here gives them values or behavior beyond declaration
 * order.
 */
package com.valdanor.pdd_av_foundation.androidcamera.record;

public enum RecordMode {
    SYSTEM_RECORD_MODE,     /*兼容老的系统采集录制*/
    EFFECT_RECORD_MODE,   /*特效相机录制*/
    AUDIO_FILE_PLAY_RECORD_MODE,  /*采集音乐文件播放的声音进行录制*/
    AUTO_RECORD_MODE,       /*自动分层采集*/
    NO_AUDIO_MODE,       /*没有声音*/
    AUDIO_COMMENT_MODE
}
