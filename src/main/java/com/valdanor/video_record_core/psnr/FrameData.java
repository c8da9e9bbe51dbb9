package com.valdanor.video_record_core.psnr;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FrameData {
    public ByteBuffer data;
    public long pts;
    public int width;
    public int height;
    public int dataSize;
    public int type = 0;

    public FrameData(ByteBuffer buffer, long pts, int type) {
        this(buffer, pts, 0, 0, type);
    }

    public FrameData(ByteBuffer buffer, long pts, int width, int height, int type) {
        // Copies from the buffer's position to its limit into a new direct buffer, which leaves
        // the source position at the limit. dataSize records the remaining bytes, so it equals the
        // copied length.
        dataSize = buffer.remaining();
        this.pts = pts;
        data = ByteBuffer.allocateDirect(dataSize).order(ByteOrder.nativeOrder()).put(buffer);
        data.position(0);
        this.width = width;
        this.height = height;
        this.type = type;
    }

    public FrameData(byte[] buffer, long pts, int width, int height, int type) {
        dataSize = buffer.length;
        this.pts = pts;
        // The byte-array form copies the whole array, and the position is reset so readers start
        // at 0.
        data = ByteBuffer.allocateDirect(buffer.length).order(ByteOrder.nativeOrder()).put(buffer);
        data.position(0);
        this.width = width;
        this.height = height;
        this.type = type;
    }

}
