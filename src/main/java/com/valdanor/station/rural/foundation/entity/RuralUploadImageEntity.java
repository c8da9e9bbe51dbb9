/*
 * Response to an image upload. result.img_url_sign_list maps to a list of ImageSignEntity, each
 * pairing an image URL with its image id.
 */
package com.valdanor.station.rural.foundation.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

public class RuralUploadImageEntity extends StationBaseHttpEntity {

    @SerializedName("result")
    public Result result;


    public static class Result {
        @SerializedName("img_url_sign_list")
        public List<ImageSignEntity> signImageUrlList;
    }

    /**
     * Both fields are copied as strings from the JSON, so a missing key leaves its field null.
     */
    public static class ImageSignEntity {
        @SerializedName("img_url")
        public String signImageUrl;

        @SerializedName("image_id")
        public String imageId;
    }
}
