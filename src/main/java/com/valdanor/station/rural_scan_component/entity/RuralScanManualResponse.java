/*
 * Response whose result is one ScanResultItemEntity.
 */
package com.valdanor.station.rural_scan_component.entity;

import com.valdanor.station.entity.StationBaseHttpEntity;

public class RuralScanManualResponse extends StationBaseHttpEntity {

    public ScanResultItemEntity result;
}
