/*
 * Response whose result carries an integer type and a message string.
 */
package com.valdanor.station.communicated.entities;

import com.valdanor.station.entity.StationBaseHttpEntity;

public class CheckTelResponse extends StationBaseHttpEntity {
    public CheckTelResult result;

    public class CheckTelResult {
        public int type;
        public String msg;
    }
}
