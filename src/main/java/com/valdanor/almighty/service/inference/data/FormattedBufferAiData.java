/*
 * Byte data that also carries an image format value and flipped and owned flags.
 */
package com.valdanor.almighty.service.inference.data;

import java.nio.ByteBuffer;

/**
 * 拥有格式信息的Buffer类型数据
 */
public class FormattedBufferAiData extends BaseAiData<ByteBuffer> {

    /**
     * 图像内存排列格式
     */
    protected int format;

    /**
     * 图像数据是否翻转
     */
    protected boolean flipped;

    protected boolean owned;

    public FormattedBufferAiData(byte[] dataBuffer, int[] dims, int dataType, int format,
            boolean flipped, boolean owned) {
        // dataType is stored as the rank, so getRank returns it. The array is wrapped, not copied,
        // and keeps ByteBuffer's default big-endian order, unlike ByteArrayAiData. A null array
        // throws.
        super(ByteBuffer.wrap(dataBuffer), dims, dataType);
        this.format = format;
        this.flipped = flipped;
        this.owned = owned;
    }

    public boolean isOwned() {
        return owned;
    }

    @Override
    public ByteBuffer getBuffer() {
        // Returns the same buffer every call, so position changes made by one reader are seen by
        // the next.
        return data;
    }

    public int getFormat() {
        return format;
    }

    public boolean isFlipped() {
        return flipped;
    }

}
