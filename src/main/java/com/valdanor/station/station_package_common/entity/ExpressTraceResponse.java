/*
 * Response wrapper mapping the JSON "result" object to an ExpressTraceEntity, which is read
 * through getExpressTrace.
 */
package com.valdanor.station.station_package_common.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class ExpressTraceResponse extends StationBaseHttpEntity {

    @SerializedName("result")
    private ExpressTraceEntity expressTrace;

    public ExpressTraceEntity getExpressTrace() {
        return expressTrace;
    }
}
