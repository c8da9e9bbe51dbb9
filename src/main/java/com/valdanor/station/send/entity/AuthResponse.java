/*
 * Response body whose data holds a single authenticate_url string; shared fields such as success
 * come from StationBaseHttpEntity.
 */
package com.valdanor.station.send.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class AuthResponse extends StationBaseHttpEntity {
    public AuthData data;

    public static class AuthData {
        @SerializedName("authenticate_url")
        public String authenticateUrl;
    }
}
