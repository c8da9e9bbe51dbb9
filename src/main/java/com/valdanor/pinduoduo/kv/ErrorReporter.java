package com.valdanor.pinduoduo.kv;

import java.util.Map;

/**
 * The factory passes null for throwable or extraInfoMaps at some stages. A so-load failure is
 * reported with a ModuleInfo named "init".
 */
public interface ErrorReporter {
    /**
     * @param stage         100: mmkv.so load error
     *                      110: MMKV open error
     *                      290: main-process-only module used in a sub process
     *                      300: sp error
     *                      340: Insufficient storage
     *                      500: module is invalid
     *                      501: context null
     */
    void onError(ModuleInfo moduleInfo, Throwable throwable, int stage, Map<String, String> extraInfoMaps);
}
