/*
 * Gson fills this response's "result" object into CustomerListResult, which holds the total count
 * of receiving customers and their list; there is no logic, only public fields.
 */
package com.valdanor.station.rural_scan_component.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

public class RuralCustomerListEntity extends StationBaseHttpEntity {
    @SerializedName("result")
    public CustomerListResult result;

    public static class CustomerListResult {
        /**
         * 总收货用户数
         */
        @SerializedName("total")public int total;

        /**
         * 收货用户列表.
         */
        @SerializedName("customers")public List<RuralCustomerInfo> customers;
    }
}
