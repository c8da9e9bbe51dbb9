/*
 * Gson model of a login reply whose only public accessor is getResult; of the nested result's
 * three fields, just weChatToken has a getter.
 */
package com.valdanor.station;

import com.google.gson.annotations.SerializedName;

public class WeChatLoginResponse {
    @SerializedName("errorMsg")
    private String errorMsg;
    @SerializedName("errorCode")
    private String errorCode;
    @SerializedName("success")
    private boolean success;
    @SerializedName("result")
    private WeChatLoginResult result;

    public WeChatLoginResult getResult() {
        return result;
    }
    
    /**
     * Non-static inner class, so each instance is tied to an enclosing response object.
     */
    public class WeChatLoginResult {
        @SerializedName("weChatToken")
        private String weChatToken;
        @SerializedName("user_id")
        private long userId;
        @SerializedName("token")
        private String token;

        public String getWeChatToken() {
            return weChatToken;
        }
    }
}
