/*
 * Callback that receives a buffer of audio data and returns an int.
 */
package com.dratalix.audio.audioenginesdk;

import java.nio.ByteBuffer;

public interface IAudioTrackData {
    /**
     * @param buffer: 音频数据
     */
    int onAudioTrackData(ByteBuffer buffer);
}
