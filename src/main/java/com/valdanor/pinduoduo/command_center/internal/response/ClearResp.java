/*
 * Reports a clear operation as a list of components, each with its id and its version string
 * before and after clearing, under Gson keys.
 */
package com.valdanor.pinduoduo.command_center.internal.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ClearResp implements Serializable{

    /**
     * 结果
     */
    @SerializedName("result")
    public List<ComponentVersion> results;

    /**
     * One entry of the result list; all three fields are plain strings.
     */
    public static class ComponentVersion implements Serializable {
        /**
         * 组件ID
         */
        @SerializedName("comp_id")
        public String compId;

        /**
         * 清除前版本号
         */
        @SerializedName("ver_before_clear")
        public String verBeforeClear;

        /**
         * 清除后版本号
         */
        @SerializedName("ver_after_clear")
        public String verAfterClear;
    }
}
