/*
 * Decides whether a server-sent config applies now by combining an optional AB key with a start
 * and end time in seconds; subclasses inherit isConfigValid.
 */
package com.valdanor.pinduoduo.activity.base;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;

/**
 * 时间窗口AB配置基类
 */
public class DurationABConfig {
    /**
     * 开始时间，单位：秒，如果不配置，默认为0，0表示立卽生效
     */
    @SerializedName("start_time")
    protected long startTime;

    /**
     * 结束时间，单位：秒
     */
    @SerializedName("end_time")
    protected long endTime;

    /**
     * AB key
     */
    @SerializedName("ab")
    protected String ab;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * 当前时间点是否有效
     */
    private boolean isNowInDuration() {
        if (startTime < 0L || endTime < 0L) {
            return false;
        }
        // Milliseconds are cut to whole seconds so they compare with start_time and end_time.
        long now = TimeStamp.getRealLocalTimeV2() / 1000L;
        // Both ends are inclusive: with start 100 and end 200, now 200 passes and 201 fails; an
        // absent end_time stays 0, so the window then holds only when now is 0.
        return startTime <= now && now <= endTime;
    }

    /**
     * 判断AB Key
     */
    private boolean isAbValid() {
        if (TextUtils.isEmpty(ab)) {
            return true;
        }
        return AbTest.isTrue(ab, false);
    }

    public boolean isConfigValid() {
        // The AB check runs first, and && skips reading the clock when it fails.
        return isAbValid() && isNowInDuration();
    }
}
