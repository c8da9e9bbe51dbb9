/*
 * Response with a mobile and receiver_name result plus a show_backend flag that reads false when
 * absent.
 */
package com.valdanor.station.entity;

public class RuralDecryptResponse extends StationBaseHttpEntity {
    public Result result;
    public boolean show_backend;

    public static class Result {
        public String mobile;
        public String receiver_name;
    }
}
