/*
 * Gson-mapped response entity whose result.aviConfig, read from the JSON key avi_config, holds a
 * single tag string.
 */
package com.valdanor.station.biztools.image;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class RuralUploadConfigEntity extends StationBaseHttpEntity {

    public static class UploadConfigResult {

        @SerializedName("avi_config")
        public AviConfig aviConfig;

    }

    public static class AviConfig {
        public String tag;
    }

    public UploadConfigResult result;

}
