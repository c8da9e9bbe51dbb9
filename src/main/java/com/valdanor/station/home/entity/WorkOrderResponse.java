/*
 * Response model whose result carries a jump URL and an integer code.
 */
package com.valdanor.station.home.entity;

import com.valdanor.station.entity.StationBaseHttpEntity;

public class WorkOrderResponse extends StationBaseHttpEntity {
    public static class WorkOrderResult {
        public String jump_url;
        public int code;
    }

    public WorkOrderResult result;
}
