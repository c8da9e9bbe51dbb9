/*
 * Holds one component's entry from a push instruction, adding push-only fields to the base
 * component info. Gson maps each field to its snake_case JSON key.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;

public class PushRemoteComponentInfo extends RemoteComponentInfo {

    /**
     * 推送所属的app版本范围
     */
    @SerializedName("min_app_version")
    public String minVersion = "-∞";
    /**
     * This is the upper bound of the app version range. Its default of +∞ leaves the range open
     * above.
     */
    @SerializedName("max_app_version")
    public String maxVersion = "+∞";

    // 推送指令中该组件的MD5
    @SerializedName("basic_info_md5")
    public String basicInfoMd5;

    @SerializedName("operation")
    public int operation;
}
