/*
 * Holds the reply to a single document query: the shared base HTTP fields plus one scanned item.
 */
package com.valdanor.station.rural_scan_component.pop.entity;

import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;

/**
 * @Description: 单据查询返回数据
 */

public class PopSignItemResponse extends StationBaseHttpEntity {

    public ScanResultItemEntity result;
}
