/*
 * Remembers once the config center reports an update in this process. Until then, each call
 * queries it again, and a true result sticks.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import com.valdanor.pinduoduo.arch.vita.context.VitaContext;

public class ConfigUtils {

    private static volatile boolean hasConfigUpdatedInProcess = false;

    public static boolean hasConfigUpdatedInProcess() {
        if (hasConfigUpdatedInProcess) {
            return true;
        }
        hasConfigUpdatedInProcess = VitaContext.getConfigCenter().isConfigUpdatedCurrentProcess();
        return hasConfigUpdatedInProcess;
    }
}
