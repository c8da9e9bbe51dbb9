/*
 * Response whose result wraps a single boolean save_result flag in a nested class.
 */
package com.valdanor.station.push_repo.entity;

import com.valdanor.station.entity.StationBaseHttpEntity;

/**
 * 监控请求结果
 *
 */
public class MonitorResultEntity extends StationBaseHttpEntity {

    public MonitorResult result;

    public class MonitorResult {
        public boolean save_result;
    }
}
