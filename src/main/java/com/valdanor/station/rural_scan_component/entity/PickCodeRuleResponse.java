/*
 * Response body whose result carries the PickCodeRule list under sequence_rule_list; result or the
 * list stays null when absent.
 */
package com.valdanor.station.rural_scan_component.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

/**
 * 取件码规则接口返回
 */
public class PickCodeRuleResponse extends StationBaseHttpEntity {

    public Result result;

    public class Result {

        @SerializedName("sequence_rule_list")
        public List<PickCodeRule> sequenceRuleList;
    }
}
