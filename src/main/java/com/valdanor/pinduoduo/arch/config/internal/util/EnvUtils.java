package com.valdanor.pinduoduo.arch.config.internal.util;

/**
 * Which process the config module runs in: the new generation's ConfigUtils asks these where the
 * old one asked MUtils.isMainProcess / isTitanProcess (canWorkInCurrentProcess = main, or titan
 * while main is not running).
 */
public class EnvUtils {

    public static boolean isDebugEnabled() {
        return ProcessUtils.isMainProcess();
    }

    public static boolean isTestEnabled() {
        return ProcessUtils.isTitanProcess();
    }
}
