/*
 * Response whose result wraps a single boolean value, false when result is sent without it.
 */
package com.valdanor.station.entity;

public class CommonHttpEntity extends StationBaseHttpEntity {
    public BooleanResult result;

    /**
     * Holds the boolean answer; read it only after checking that result is not null.
     */
    public class BooleanResult {
        public boolean value;
    }
}
