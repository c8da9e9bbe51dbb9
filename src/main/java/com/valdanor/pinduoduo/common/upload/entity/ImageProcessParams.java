/*
 * Builds image-processing text from crop and resize settings: getSuffix formats a name suffix, and
 * getResizeParams writes the resize and quality segment.
 */
package com.valdanor.pinduoduo.common.upload.entity;

import android.text.TextUtils;

/**
 * 裁剪参数
 */
public class ImageProcessParams {

    private String suffix;
    private boolean appendSuffix;
    private String styleKey;
    private boolean rawSuffix;
    private int width;
    private int height;
    private int quality;

    /**
     * Returns null for a missing or empty suffix. Otherwise it adds a leading underscore unless
     * rawSuffix is set, so suffix s becomes _s.
     */
    public String getSuffix() {
        return TextUtils.isEmpty(suffix) ? null : !rawSuffix ? "_" + suffix : suffix;
    }

    public boolean isAppendSuffix() {
        return appendSuffix;
    }

    public String getStyleKey() {
        return styleKey;
    }

    /**
     * Each part is added only for a nonzero value. Width 200, height 0 and quality 80 give
     * !resize,m_4,w_200!quality,q_80, and all zeros give an empty string.
     */
    public String getResizeParams() {
        // 格式: !resize,m_4,w_200,h_200!quality,q_80
        StringBuilder sb = new StringBuilder();
        if (height != 0 || width != 0) {
            sb.append("!resize,m_4");
        }
        if (width != 0) {
            sb.append(",w_").append(width);
        }
        if (height != 0) {
            sb.append(",h_").append(height);
        }
        if (quality != 0) {
            sb.append("!quality,q_").append(quality);
        }
        return sb.toString();
    }
}
