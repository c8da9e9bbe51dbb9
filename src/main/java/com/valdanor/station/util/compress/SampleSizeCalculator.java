/*
 * Supplies the inSampleSize that ImageCompressProcessor sets before decoding.
 */
package com.valdanor.station.util.compress;

public interface SampleSizeCalculator {

    /**
     * 计算采样率而不是缩小比例
     */
    int calculateSampleSize(int width, int height, int limitResolution);
}
