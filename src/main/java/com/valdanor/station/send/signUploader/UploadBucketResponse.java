/*
 * Bucket lookup response. ImageUploader requires success, a non-null data and a non-empty
 * bucketTag, then uses the tag as the upload URL.
 */
package com.valdanor.station.send.signUploader;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

/**
 * 上传文件时拉取bucket信息
 */
public class UploadBucketResponse extends StationBaseHttpEntity {
    @SerializedName("data")
    public BucketData data;

    public static class BucketData {
        @SerializedName("bucket_tag")
        String bucketTag;
    }
}
