package com.valdanor.pinduoduo.kv;

import java.util.Map;

public interface TimingReporter {
    /**
     * The factory reports stage 61 with the MMKV open time in milliseconds.
     */
    void onTimeCost(ModuleInfo module, int stage, long timeCost, Map<String, String> extraInfoMaps);
}
