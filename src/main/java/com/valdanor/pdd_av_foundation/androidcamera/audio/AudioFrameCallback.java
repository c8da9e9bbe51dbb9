/*
 * Receives audio frames as a ByteBuffer plus size, channel count, sample rate, bit depth and
 * timestamp; onFileAudioFrame does nothing unless overridden.
 */
package com.valdanor.pdd_av_foundation.androidcamera.audio;

import java.nio.ByteBuffer;

public interface AudioFrameCallback {
    void onAudioFrameCallback(ByteBuffer data, int size, int channelCount, int sampleRate, int bitDepth, long timestamp);

    default void onFileAudioFrame(ByteBuffer data, int size, int channelCount, int sampleRate, int bitDepth, long timestamp) {
    }
}
