/*
 * Gson-mapped response of a pre-check: the result object carries a shelf number, permission flags
 * and a sequence rule, all read from snake_case JSON keys.
 */
package com.valdanor.station.biztools.send;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class PushCheckResponse extends StationBaseHttpEntity {

    public PreCheckResultDTO result;


    public static class PreCheckResultDTO {
        @SerializedName("allow_modify_shelf_number")
        public boolean allowModifyShelfNumber;
        @SerializedName("shelf_number")
        public String shelfNumber;
        @SerializedName("allow_modify_pickup_code")
        public boolean canModify;
        @SerializedName("allow_quickly_inbound")
        public boolean allowQuicklyInbound;
        @SerializedName("check_result")
        public boolean checkResult;
        @SerializedName("sequence_rule")
        public Integer sequenceRule;
    }
}
