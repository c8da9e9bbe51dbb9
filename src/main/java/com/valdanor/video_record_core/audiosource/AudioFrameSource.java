/*
 * Exposes a PCM callback and accepts the listener that receives frames.
 */
package com.valdanor.video_record_core.audiosource;

public interface AudioFrameSource {
    AudioBufferListener getFrameCallback();
    void setListener(AudioFrameListener listener);
}
