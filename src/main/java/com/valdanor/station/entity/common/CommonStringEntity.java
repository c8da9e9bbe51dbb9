/*
 * The response's "result" is an object that maps the image_name and print_data JSON fields to
 * strings.
 */
package com.valdanor.station.entity.common;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class CommonStringEntity extends StationBaseHttpEntity {

    /**
     * Gson matches the key "result" by this field name.
     */
    public CommunicatedCreateResultDTO result;

    public static class CommunicatedCreateResultDTO {
        @SerializedName("image_name")
        public String imageName;

        @SerializedName("print_data")
        public String printData;
    }
}
