/*
 * Gson fills these fields from a JSON reply by their serialized names: a success flag, an error
 * code and message, and a list of result items, each carrying a link URL, code, icon and name.
 */
package com.valdanor.station.login;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LoginResponse2 {
    @SerializedName("success")
    public boolean success;
    @SerializedName("error_code")
    public String errorCode;
    @SerializedName("error_msg")
    public String errorMsg;

    @SerializedName("result")
    private List<LoginItem> result;

    public class LoginItem {
        @SerializedName("link_url")
        public String linkUrl;
        @SerializedName("code")
        public String code;

        @SerializedName("icon")
        public String icon;
        @SerializedName("name")
        public String name;

        public String getCode() {
            return code;
        }
    }

}
