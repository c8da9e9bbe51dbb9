package com.valdanor.pinduoduo.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The promotion text the server sends with a price activity or a stacked coupon ("copy_writing").
 */
public class CopyWriting {
    @SerializedName("activity_copy_writing")
    private String activityCopyWriting;

    public String getActivityCopyWriting() {
        return activityCopyWriting;
    }
}
