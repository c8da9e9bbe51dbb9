/*
 * Response whose result holds a light_time value and a list of texts; Gson leaves result null when
 * absent.
 */
package com.valdanor.station.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LightTipEntity extends StationBaseHttpEntity {
    @SerializedName("result")
    public LightResultDTO result;

    /**
     * lightTime reads 0 and textList stays null when their keys are missing.
     */
    public static class LightResultDTO {
        /**
         * 多少时间关闭灯提示
         */
        @SerializedName("light_time")
        public int lightTime;
        /**
         * 文字列表
         */
        @SerializedName("text_list")
        public List<String> textList;
    }

}
