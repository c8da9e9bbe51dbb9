package com.valdanor.station.rural_scan_component.inventory.callback;

import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;

/**
 * 盘点-扫描回调
 */
public interface ScanItemCallback {

    /**
     * 扫描新单
     *
     * @param item 扫描出来的运单
     */
    void onScanItem(ScanResultItemEntity item);
}
