/*
 * Response shape for a scan result: a success flag, an error code and message, and a Result
 * holding the code, image URL, timings and corner Location.
 */
package com.valdanor.station.biztools;

import java.util.List;

public class PdaScanInfoEntity {
    public Result result;
    public String errorMsg;
    public int errorCode;

    public boolean success;

    /**
     * Non-static, so each Location needs an enclosing PdaScanInfoEntity instance.
     */
    public class Location {

        public List<Double> topLeft;
        public List<Double> topRight;
        public List<Double> bottomLeft;
        public List<Double> bottomRight;
    }

    public static class Result {

        public Location location;
        public String code;
        public String imageUrl;
        public List<Long> duration;
    }
}
