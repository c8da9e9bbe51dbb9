/*
 * Receives raw audio buffers with their length and position, and device error codes.
 */
package com.dratalix.audio.audioenginesdk.enginesession;

import java.nio.ByteBuffer;

public interface IAudioEngineSessionCallback {
    /**
     * 回调原始数据
     */
    public void onData(ByteBuffer data, int length, long posi);
    public void onDeviceError(int error);
}
