/*
 * Response whose result lists shipping companies as WpEntity items under shipping_info_list.
 */
package com.valdanor.station.rural_scan_component.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.entity.WpEntity;

import java.util.List;

/**
 * 获取物流公司列表接口
 */
public class RuralWpListEntity extends StationBaseHttpEntity {

    public Result result;

    /**
     * Inner class; result and wpList stay null when absent.
     */
    public class Result {

        @SerializedName("shipping_info_list")
        public List<WpEntity> wpList;
    }
}
