package com.valdanor.pinduoduo.process_stats.utils;

/**
 * A running process of the app: its name and pid.
 */
public class ProcInfo {

    public final String name;
    public final int pid;

    public ProcInfo(String name, int pid) {
        this.name = name;
        this.pid = pid;
    }

    @Override
    public String toString() {
        return name + "(" + pid + ")";
    }
}
