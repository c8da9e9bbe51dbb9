/*
 * Raw audio frame that holds a buffer, a size and a timestamp.
 */
package com.valdanor.video_record_core.base.data.frame;

import java.nio.ByteBuffer;

public class AudioSourceFrame extends MediaFrame {

    public boolean keyFrame;
    public int size;
    public ByteBuffer buffer;

    public AudioSourceFrame(ByteBuffer buffer, int size, long timestamp) {
        super.type = MediaFrameType.AUDIO_SOURCE_FRAME;
        keyFrame = false;
        this.buffer = buffer;
        // size is stored separately from the buffer and is not checked against the buffer's
        // capacity.
        this.size = size;
        super.timestamp = timestamp;
    }

}
