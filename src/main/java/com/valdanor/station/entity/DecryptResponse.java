/*
 * Response whose result carries a name and mobile number; result is null when the server omits it.
 */
package com.valdanor.station.entity;

public class DecryptResponse extends StationBaseHttpEntity {
    public DecryptInfo result;

    public static class DecryptInfo {
        public String name;
        public String mobile;
    }
}
