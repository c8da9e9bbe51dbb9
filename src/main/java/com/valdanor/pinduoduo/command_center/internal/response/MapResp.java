/*
 * Carries a string-to-string result map under the Gson key "result".
 */
package com.valdanor.pinduoduo.command_center.internal.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

public class MapResp implements Serializable {

    /**
     * 结果
     */
    @SerializedName("result")
    public Map<String, String> result;
}
