/*
 * Reply envelope whose result carries one scanned item beside the shared base HTTP fields.
 */
package com.valdanor.station.rural_scan_component.delivery.entity;

import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;

public class ScanDeliveryItemResponse extends StationBaseHttpEntity {
    public ScanResultItemEntity result;
}
