package com.valdanor.pdd_av_foundation.common;

/**
 * A reading of this process's memory and CPU, as the player's timing report sends it.
 */
public class PerfStats {

    /**
     * Memory of this process in MB, split as the system's memory summary splits it.
     */
    public static class MemoryStats {
        public double javaHeap;
        public double nativeHeap;
        public double code;
        public double stack;
        public double graphics;
        public double privateOther;
        public double system;
        public double totalPss;
        public double total;
    }

    /**
     * CPU used by this process since the previous reading, in percent of one core.
     */
    public static class CpuStats {
        public double cpuUsage;
    }
}
