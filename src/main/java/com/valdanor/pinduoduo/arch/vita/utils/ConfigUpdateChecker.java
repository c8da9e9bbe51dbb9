/*
 * Reports whether configuration has been updated in this process. A true answer is cached in a
 * volatile flag and not queried again, and an AB switch can force true.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;

public class ConfigUpdateChecker {

    private static volatile boolean updatedCurrentProcess = false;

    public static boolean isConfigUpdated() {
        if (AbTest.isTrue("vita_remove_config_updated_judge_7220", false)) {
            return true;
        }
        if (updatedCurrentProcess) {
            return true;
        }
        updatedCurrentProcess = Configuration.getInstance().isUpdatedCurrentProcess();
        return updatedCurrentProcess;
    }

}
