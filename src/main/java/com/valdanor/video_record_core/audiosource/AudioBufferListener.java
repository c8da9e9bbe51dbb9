/*
 * Receives one PCM audio frame together with its format and timestamp.
 */
package com.valdanor.video_record_core.audiosource;

import java.nio.ByteBuffer;

/**
 * 音频帧回调接口
 */
public interface AudioBufferListener {
    void onPcmFrame(ByteBuffer buffer, int size, int channels, int sampleRate, int bit, long pts);
}
