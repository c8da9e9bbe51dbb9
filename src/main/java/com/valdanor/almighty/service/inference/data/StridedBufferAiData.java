/*
 * Adds row and pixel stride values to formatted buffer data.
 */
package com.valdanor.almighty.service.inference.data;

/**
 * 带内存对齐信息的Buffer类型数据
 */
public class StridedBufferAiData extends FormattedBufferAiData {

    protected int rowStride;

    protected int pixelStride;

    public int getRowStride() {
        return rowStride;
    }

    public int getPixelStride() {
        return pixelStride;
    }

    /**
     * Starts with an empty array, null dims (so getDims gives {0}), rank 0, format 0 and both
     * flags false; the strides stay 0.
     */
    protected StridedBufferAiData() {
        super(new byte[0], null, 0, 0, false, false);
    }
}
