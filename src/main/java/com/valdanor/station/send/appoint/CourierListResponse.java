/*
 * Gson model for the courier list reply: data.couriers is read from all_sub_accept_emp_list, and
 * each CourierInfo carries a name, an id and a site id.
 */
package com.valdanor.station.send.appoint;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

/**
 * 员工列表响应
 */
public class CourierListResponse extends StationBaseHttpEntity {
    @SerializedName("data")
    public CourierListData data;

    public static class CourierInfo {
        /**
         * 员工名称
         */
        @SerializedName("emp_name")
        public String empName;
        /**
         * 员工id
         */
        @SerializedName("emp_id")
        public String empId;

        /**
         * 站点id
         */
        @SerializedName("org_id")
        public String orgId;

        /**
         * Used to build the local "全部" entry with an empty id; orgId stays null for entries built
         * this way.
         */
        public CourierInfo(String empName, String empId) {
            this.empName = empName;
            this.empId = empId;
        }
    }

    /**
     * 员工列表数据
     */
    public class CourierListData {
        /**
         * May be null or empty in a reply; CourierApi treats both the same, as no data.
         */
        @SerializedName("all_sub_accept_emp_list")
        public List<CourierInfo> couriers;

    }
}
