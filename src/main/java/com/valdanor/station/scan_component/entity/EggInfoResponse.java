/*
 * Response model without annotations, so Gson matches the JSON keys "result" and "station_code" by
 * field name.
 */
package com.valdanor.station.scan_component.entity;

import com.valdanor.station.entity.StationBaseHttpEntity;

public class EggInfoResponse extends StationBaseHttpEntity {

    public EggInfoResult result;

    public class EggInfoResult{

        public String station_code;
    }
}
