/*
 * Response whose result wraps a single boolean, false when absent.
 */
package com.valdanor.station.rural_scan_component.entity;

import com.valdanor.station.entity.StationBaseHttpEntity;

/**
 * 监控上报返回实体
 */
public class RuralMonitorResultEntity extends StationBaseHttpEntity {

    public MonitorResult result;

    public class MonitorResult {
        public boolean result;
    }
}
