package com.valdanor.almighty.service.inference.data;

/**
 * Formatted image buffer with a crop rectangle; cropFlag tells whether the crop is applied.
 */
public class YuvCropAiData extends FormattedBufferAiData {

    protected int cropX;

    protected int cropY;

    protected int cropWidth;

    protected int cropHeight;

    protected boolean cropFlag;

    public YuvCropAiData(byte[] dataBuffer, int[] dims, int dataType, int format, boolean flipped,
            boolean owned, int cropX, int cropY, int cropWidth, int cropHeight, boolean cropFlag) {
        super(dataBuffer, dims, dataType, format, flipped, owned);
        this.cropX = cropX;
        this.cropY = cropY;
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
        this.cropFlag = cropFlag;
    }

    protected YuvCropAiData() {
        super(new byte[0], null, 0, 0, false, false);
    }

    public int getCropX() {
        return cropX;
    }

    public int getCropY() {
        return cropY;
    }

    public int getCropWidth() {
        return cropWidth;
    }

    public int getCropHeight() {
        return cropHeight;
    }

    public boolean isCropFlag() {
        return cropFlag;
    }
}
