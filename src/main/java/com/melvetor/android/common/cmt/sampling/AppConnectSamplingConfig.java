/*
 * Gson model for connection sampling: a user list read from user_ignore_sampling and a nested
 * AppConnectConfig, each left null when its JSON key is missing.
 */
package com.melvetor.android.common.cmt.sampling;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AppConnectSamplingConfig {
    @SerializedName("user_ignore_sampling")
    private List<String> userIgnoreSamplingList;//白名单用户

    @SerializedName("app_connect_config")
    private AppConnectConfig appConnectConfig;

    public List<String> getUserIgnoreSamplingList() {
        return userIgnoreSamplingList;
    }

    public AppConnectConfig getAppConnectConfig() {
        return appConnectConfig;
    }
}
