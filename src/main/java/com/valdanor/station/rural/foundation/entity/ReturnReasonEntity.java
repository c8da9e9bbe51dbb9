/*
 * Response carrying the return-reason options as a plain list of strings under
 * result.return_reason_list.
 */
package com.valdanor.station.rural.foundation.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

/**
 * 退货原因
 */
public class ReturnReasonEntity extends StationBaseHttpEntity {

    /**
     * A static nested class, so it can be created without an outer instance.
     */
    public static class ReturnReasonResult {
        @SerializedName("return_reason_list")
        public List<String> returnReasonList;
    }

    @SerializedName("result")
    public ReturnReasonResult result;
}
