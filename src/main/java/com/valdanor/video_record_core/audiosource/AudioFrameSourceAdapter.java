/*
 * Bridges a PCM producer to the listener currently set: the producer calls the fixed callback from
 * getFrameCallback, which forwards each frame unchanged or drops it when no listener is set.
 */
package com.valdanor.video_record_core.audiosource;

import java.nio.ByteBuffer;

public class AudioFrameSourceAdapter implements AudioFrameSource {
    private AudioFrameListener listener;

    @Override
    public void setListener(AudioFrameListener listener) {
        this.listener = listener;
    }

    private final AudioBufferListener frameCallback = new AudioBufferListener() {
        @Override
        public void onPcmFrame(ByteBuffer buffer, int size, int channels, int sampleRate, int bit, long pts) {
            // The field is read once, so clearing it concurrently cannot null it between the check
            // and the call.
            AudioFrameListener current = listener;
            if (current != null) {
                current.onFrame(buffer, size, channels, sampleRate, bit, pts);
            }
        }
    };

    @Override
    public AudioBufferListener getFrameCallback() {
        return frameCallback;
    }
}
