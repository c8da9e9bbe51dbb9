/*
 * Per-sub-tab task totals that TaskListData exposes as subTabInfo. All three counts are Strings,
 * so a missing key gives null rather than 0.
 */
package com.valdanor.station.send.entity;

import com.google.gson.annotations.SerializedName;

public class TabTaskCount {
    /**
     * 全部
     */
    @SerializedName("total_task_num")
    public String totalTaskNum;

    /**
     * 上门
     */
    @SerializedName("home_task_num")
    public String homeTaskNum;

    /**
     * 邮寄
     */
    @SerializedName("post_task_num")
    public String postTaskNum;

}
