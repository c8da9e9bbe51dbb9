/*
 * Models the JSON reply that lists organizations and their employees for picking a dispatcher.
 * Gson maps the snake_case keys through @SerializedName onto Result, which holds a pre-query flag
 * and a list of organizations. Each organization entry pairs its OrgInfo, a selected flag and its
 * employee entries, and each employee entry carries its own select flags and a tip.
 * DispatcherSelection is a separate flat holder with no JSON annotations.
 */
package com.valdanor.station.rural_scan_component.delivery.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

public class DispatcherListEntity extends StationBaseHttpEntity {
    public Result result;

    public static class DispatcherSelection {
        public String code;
        public String name;
        public String address;
        public String remark;
        public String phone;
        public boolean isEnabled;
        public boolean isChecked;
        public boolean isRequired;
        /**
         * Defaults to -1, which no list index takes, so a holder whose position was never set can
         * be told apart from row 0.
         */
        public int position = -1;
    }

    public class Result {
        @SerializedName("allow_pre_query")
        public boolean allowPreQuery;
        @SerializedName("org_infos")
        public List<OrgInfoTogether> orgInfoList;
    }

    public class OrgInfoTogether {
        @SerializedName("org_info")
        public OrgInfo orgInfo;
        @SerializedName("selected")
        public boolean selected;
        @SerializedName("emp_info_list")
        public List<EmpEntity> empList;
    }

    public class OrgInfo {
        @SerializedName("org_code")
        public String orgCode;
        @SerializedName("org_name")
        public String orgName;
    }

    public class EmpEntity {
        @SerializedName("emp_info")
        public EmpInfo empInfo;
        @SerializedName("can_select")
        public boolean canSelect; // 能否被选
        @SerializedName("selected") // 是否被选中
        public boolean selected;

        @SerializedName("common_tip")
        public String commonTip;
    }

    public class EmpInfo {
        @SerializedName("emp_name")
        public String empName;
        /**
         * The JSON key emp_no lands in the field empCode.
         */
        @SerializedName("emp_no")
        public String empCode;
    }
}
