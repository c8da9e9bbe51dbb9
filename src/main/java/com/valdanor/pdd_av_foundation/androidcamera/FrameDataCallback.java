/*
 * Both callbacks default to no-ops, so an implementer overrides only the one matching its frame
 * form, byte array or ByteBuffer.
 */
package com.valdanor.pdd_av_foundation.androidcamera;

import java.nio.ByteBuffer;

public interface FrameDataCallback {
    default void onByteFrame(byte[] buffer, int width, int height, int rotation,
                             int format) {

    }
    
    default void onBufferFrame(ByteBuffer buffer, int width, int height, int rotation,
                               int format) {

    }
}
