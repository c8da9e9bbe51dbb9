/*
 * Gson-mapped response for scan-in setup, with its data in a nested result object: paging fields,
 * candidate packages, a print type and a pick-code sequence rule.
 */
package com.valdanor.station.rural_scan_component.scanIn.entity;

import com.android.efix.EfixTag;
import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.rural_scan_component.entity.PickCodeRule;

import java.util.List;

public class ScanInInitResponse extends StationBaseHttpEntity {
    public static EfixTag efixTag;
    @SerializedName("result")
    public InitResult result;

    public class InitResult {
        public EfixTag efixTag;
        @SerializedName("allow_pre_query")
        public boolean allowPreQuery;
        @SerializedName("candidate_package_list")
        public List<ScanInPackageEntity> candidatePackageList;
        /**
         * Filled from the JSON key "has_next", though the field is named hasMore.
         */
        @SerializedName("has_next")
        public boolean hasMore;
        @SerializedName("print_type")
        public String printType;
        @SerializedName("sequence_rule")
        public PickCodeRule sequenceRule;
        /**
         * Filled from the JSON key "total"; when that key is absent, Gson leaves the default 0.
         */
        @SerializedName("total")
        public int total;
        @SerializedName("type")
        public int type;
    }
}
