/*
 * Reads ART runtime statistics through Debug.getRuntimeStats and copies eight GC entries into a
 * GcInfo snapshot. toString prints that snapshot one entry per line. Each value is looked up
 * through NullSafeOps.safeMapGet and stored as the string it returns, not parsed.
 */
package com.valdanor.pinduoduo.apm.common.utils;

import android.os.Build;
import android.os.Debug;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Map;

public class GcStats {

    /**
     * Values can only be set, not read back, so toString is the one way to get them out.
     */
    public static class GcInfo { 
        private String gcCount;
        private String gcTime;
        private String bytesAllocated;
        private String bytesFreed;
        private String blockingGcCount;
        private String blockingGcTime;
        private String gcCountRateHistogram;
        private String blockingGcCountRateHistogram;
        public void setGcCount(String gcCount) {
            this.gcCount = gcCount;
        }

        public void setGcTime(String gcTime) {
            this.gcTime = gcTime;
        }
        public void setBytesAllocated(String bytesAllocated) {
            this.bytesAllocated = bytesAllocated;
        }
        public void setBytesFreed(String bytesFreed) {
            this.bytesFreed = bytesFreed;
        }
        public void setBlockingGcCount(String blockingGcCount) {
            this.blockingGcCount = blockingGcCount;
        }
        public void setBlockingGcTime(String blockingGcTime) {
            this.blockingGcTime = blockingGcTime;
        }
        public void setGcCountRateHistogram(String gcCountRateHistogram) {
            this.gcCountRateHistogram= gcCountRateHistogram;
        }
        public void setBlockingGcCountRateHistogram(String blockingGcCountRateHistogram) {
            this.blockingGcCountRateHistogram = blockingGcCountRateHistogram;
        }
        @Override
        public String toString(){
            // Each entry prints as "key : value", and a field never set prints as "null". The last
            // line has no trailing newline.
            StringBuilder builder = new StringBuilder();
            builder.append("GcInfo :\n");
            builder.append("art.gc.gc-count : ").append(gcCount).append("\n");
            builder.append("art.gc.gc-time : ").append(gcTime).append("\n");
            builder.append("art.gc.bytes-allocated : ").append(bytesAllocated).append("\n");
            builder.append("art.gc.bytes-freed : ").append(bytesFreed).append("\n");
            builder.append("art.gc.blocking-gc-count : ").append(blockingGcCount).append("\n");
            builder.append("art.gc.blocking-gc-time : ").append(blockingGcTime).append("\n");
            builder.append("art.gc.gc-Count-rate-histogram : ").append(gcCountRateHistogram).append("\n");
            builder.append("art.gc.blocking-gc-count-rate-histogram : ").append(blockingGcCountRateHistogram);
            return builder.toString();
        }
    }


    public static GcInfo getGcStats(){
        // Debug.getRuntimeStats exists only from API 23 (M), so older systems get null instead of
        // a snapshot.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        // The map is read once, so all eight fields come from the same moment.
        Map<String, String> map = Debug.getRuntimeStats();
        GcInfo gcInfo = new GcInfo();
        gcInfo.setGcCount(NullSafeOps.safeMapGet(map, "art.gc.gc-count"));
        gcInfo.setGcTime(NullSafeOps.safeMapGet(map, "art.gc.gc-time"));
        gcInfo.setBytesAllocated(NullSafeOps.safeMapGet(map, "art.gc.bytes-allocated"));
        gcInfo.setBytesFreed(NullSafeOps.safeMapGet(map, "art.gc.bytes-freed"));
        gcInfo.setBlockingGcCount(NullSafeOps.safeMapGet(map, "art.gc.blocking-gc-count"));
        gcInfo.setBlockingGcTime(NullSafeOps.safeMapGet(map, "art.gc.blocking-gc-time"));
        gcInfo.setGcCountRateHistogram(NullSafeOps.safeMapGet(map, "art.gc.gc-count-rate-histogram"));
        gcInfo.setBlockingGcCountRateHistogram(NullSafeOps.safeMapGet(map, "art.gc.blocking-gc-count-rate-histogram"));
        return gcInfo;
    }
}
