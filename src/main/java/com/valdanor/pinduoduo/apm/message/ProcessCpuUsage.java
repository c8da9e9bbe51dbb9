/*
 * One CPU usage figure for a start/end range, serialized under the keys start, end and cpu_usage.
 * Its public fields are set together by the constructor.
 */
package com.valdanor.pinduoduo.apm.message;

import com.google.gson.annotations.SerializedName;

public class ProcessCpuUsage {
    @SerializedName("start")
    public long startTime;
    @SerializedName("end")
    public long endTime;

    @SerializedName("cpu_usage")
    public long cpuUsage;
    public ProcessCpuUsage(long startTime, long endTime, long cpuUsage) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.cpuUsage = cpuUsage;
    }
}
