/*
 * Gson-mapped response envelope with snake_case error code and message, a success flag, and the
 * raw result kept as an undecoded JsonElement.
 */
package com.valdanor.pinduoduo.foundation;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

@Deprecated
public class NetworkWrap {
    public class BaseResponse {
        @SerializedName("error_code")
        public long errorCode;
        @SerializedName("error_msg")
        public String errorMsg;
        public boolean success;
        public JsonElement result;
    }
}
