/*
 * Builds a Tencent Cloud image URL carrying imageMogr2 processing parameters from a load key's
 * settings. The input URL is returned unchanged if it already has a query and client CDN params
 * are off, if it is a GIF or WebP, or if it is not a Tencent Cloud image. Otherwise quality and
 * thumbnail size come either from a screen-size experiment or from the key's own quality and
 * width. Format, quality, resize and blur operations follow, then an optional watermark stage
 * joined with "|".
 */
package com.valdanor.pinduoduo.glide;

import android.text.TextUtils;
import android.util.Pair;

import com.bumptech.glide.fork.ForkOptions;
import com.bumptech.glide.load.callback.StringCallback;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

public class TencentYunImageUrlBuilder {
    public TencentYunImageUrlBuilder() {
    }

    // 为腾讯云图片地址拼接 imageMogr2 处理参数（格式、质量、缩略/裁剪、模糊、水印）
    public static String buildProcessedImageUrl(String url, StringCallback.LoadKey builder, String thumbnailDefault) {

        // Computed once because it drives both the early return and whether the "?imageMogr2"
        // prefix is written.
        boolean isContainsQuery = GlideUtils.containsQuery(url);
        // 地址已经包含参数，且未要求继续处理时，直接返回
        if (!builder.clientCdnParams && isContainsQuery) {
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

        // cdnResizeType is used as an index into ImageScreenSize.values(), so any value other than
        // -1 must be a valid ordinal or the lookup throws.
        if (builder.cdnResizeType != -1) {
            // 按屏幕尺寸取实验配置的质量和缩略图尺寸
            Pair<Integer, Integer> pair = GlideUtils.getExpQuality(GlideUtils.ImageScreenSize.values()[builder.cdnResizeType], thumbnailDefault);
            //获取压缩质量
            proQuality = UnboxGuard.unboxInteger(pair.first);
            thumbnailSize = UnboxGuard.unboxInteger(pair.second);
        } else {
            proQuality = GlideUtils.getQualityByExperiment(builder.quality, thumbnailDefault);
            // A width of -1 leaves thumbnailSize at -1, which later means no thumbnail operation
            // and no watermark rescaling.
            thumbnailSize = builder.width;
        }

        // 水印的添加
        boolean isWaterMarkProcessing = TextUtils.isEmpty(builder.watermark) ? false : true;
        // 使用webp
        boolean enableWebp = (GlideUtils.isWebpSupport() && GlideUtils.canUseWebp(url));

        // When paramsChanged is false, only the watermark stage below can be appended.
        if (builder.paramsChanged) {
            // With an existing query, the operations are appended directly after it with no new
            // prefix.
            if (!isContainsQuery) { // 地址没有参数
                if (builder.keepQualityRestore) {
                    stringBuilder.append("?");
                    stringBuilder.append(ForkOptions.getInstance().getQualityRestoreParams());
                    stringBuilder.append("|");
                    stringBuilder.append("imageMogr2");
                } else {
                    stringBuilder.append("?");
                    stringBuilder.append("imageMogr2");
                }
            }

            // 没有水印时直接转为webp
            if (!isWaterMarkProcessing && builder.webp) {
                if (enableWebp) {
                    stringBuilder.append("/format/webp");
                }
            }

            stringBuilder.append("/quality/");
            stringBuilder.append(proQuality);
            // cdnFlag changes priority: a thumbnail size wins over scale here, but scale wins in
            // the else branch. For example, thumbnailSize 300 gives "/thumbnail/300x9999%3E".
            if (builder.cdnFlag) {
                if (thumbnailSize != -1) {
                    stringBuilder.append("/thumbnail/");
                    stringBuilder.append(thumbnailSize).append("x").append("9999%3E");
                } else if (builder.scale != -1) {
                    stringBuilder.append("/thumbnail/");
                    // For example, scale 50 gives "/thumbnail/!50p".
                    stringBuilder.append("!").append(builder.scale).append("p");
                } else if (builder.cropWidth != -1 && builder.cropHeight != -1) {
                    stringBuilder.append("/crop/");
                    stringBuilder.append(builder.cropWidth).append("x").append(builder.cropHeight);
                }
            } else {
                if (builder.scale != -1) {
                    stringBuilder.append("/thumbnail/");
                    stringBuilder.append("!").append(builder.scale).append("p");
                } else if (thumbnailSize != -1) {
                    stringBuilder.append("/thumbnail/");
                    // Only the width is fixed, so 300 gives "/thumbnail/300x".
                    stringBuilder.append(thumbnailSize).append("x");
                } else if (builder.cropWidth != -1 && builder.cropHeight != -1) {
                    stringBuilder.append("/crop/");
                    stringBuilder.append(builder.cropWidth).append("x").append(builder.cropHeight);
                }
            }

            // 毛玻璃效果
            if (builder.gaussRadius != -1) {
                // For example, gaussRadius 10 and gaussSigma 5 give "/blur/10x5".
                stringBuilder.append("/blur/");
                stringBuilder.append(builder.gaussRadius).append("x").append(builder.gaussSigma);
            }
        }
        // 追加水印处理
        if (isWaterMarkProcessing) {
            int requestImageSize = builder.watermarkSize;
            // The size is clamped to at least 400, which also keeps the divisor below from being
            // zero.
            requestImageSize = requestImageSize < 400 ? 400 : requestImageSize;
            String waterUrl = builder.watermark;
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
