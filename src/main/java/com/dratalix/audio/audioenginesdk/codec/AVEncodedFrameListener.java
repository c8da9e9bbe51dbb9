/*
 * Receives each encoded packet; isConfig is true for codec config frames rather than audio data.
 */
package com.dratalix.audio.audioenginesdk.codec;

import com.dratalix.audio.audioenginesdk.base.FrameBuffer;

public interface AVEncodedFrameListener {
    void onData(FrameBuffer buffer, boolean isConfig);
}
