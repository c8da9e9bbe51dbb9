package com.valdanor.station.rural_scan_component.inventory.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * <p>
 * 入库盘点类型初始化Response
 */
public class InvTypeInitResponse extends InvBaseResponse {
    /**
     * 执行结果
     */
    @SerializedName("result")
    public Result result;

    /**
     * 响应结果field bean
     */
    public static class Result {
        /**
         * result字段包含的入库盘点类型列表
         */
        @SerializedName("support_invck_type_list")
        public List<Integer> supportInvckTypeList;

        /**
         * 库存数量
         */
        @SerializedName("stock_num")
                public int stockNum;

    }
}
