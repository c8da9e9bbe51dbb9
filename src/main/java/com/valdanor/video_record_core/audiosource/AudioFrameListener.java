/*
 * Receives one audio frame with its size, format values and timestamp.
 */
package com.valdanor.video_record_core.audiosource;

import java.nio.ByteBuffer;

public interface AudioFrameListener {
    void onFrame(ByteBuffer buffer, int size, int channels, int sampleRate, int bit, long pts);
}
