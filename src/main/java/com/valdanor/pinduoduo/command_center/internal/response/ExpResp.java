/*
 * Carries an experiment's version and its parameter value, both strings, under Gson keys.
 */
package com.valdanor.pinduoduo.command_center.internal.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ExpResp implements Serializable {

    /**
     * 实验版本号
     */
    @SerializedName("exp_ver")
    public String expVer;

    /**
     * 实验参数
     */
    @SerializedName("exp_val")
    public String expVal;
}
