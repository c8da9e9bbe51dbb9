/*
 * Gson-mapped response of the package image query. Its nested result holds the image id, package
 * id, image URL and a tips string, and fetchPackageImage hands that result to its caller.
 */
package com.valdanor.station.push_repo.batch;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class BatchImageResponse extends StationBaseHttpEntity {
    @SerializedName("result")
    public Result result;

    public static class Result {
        @SerializedName("image_id")
        public long imageId;

        @SerializedName("package_id")
        public long packageId;

        @SerializedName("image_url")
        public String imageUrl;

        @SerializedName("tips")
        public String tips;
    }
}
