/*
 * Wraps any object that has no byte form: rank is 0, dims default to {1, 1, 1, 1}, and getBuffer
 * always returns null.
 */
package com.valdanor.almighty.service.inference.data;

import java.nio.ByteBuffer;

public class ObjectAiData extends BaseAiData<Object> {

    public ObjectAiData() {
    }

    public ObjectAiData(Object data) {
        this(data, null);
    }

    public ObjectAiData(Object data, int[] dims) {
        super(data, dims != null ? dims : new int[] {1, 1, 1, 1}, 0);
    }

    @Override
    public ByteBuffer getBuffer() {
        return null;
    }

}
