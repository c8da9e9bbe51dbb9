/*
 * Gson model whose result.sequenceRule holds the PickCodeRule under "sequence_rule", the same rule
 * type that PickUpRuleViewHolder renders.
 */
package com.valdanor.station.rural_scan_component.scanIn.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.rural_scan_component.entity.PickCodeRule;

public class ScanInPickCodeResponse extends StationBaseHttpEntity {

    @SerializedName("result")
    public PickUpCodeSettingResult result;

    public class PickUpCodeSettingResult{
        @SerializedName("sequence_rule")
        public PickCodeRule sequenceRule;
    }
}
