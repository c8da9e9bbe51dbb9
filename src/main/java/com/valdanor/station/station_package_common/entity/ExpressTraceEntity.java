/*
 * Holds a package's logistics trace, a list of records that Gson fills from
 * "logistics_trace_list".
 */
package com.valdanor.station.station_package_common.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.BasePackageEntity;

import java.util.List;

public class ExpressTraceEntity {
    @SerializedName("logistics_trace_list")
    public List<BasePackageEntity.Record> logisticsTraceList;

}
