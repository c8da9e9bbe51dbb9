/*
 * Wraps a single int, boolean or string as bytes so it can travel as AiData, and reads an int back
 * out. Every constructor hands its buffer to ByteBufferAiData with rank 3, which sets native byte
 * order and the default dims {1, 1, 1, limit}. fromAiData reuses another AiData's buffer, and uses
 * an empty buffer when the data or its buffer is null. getIntOrDefault reads through readValue,
 * which falls back to the default when fewer than four bytes remain.
 */
package com.valdanor.almighty.service.inference.data;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public class BasicTypeAiData extends ByteBufferAiData {

    private interface BufferParser<T> {
        T parse(ByteBuffer buffer);
    }

    public BasicTypeAiData(String data) {
        this(data, "UTF-8");
    }

    public BasicTypeAiData(String data, String charset) {
        super(encodeString(data, charset), 3);
    }

    public BasicTypeAiData(boolean data) {
        super(allocBoolBuffer(data), 3);
    }

    public BasicTypeAiData(int data) {
        super(allocIntBuffer(data), 3);
    }

    public BasicTypeAiData(ByteBuffer buffer) {
        super(buffer, 3);
    }

    public static BasicTypeAiData fromAiData(AiData data) {
        if (data == null) {
            // An ObjectAiData source also ends on the empty-buffer path, because its getBuffer
            // returns null.
            return new BasicTypeAiData(ByteBuffer.allocate(0));
        }
        ByteBuffer buffer = data.getBuffer();
        if (buffer == null) {
            buffer = ByteBuffer.allocate(0);
        }
        return new BasicTypeAiData(buffer);
    }

    /**
     * Rewinding first makes every read start at byte 0, wherever the constructor's put or an
     * earlier read left the position. Example: new BasicTypeAiData(true) holds 1 byte, so a
     * four-byte read returns the default.
     */
    private <T> T readValue(int expect, T defaultValue, BufferParser<T> parser) {
        if (data == null) {
            return defaultValue;
        }
        ((Buffer) data).rewind();
        if (data.remaining() < expect) {
            return defaultValue;
        }
        return parser.parse(data);
    }

    private static ByteBuffer allocIntBuffer(int data) {
        ByteBuffer buffer = allocBuffer(Integer.BYTES);
        // putInt leaves the position at 4; readValue rewinds before reading, so the value is still
        // read from the start.
        buffer.putInt(data);
        return buffer;
    }

    private static ByteBuffer allocBoolBuffer(boolean data) {
        ByteBuffer buffer = allocBuffer(1);
        buffer.put((byte) (data ? 1 : 0));
        return buffer;
    }

    /**
     * An unknown charset name or a null string lands in the catch and yields an empty buffer
     * instead of an exception.
     */
    private static ByteBuffer encodeString(String data, String charset) {
        try {
            return ByteBuffer.wrap(data.getBytes(Charset.forName(charset)));
        } catch (Exception e) {
            Logger.w("Almighty.AlmightyBasicTypeAiData", "getBytes UTF-8 failed! %s", data);
            return ByteBuffer.allocate(0);
        }
    }

    private static ByteBuffer allocBuffer(int size) {
        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer.order(ByteOrder.nativeOrder());
        return buffer;
    }

    private Integer readInt(ByteBuffer buffer) {
        // Reads from the held buffer at its current position, which readValue has just rewound to
        // 0.
        return data.getInt();
    }

    /**
     * Example: new BasicTypeAiData(7).getIntOrDefault(-1) finds 4 bytes remaining and returns 7;
     * the empty buffer from fromAiData(null) returns -1.
     */
    public int getIntOrDefault(int defaultValue) {
        BasicTypeAiData that = this;
        return UnboxGuard.unboxInteger(readValue(Integer.BYTES, defaultValue, buffer -> that.readInt(buffer)));
    }

}
