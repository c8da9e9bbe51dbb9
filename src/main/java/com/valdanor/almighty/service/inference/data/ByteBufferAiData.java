/*
 * Adapts a ByteBuffer as AiData; getBuffer returns the held buffer itself, not a copy.
 */
package com.valdanor.almighty.service.inference.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteBufferAiData extends BaseAiData<ByteBuffer> {

    public ByteBufferAiData() {
    }

    public ByteBufferAiData(ByteBuffer data, int rank) {
        this(data, null, rank);
        data.order(ByteOrder.nativeOrder());
    }

    public ByteBufferAiData(ByteBuffer data, int[] dims, int rank) {
        // Missing dims default to {1, 1, 1, limit}, so a 4-byte buffer gets {1, 1, 1, 4}. A null
        // buffer throws here, and the given buffer's byte order is switched to native in place.
        super(data, dims != null ? dims : new int[] {1, 1, 1, data.limit()}, rank);
        data.order(ByteOrder.nativeOrder());
    }

    @Override
    public ByteBuffer getBuffer() {
        return getData();
    }

}
