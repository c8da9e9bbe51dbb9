/*
 * Holds an A/B result under Gson JSON keys: the current version string and the boolean values for
 * a true default and a false default.
 */
package com.valdanor.pinduoduo.command_center.internal.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AbTestResp implements Serializable {

    /**
     * 当前AB版本号
     */
    @SerializedName("ab_ver")
    public String abVer;

    /**
     * 默认值为true时的取值
     */
    @SerializedName("val_default_true")
    public boolean valDefaultTrue;

    /**
     * 默认值为false时的取值
     */
    @SerializedName("val_default_false")
    public boolean valDefaultFalse;
}
