/*
 * Wrapper whose result field has no @SerializedName, so Gson fills it from the JSON key "result"
 * as a ScanResultItemEntity.
 */
package com.valdanor.station.rural_scan_component.scanIn.entity;

import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;

public class ScanInItemResponse extends StationBaseHttpEntity {
    public ScanResultItemEntity result;
}
