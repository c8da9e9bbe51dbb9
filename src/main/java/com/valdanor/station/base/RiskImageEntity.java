/*
 * Captcha response whose result.pictures holds the base64 image strings; the image dialog shows
 * only the first.
 */
package com.valdanor.station.base;

import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

/**
 * 图片校验回包
 */
public class RiskImageEntity extends StationBaseHttpEntity {
    public RiskImageResult result;

    /**
     * 图片校验验证回包
     */
    public class RiskImageResult {
        List<String> pictures;
    }
}
