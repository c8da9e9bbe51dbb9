/*
 * Collects the metrics for one network task: a list of per-attempt StTransMetricsData records,
 * task-wide totals, and open string and numeric maps.
 */
package com.valdanor.basiccomponent.pnet.jni.struct;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * StTaskMetricsData - 任务度量数据结构
 * 封装网络请求任务的性能度量数据，接收来自Native层上报的度量数据
 */
public class StTaskMetricsData {
    // StTransMetricsData循环重试的请求的度量数据
    public ArrayList<StTransMetricsData> transfers = new ArrayList<>();    // 传输度量数据列表，包含所有重试请求的度量数据
    public long totalCost = 0;                                                // 总耗时（毫秒），请求从发起到完成的总时间
    public long nativeEndTs = 0;                                              // Native层结束时间戳

    /**
     * Both maps and the transfers list start empty rather than null, so readers can add or iterate
     * without null checks; the per-transfer maps start as null instead.
     */
    public HashMap<String, String> extra = new HashMap<String, String>();     // 额外的度量数据，字符串类型，存放整个请求的信息
    public HashMap<String, Long> values = new HashMap<String, Long>();        // 数值类型的度量数据，做一些数值统计，比如累加、平均、最大、最小等

    /**
     * 转换为字符串，返回任务度量数据的字符串表示
     * @return 包含任务度量数据的字符串
     */
    @Override
    public String toString() {
        // Prints each transfer through its own toString, so the output grows with the number of
        // attempts.
        StringBuffer buffer = new StringBuffer();
        buffer.append("StTaskMetricsData{");
        buffer.append("transfers=").append(transfers);
        buffer.append(", totalCost=").append(totalCost);
        buffer.append(", nativeEndTs=").append(nativeEndTs);
        buffer.append(", extra=").append(extra);
        buffer.append(", values=").append(values);
        buffer.append('}');
        return buffer.toString();
    }
}
