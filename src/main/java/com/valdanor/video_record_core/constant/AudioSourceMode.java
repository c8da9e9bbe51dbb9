package com.valdanor.video_record_core.constant;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Source-retained int constants for the audio input mode; only one mode applies per recording.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface AudioSourceMode {

    int SYSTEM_RECORD_MODE = 0;
    int EFFECT_RECORD_MODE = 1;
    int AUDIO_FILE_PLAY_RECORD_MODE = 2;
    int AUTO_RECORD_MODE = 3;
    int NO_AUDIO_MODE = 4;
    // 语音评论
    int AUDIO_COMMENT_MODE = 5;
}
