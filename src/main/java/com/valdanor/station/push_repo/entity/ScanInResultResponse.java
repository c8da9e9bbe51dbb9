/*
 * Response whose result carries two strings, print data and an image name, mapped from snake_case
 * JSON keys.
 */
package com.valdanor.station.push_repo.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class ScanInResultResponse extends StationBaseHttpEntity {

    public PackageCreateResultDTO result;

    public static class PackageCreateResultDTO{
        @SerializedName("print_data")
        public String printData;
        @SerializedName("image_name")
        public String imageName;
    }

}
