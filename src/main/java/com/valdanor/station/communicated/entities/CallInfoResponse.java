/*
 * Gson response whose result object holds the "call_info_list" array of customer cards; result or
 * the list is null when absent.
 */
package com.valdanor.station.communicated.entities;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

public class CallInfoResponse  extends StationBaseHttpEntity {

    @SerializedName("result")
    public CallInfoListResult result;

    public static class CallInfoListResult {

        @SerializedName("call_info_list")
        public List<ContractCardEntity> callInfoList;
    }

}
