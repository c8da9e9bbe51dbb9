/*
 * Plain holder that pairs a crash or ANR time with the component name recorded for the process
 * start; both fields are public and can be changed freely.
 */
package com.valdanor.pinduoduo.apm.crash.data;

public class CrashOrAnrSimpleInfo {
    public long time;
    public String processStartCompName;

    public CrashOrAnrSimpleInfo(long time, String processStartCompName) {
        this.time = time;
        this.processStartCompName = processStartCompName;
    }
}
