/*
 * Gson model of a login reply: success flag, string error code and message, plus a nested result
 * carrying the numeric user id and token. Fields are private and read only through getters, and
 * result may be null when the reply has no "result" object.
 */
package com.valdanor.station;

import com.google.gson.annotations.SerializedName;

public class LoginResponse2 {
    @SerializedName("errorMsg")
    private String errorMsg;
    @SerializedName("errorCode")
    private String errorCode;
    @SerializedName("success")
    private boolean success;
    @SerializedName("result")
    private LoginResult result;

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public boolean isSuccess() {
        return success;
    }

    public LoginResult getResult() {
        return result;
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing LoginResponse2.
     */
    public class LoginResult {
        @SerializedName("userId")
        private long userId;
        @SerializedName("token")
        private String token;

        public long getUserId() {
            return userId;
        }

        public String getToken() {
            return token;
        }
    }
}
