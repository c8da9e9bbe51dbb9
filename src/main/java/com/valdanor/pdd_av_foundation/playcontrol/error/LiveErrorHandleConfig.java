/*
 * Holds the live retry settings read from JSON: a total time limit in milliseconds under
 * max_end_time, and a list of delays, one per attempt, under retry_time_gap. The getters supply
 * defaults when values are absent, and toString prints both for logging.
 */
package com.valdanor.pdd_av_foundation.playcontrol.error;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A data class of live retry configuration
 */
public class LiveErrorHandleConfig {

    @SerializedName("max_end_time")
    private Long maxEndTime = 90000L;

    @SerializedName("retry_time_gap")
    private List<Long> retryTimeGap;

    public LiveErrorHandleConfig() {
    }

    public Long getMaxEndTime() {
        return maxEndTime;
    }

    public List<Long> getRetryTimeGap() {
        // When no list was set, five delays are created and stored, so later calls return that
        // same list; for example, the third attempt waits 8000 ms.
        if (retryTimeGap == null) {
            retryTimeGap = new ArrayList<>();
            retryTimeGap.add(2000L);
            retryTimeGap.add(4000L);
            retryTimeGap.add(8000L);
            retryTimeGap.add(8000L);
            retryTimeGap.add(8000L);
        }
        return retryTimeGap;
    }

    public String getRetryTimeString() {
        StringBuilder sb = new StringBuilder();
        // Reads the field directly, so a list that was never set yields an empty string rather
        // than the defaults.
        if (retryTimeGap != null) {
            Iterator<Long> iterator = NullSafeOps.safeIterator(retryTimeGap);
            while (iterator.hasNext()) {
                sb.append(", ").append(iterator.next());
            }
        }
        return sb.toString();
    }

    public void setMaxEndTime(Long maxEndTime) {
        this.maxEndTime = maxEndTime;
    }

    public void setRetryTimeGap(List<Long> retryTimeGap) {
        this.retryTimeGap = retryTimeGap;
    }

    @Override
    public String toString() {
        return "LiveErrorHandleConfig is {\n" +
                " retry_time_gap: " + getRetryTimeString()
                + " \nmax_end_time: " + getMaxEndTime()
                + " \n}";
    }
}
