package com.valdanor.station.common;

import com.google.gson.annotations.SerializedName;

/**
 * The body of a risk-control answer (error 40002003 / 54001): the token the verification page
 * needs.
 */
public class RiskEnitiy {
    @SerializedName("result")
    public RiskResult result;

    public static class RiskResult {
        @SerializedName(value = "verify_auth_token", alternate = {"verifyAuthToken"})
        public String verifyAuthToken;
    }
}
