package com.valdanor.pinduoduo.glide;

import android.text.TextUtils;
import android.util.Pair;

import com.bumptech.glide.g_2;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

public class TencentYunImageUrlBuilder {
    public TencentYunImageUrlBuilder() {
    }

    // 为腾讯云图片地址拼接 imageMogr2 处理参数（格式、质量、缩略/裁剪、模糊、水印）
    public static String buildProcessedImageUrl(String url, com.bumptech.glide.load.b.b_2.b_3 builder, String thumbnailDefault) {

        // Computed once before anything is appended, so later checks see the original URL.
        boolean isContainsQuery = GlideUtils.containsQuery(url);
        // 地址已经包含参数，且未要求继续处理时，直接返回
        if (!builder.h && isContainsQuery) {
            return url;
        }

        // gif或webp动态图不做处理
        if (GlideUtils.isGifOrWebp(url)) {
            return url;
        }

        // 不是腾讯云图
        if (!GlideUtils.checkTencentyunOsUrl(url)) {
            return url;
        }

        StringBuilder stringBuilder = new StringBuilder(url);

        int proQuality;
        int thumbnailSize;

        if (builder.a != -1) {
            // 按屏幕尺寸取实验配置的质量和缩略图尺寸
            Pair<Integer, Integer> pair = GlideUtils.getExpQuality(GlideUtils.ImageScreenSize.values()[builder.a], thumbnailDefault);
            //获取压缩质量
            proQuality = UnboxGuard.unboxInteger(pair.first);
            thumbnailSize = UnboxGuard.unboxInteger(pair.second);
        } else {
            proQuality = GlideUtils.getQualityByExperiment(builder.d, thumbnailDefault);
            thumbnailSize = builder.b;
        }

        // 水印的添加
        boolean isWaterMarkProcessing = TextUtils.isEmpty(builder.i) ? false : true;
        // 使用webp
        boolean enableWebp = (GlideUtils.isWebpSupport() && GlideUtils.canUseWebp(url));

        if (builder.m) {
            // When the URL already has a query, parameters are appended straight onto it with no
            // new "?imageMogr2" prefix.
            if (!isContainsQuery) { // 地址没有参数
                if (builder.p) {
                    stringBuilder.append("?");
                    stringBuilder.append(g_2.b().W());
                    stringBuilder.append("|");
                    stringBuilder.append("imageMogr2");
                } else {
                    stringBuilder.append("?");
                    stringBuilder.append("imageMogr2");
                }
            }

            // 没有水印时直接转为webp
            if (!isWaterMarkProcessing && builder.n) {
                if (enableWebp) {
                    stringBuilder.append("/format/webp");
                }
            }

            stringBuilder.append("/quality/");
            stringBuilder.append(proQuality);
            if (builder.g) {
                if (thumbnailSize != -1) {
                    stringBuilder.append("/thumbnail/");
                    // "%3E" is the percent-encoded ">", so the value is a width bound with 9999 as
                    // the height bound.
                    stringBuilder.append(thumbnailSize).append("x").append("9999%3E");
                } else if (builder.c != -1) {
                    stringBuilder.append("/thumbnail/");
                    stringBuilder.append("!").append(builder.c).append("p");
                } else if (builder.e != -1 && builder.f != -1) {
                    stringBuilder.append("/crop/");
                    stringBuilder.append(builder.e).append("x").append(builder.f);
                }
            } else {
                // This branch checks c before thumbnailSize, the reverse of the order used when g
                // is set.
                if (builder.c != -1) {
                    stringBuilder.append("/thumbnail/");
                    stringBuilder.append("!").append(builder.c).append("p");
                } else if (thumbnailSize != -1) {
                    stringBuilder.append("/thumbnail/");
                    stringBuilder.append(thumbnailSize).append("x");
                } else if (builder.e != -1 && builder.f != -1) {
                    stringBuilder.append("/crop/");
                    stringBuilder.append(builder.e).append("x").append(builder.f);
                }
            }

            // 毛玻璃效果
            if (builder.k != -1) {
                stringBuilder.append("/blur/");
                stringBuilder.append(builder.k).append("x").append(builder.l);
            }
        }
        // 追加水印处理
        if (isWaterMarkProcessing) {
            int requestImageSize = builder.j;
            // Requested sizes below 400 are raised to 400, which also keeps the divisor below
            // non-zero. Example: thumbnail 200 and j of 300 give 200 * 100 / 400 = 50.
            requestImageSize = requestImageSize < 400 ? 400 : requestImageSize;
            String waterUrl = builder.i;
            // thumbnailSize is -1 when no size is known, so the watermark is then used unchanged.
            if (thumbnailSize > 0) {
                // 按缩略图尺寸调整水印比例
                int modifyRes = thumbnailSize * 100 / requestImageSize;
                waterUrl = GlideUtils.modifyTencentYunWaterMark(waterUrl, modifyRes, thumbnailSize);
            }

            // add waterMark
            stringBuilder.append("|");
            stringBuilder.append(waterUrl);

            // 添加webp格式
            if (enableWebp) {
                stringBuilder.append("|");
                stringBuilder.append("imageMogr2");
                stringBuilder.append("/format/webp");
            }
        }
        return stringBuilder.toString();
    }
}
