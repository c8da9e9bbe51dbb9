/*
 * Gson model for the filter options response. Its result holds one option list per filter, keyed
 * by JSON names that differ from the field names, plus a default in-cabinet start and end date.
 * The getters return the parsed values as they are, so a key missing from the JSON gives null.
 */
package com.valdanor.station.send_home;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.station_packet.entity.FilterStringEntity;

import java.util.List;

public class FilterResponse extends StationBaseHttpEntity {

    /**
     * Stays null when the response has no "result" key.
     */
    @SerializedName("result")
    private FilterResult result;

    public FilterResult getResult() {
        return result;
    }

    /**
     * Each list maps one JSON key to its FilterStringEntity options. For example, "wp" fills
     * wpFilters and "stay_days" fills stayDaysFilters.
     */
    public static class FilterResult {

        @SerializedName("aggregation_type")
        private List<FilterStringEntity> aggregationTypeFilters;

        @SerializedName("stay_days")
        private List<FilterStringEntity> stayDaysFilters;

        @SerializedName("settlement_type")
        private List<FilterStringEntity> settlementTypeFilters;

        @SerializedName("package_type")
        private List<FilterStringEntity> packageTypeFilters;

        @SerializedName("wp")
        private List<FilterStringEntity> wpFilters;

        @SerializedName("in_cabinet_time")
        private List<FilterStringEntity> inCabinetTimeFilters;

        /**
         * Both default dates are kept as the strings the server sends. They are not parsed or
         * checked.
         */
        @SerializedName("default_in_cabinet_start_date")
        private String defaultInCabinetStartDate;

        @SerializedName("default_in_cabinet_end_date")
        public String defaultInCabinetEndDate;

        public List<FilterStringEntity> getAggregationTypeFilters() {
            return aggregationTypeFilters;
        }

        public List<FilterStringEntity> getStayDaysFilters() {
            return stayDaysFilters;
        }

        public List<FilterStringEntity> getSettlementTypeFilters() {
            return settlementTypeFilters;
        }

        public List<FilterStringEntity> getPackageTypeFilters() {
            return packageTypeFilters;
        }

        public List<FilterStringEntity> getWpFilters() {
            return wpFilters;
        }

        public List<FilterStringEntity> getInCabinetTimeFilters() {
            return inCabinetTimeFilters;
        }

        public String getDefaultInCabinetStartDate() {
            return defaultInCabinetStartDate;
        }

        public String getDefaultInCabinetEndDate() {
            return defaultInCabinetEndDate;
        }
    }
}
