/*
 * HTTP response entity whose result holds one scanned item, alongside the fields
 * StationBaseHttpEntity provides.
 */
package com.valdanor.station.rural_scan_component.move.entity;

import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;

public class MoveRepoItemResponse extends StationBaseHttpEntity {

    public ScanResultItemEntity result;
}
