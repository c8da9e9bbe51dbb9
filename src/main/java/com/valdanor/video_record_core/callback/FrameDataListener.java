/*
 * Optional sink for output frames, either as a byte-array slice or as a ByteBuffer; note the two
 * methods take size in different argument positions.
 */
package com.valdanor.video_record_core.callback;

import java.nio.ByteBuffer;

public interface FrameDataListener {

    /**
     * 输出帧数据
     */
    default void onFrameBytes(byte[] data, int offset, int size, int width, int height) {
    }

    default void onFrameBuffer(ByteBuffer buffer, int offset, int width, int height, int size) {
    }

}
