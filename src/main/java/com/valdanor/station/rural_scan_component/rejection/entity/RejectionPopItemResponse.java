/*
 * Response for the single-number lookup: the base HTTP fields plus the scanned item in result.
 */
package com.valdanor.station.rural_scan_component.rejection.entity;

import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;

/**
 * 弹框加退件 查询单个单号信息
 */
public class RejectionPopItemResponse extends StationBaseHttpEntity {
    public ScanResultItemEntity result;
}
