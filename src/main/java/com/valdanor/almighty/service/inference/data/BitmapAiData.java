/*
 * Exposes an Android Bitmap's pixels as AiData.
 */
package com.valdanor.almighty.service.inference.data;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BitmapAiData extends BaseAiData<Bitmap> {

    @Override
    public ByteBuffer getBuffer() {
        // Each call allocates getByteCount bytes in native order and copies the pixels in, leaving
        // the position after the copied bytes; a null bitmap gives null.
        if (data == null) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.allocate(data.getByteCount());
        buffer.order(ByteOrder.nativeOrder());
        data.copyPixelsToBuffer(buffer);
        return buffer;
    }

}
