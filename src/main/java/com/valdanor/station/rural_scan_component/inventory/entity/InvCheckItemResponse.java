/*
 * Response to a single inventory scan, with the scanned waybill item in result.
 */
package com.valdanor.station.rural_scan_component.inventory.entity;

import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;

/**
 * 扫描盘点响应
 */
public class InvCheckItemResponse extends StationBaseHttpEntity {
    public ScanResultItemEntity result;
}
