package com.dratalix.audio.audioenginesdk;

import java.nio.ByteBuffer;

/**
 * Called to fill rendered audio into a buffer.
 */
public interface IAEAudioRender {
    /*
     *output 输出音频buffer
     *return 返回实际写入音频size
     */
    int onAudioRenderData(ByteBuffer output);
}
