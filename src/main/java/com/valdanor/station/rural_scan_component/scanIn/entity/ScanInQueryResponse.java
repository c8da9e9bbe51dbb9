/*
 * Gson model for a query response. The JSON "result" object is read into the field queryResult,
 * which combines paging data with a type code, the current PickCodeRule, a pre-query flag and a
 * print type string.
 */
package com.valdanor.station.rural_scan_component.scanIn.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.rural_scan_component.entity.PickCodeRule;

import java.util.List;

public class ScanInQueryResponse extends StationBaseHttpEntity {

    @SerializedName("result")
    public QueryResult queryResult;

    public static class QueryResult {
        @SerializedName("total")
        public int total;

        /**
         * The field name differs from its key: "has_next" lands in hasMore.
         */
        @SerializedName("has_next")
        public boolean hasMore;

        @SerializedName("candidate_package_list")
        public List<ScanInPackageEntity> candidatePackageList;

        @SerializedName("type")
        public int type;

        /**
         * Parsed as the same PickCodeRule type used by the rule dialog.
         */
        @SerializedName("sequence_rule")
        public PickCodeRule sequenceRule;

        @SerializedName("allow_pre_query")
        public boolean allowPreQuery;

        @SerializedName("print_type")
        public String printType;
    }
}
