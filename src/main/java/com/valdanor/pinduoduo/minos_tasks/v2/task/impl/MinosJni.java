/*
 * Static bridge to native code. It collects SoC info and offers create, run and destroy entry
 * points for the PNN model task and the CPUCoreMarkPro task, each run returning a float. Callers
 * pass JSON configs or plain parameters straight through.
 */
package com.valdanor.pinduoduo.minos_tasks.v2.task.impl;

import java.util.Map;

import org.json.JSONObject;

public class MinosJni {

    /**
     * Passes the four caller-owned maps unchanged to the private native method.
     */
    public static void getFullSoCInfo(Map<String, String> cpuInfo, Map<String, String> memInfo, Map<String, Float> cpuFreq, Map<String, Long> coreTypes) {
        getFullSoCInfoNative(cpuInfo, memInfo, cpuFreq, coreTypes);
    }

    private static native void getFullSoCInfoNative(Map<String, String> cpuInfo, Map<String, String> memInfo, Map<String, Float> cpuFreq, Map<String, Long> coreTypes);

    public static native void onDestroyPNNModelTask();

    public static native boolean onCreatePNNModelTask(JSONObject nnConfig);

    public static native float runPNNModelTask(JSONObject runTime);

    public static native float runInstruction(JSONObject opConfig);

    public static native boolean onCreateCPUCoreMarkProTask(String type, int seconds, int iterations, int threads);

    public static native float runCPUCoreMarkProTask();

    public static native void onDestroyCPUCoreMarkProTask();
}
