/*
 * Holds one GC snapshot: a timestamp fixed at construction plus optional GC statistics and runtime
 * memory info set afterwards, and prints them as a text block.
 */
package com.valdanor.pinduoduo.apm.gctrace;

import com.valdanor.pinduoduo.apm.common.utils.CommonUtil;
import com.valdanor.pinduoduo.apm.common.utils.GcStats;
import com.valdanor.pinduoduo.apm.common.utils.MemoryUtils;

public class GcInfoRecord {

    private long timestamp;

    private GcStats.GcInfo gcInfo;

    private MemoryUtils.RuntimeMemoryInfo runtimeMemoryInfo;

    public GcInfoRecord(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setGcInfo(GcStats.GcInfo gcInfo) {
        this.gcInfo = gcInfo;
    }

    public void setRuntimeMemoryInfo(MemoryUtils.RuntimeMemoryInfo runtimeMemoryInfo) {
        this.runtimeMemoryInfo = runtimeMemoryInfo;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Only the time line always appears; the GC and memory parts are left out while their
        // fields are null, so a record with both off prints just the time.
        sb.append("time: ").append(CommonUtil.formatDateTime(getTimestamp())).append("\n");

        if (gcInfo != null) {
            sb.append(gcInfo).append("\n");
        }

        if (runtimeMemoryInfo != null) {
            sb.append("Runtime Memory Info:\n").append(runtimeMemoryInfo);
        }

        return sb.toString();
    }
}
