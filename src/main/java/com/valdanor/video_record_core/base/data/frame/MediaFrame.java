/*
 * Base frame carrying a type tag and a timestamp; each subclass sets the tag in its constructor so
 * consumers can branch on type.
 */
package com.valdanor.video_record_core.base.data.frame;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MediaFrame {

    @Retention(RetentionPolicy.SOURCE)
    public @interface MediaFrameType {
        int VIDEO_SOURCE_FRAME = 1;
        int VIDEO_ENCODED_FRAME = 2;
        int AUDIO_SOURCE_FRAME = 3;
        int AUDIO_ENCODED_FRAME = 4;
        int SIGNAL_FRAME = 5;
    }

    /**
     * A plain MediaFrame keeps type 0, which matches no MediaFrameType value.
     */
    public int type;
    public long timestamp;
}
