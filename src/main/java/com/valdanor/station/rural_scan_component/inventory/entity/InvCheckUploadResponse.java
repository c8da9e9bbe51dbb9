package com.valdanor.station.rural_scan_component.inventory.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.rural_scan_component.entity.ScanUploadItemEntity;

import java.util.List;

/**
 * <p>
 * 盘点结果提交响应类
 */
public class InvCheckUploadResponse extends StationBaseHttpEntity {
    /**
     * 执行结果
     */
    public Result result;

    /**
     * 响应结果filed bean
     */
    public class Result {
        /**
         * 是否需要打印盘点结果单
         */
        @SerializedName("need_print")
        public boolean needPrint;

        /**
         * 需要打印盘点结果单列表
         */
        @SerializedName("print_list")
        public List<ScanUploadItemEntity> printList;

        /**
         * 本次盘点失败的单号列表
         */
        @SerializedName("fail_list")
        public List<ScanUploadItemEntity> failList;
    }
}
