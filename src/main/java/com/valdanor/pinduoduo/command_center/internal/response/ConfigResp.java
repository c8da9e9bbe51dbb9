/*
 * Carries the current config version and a result string under Gson keys.
 */
package com.valdanor.pinduoduo.command_center.internal.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ConfigResp implements Serializable {

    /**
     * 当前配置版本号
     */
    @SerializedName("config_ver")
    public String configVer;

    /**
     * 结果
     */
    @SerializedName("result")
    public String result;
}
