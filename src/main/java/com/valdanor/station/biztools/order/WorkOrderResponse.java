/*
 * Response body for the enablement queries, with a code and a jump_url under result.
 */
package com.valdanor.station.biztools.order;

import com.valdanor.station.entity.StationBaseHttpEntity;

public class WorkOrderResponse extends StationBaseHttpEntity {
    public WorkOrderResult result;

    public static class WorkOrderResult{
        public int code;
        public String jump_url;
    }

}
