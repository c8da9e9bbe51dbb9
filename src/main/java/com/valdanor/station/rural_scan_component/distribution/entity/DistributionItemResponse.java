/*
 * Holds one ScanResultItemEntity as the result payload, on top of the StationBaseHttpEntity
 * fields.
 */
package com.valdanor.station.rural_scan_component.distribution.entity;

import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;

public class DistributionItemResponse extends StationBaseHttpEntity {

    public ScanResultItemEntity result;
}
