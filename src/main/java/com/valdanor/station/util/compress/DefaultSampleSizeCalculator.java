/*
 * Picks the BitmapFactory sample size for an image from its width, height and target resolution.
 * Odd sides are first rounded up to even, and the rule is then chosen by the ratio of the short
 * edge to the long edge.
 */
package com.valdanor.station.util.compress;

public class DefaultSampleSizeCalculator implements SampleSizeCalculator {
    /**
     * 采样率计算规则
     * 奇数边先补为偶数
     * 短边/长边在 (0.5625, 1] 时：长边小于1664不采样，小于4990采样率1/2，
     * 介于4990与10240之间采样率1/4，否则为 长边/限制分辨率（至少为1）
     * 短边/长边在 (0.5, 0.5625] 时：长边/限制分辨率，为0时取1
     * 其余情况：长边 / (限制分辨率 / 比例) 向上取整
     */
    @Override
    public int calculateSampleSize(int width, int height, int limitResolution) {
        int sampleSize = 1;
        if (width % 2 == 1) {
            width++;
        }
        if (height % 2 == 1) {
            height++;
        }
        int origin = Math.max(width, height);
        int short_edge = Math.min(width, height);
        // Short edge over long edge, in (0, 1] for positive sizes. For example, 4000x3000 gives
        // 0.75, so the first branch applies, and since 4000 < 4990 the result is 2.
        float scala = ((float) short_edge / origin);
        if (scala <= 1 && scala > 0.5625) {
            if (origin < 1664) {
                sampleSize = 1;
            } else if (origin < 4990) {
                sampleSize = 2;
            } else if (origin > 4990 && origin < 10240) {
                sampleSize = 4;
            } else {
                sampleSize = Math.max(origin / limitResolution, 1);
            }

        } else if (scala <= 0.5625 && scala > 0.5) {
            // Integer division of the long edge by the limit, floored at 1. For example, 3600x2000
            // with limit 1920 gives ratio about 0.556 and 3600 / 1920 = 1.
            sampleSize = (origin / limitResolution) != 0 ? (origin / limitResolution) : 1;
        } else {
            // Because scala is short/long, this is in effect ceil(short edge / limitResolution).
            // For example, 1000x4000 with limit 1920 gives ratio 0.25, and 4000 / 7680 ≈ 0.52
            // rounds up to 1.
            sampleSize = (int) Math.ceil(origin / ((1.0f * limitResolution) / scala));
        }
        return sampleSize;
    }
}
