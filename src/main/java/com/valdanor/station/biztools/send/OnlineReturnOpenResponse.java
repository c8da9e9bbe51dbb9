/*
 * Response entity that adds a result object holding a single guide_lego_url string.
 */
package com.valdanor.station.biztools.send;

import com.valdanor.station.entity.StationBaseHttpEntity;

/**
 * @desc 在线退货
 */

public class OnlineReturnOpenResponse extends StationBaseHttpEntity {

    public Result  result;
    public static class Result {
        public String guide_lego_url;
    }
}
