/*
 * Gson model that reads one "rule_regex" string from the JSON result object.
 */
package com.valdanor.station.rural_scan_component.scanIn.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class ScanInPickCodeSaveResponse extends StationBaseHttpEntity {

    @SerializedName("result")
    public PickUpCodeSaveResult result;

    public class PickUpCodeSaveResult{
        @SerializedName("rule_regex")
        public String ruleRegex;
    }
}
