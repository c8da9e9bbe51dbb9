/*
 * Carries the data from a successful scan: the scanned items, and the customer they belong to.
 */
package com.valdanor.station.rural_scan_component.pop.entity;

import com.valdanor.station.rural_scan_component.entity.RuralCustomerInfo;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;

import java.util.List;

/*
 * 扫码成功的信息
 */
public class PopSignScanInfo {
    public List<ScanResultItemEntity> scanResults;//扫描结果
    public RuralCustomerInfo customerInfo;
    /**
     * Starts at zero, and nothing here keeps it matched to the size of scanResults.
     */
    public int count = 0;//扫描件数
}
