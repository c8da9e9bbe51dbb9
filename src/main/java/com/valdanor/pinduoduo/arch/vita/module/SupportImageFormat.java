/*
 * Encodes which image formats are supported as a bit mask, stored as a decimal string.
 */
package com.valdanor.pinduoduo.arch.vita.module;

/**
 * 自定义支持图片格式
 */
public class SupportImageFormat {
    private String flag;
    private static final int SUPPORT_WEBP = 1;
    private static final int SUPPORT_SHARPP = 2;
    private static final int SUPPORT_HEIF = 4;

    public SupportImageFormat(boolean supportWebp, boolean supportSharpp, boolean supportHeif) {
        // Each supported format sets its own bit. WebP plus HEIF gives 1|4 = 5, so the flag is
        // "5"; all three formats give "7", and none gives "0".
        long flagLong = 0L;
        flagLong = flagLong | (supportWebp ? SUPPORT_WEBP : 0);
        flagLong = flagLong | (supportSharpp ? SUPPORT_SHARPP : 0);
        flagLong = flagLong | (supportHeif ? SUPPORT_HEIF : 0);
        this.flag = String.valueOf(flagLong);
    }

    public String getSupportFormatsFlag() {
        return flag;
    }
}
