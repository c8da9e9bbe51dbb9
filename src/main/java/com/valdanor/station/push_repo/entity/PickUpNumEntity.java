/*
 * Response whose private result, read through getResult, holds a pickup code and its fixed length.
 * Gson fills that nested result object from the result key.
 */
package com.valdanor.station.push_repo.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class PickUpNumEntity extends StationBaseHttpEntity {

    @SerializedName("result")
    private PickUpResult result;

    public PickUpResult getResult() {
        return result;
    }

    public class PickUpResult {
        @SerializedName("pickup_code")
        public String pickupCode;

        @SerializedName("fixed_length")
        public int fixedLength;
    }
}
