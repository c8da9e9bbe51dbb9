/*
 * The same response envelope, except that Gson also accepts camelCase keys for each error field
 * when reading; written JSON still uses the snake_case names.
 */
package com.valdanor.pinduoduo.foundation;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

public class NetworkWrapV2 {
    public class BaseResponse {
        @SerializedName(value = "error_code", alternate = "errorCode")
        public long errorCode;
        @SerializedName(value = "error_msg", alternate = "errorMsg")
        public String errorMsg;
        public boolean success;
        public JsonElement result;
    }
}
