/*
 * Extends RemoteComponentInfo with Gson-mapped operation and use_url integers; isUseUrlDisabled is
 * true only when use_url equals 0.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;

public class V3RemoteComponentInfo extends RemoteComponentInfo {

    @SerializedName("operation")
    public int operation;

    @SerializedName("use_url")
    public int useUrl;

    public boolean isUseUrlDisabled() {
        return useUrl == 0;
    }
}
