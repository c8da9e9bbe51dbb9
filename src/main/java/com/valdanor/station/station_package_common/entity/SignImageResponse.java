/*
 * Response whose JSON "result" object is parsed into the nested SignImage, which carries only the
 * URL of the package's sign image.
 */
package com.valdanor.station.station_package_common.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

/**
 * 包裹签收图片
 */
public class SignImageResponse extends StationBaseHttpEntity {

    @SerializedName("result")
    public SignImage signImage;

    public static class SignImage {

        @SerializedName("sign_image_url")
        public String signImageUrl;
    }
}
