/*
 * Exposes a byte array as AiData with native byte order.
 */
package com.valdanor.almighty.service.inference.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteArrayAiData extends BaseAiData<byte[]> {

    public ByteArrayAiData() {
    }

    public ByteArrayAiData(byte[] data, int[] dims, int rank) {
        super(data, dims, rank);
    }

    @Override
    public ByteBuffer getBuffer() {
        // Each call wraps the same array in a new buffer at position 0, so writes through the
        // buffer change the stored array; null data gives null.
        if (data == null) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.nativeOrder());
        return buffer;
    }
}
