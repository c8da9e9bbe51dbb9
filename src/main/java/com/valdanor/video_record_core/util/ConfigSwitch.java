/*
 * Reads a remote configuration switch as a boolean, treating a missing key as "false".
 */
package com.valdanor.video_record_core.util;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;

public class ConfigSwitch {

    public static boolean isConfigEnabled(String confKey) {
        return SafeCalls.parseBooleanSafely(RemoteConfig.getInstance().getStringWithDefault(confKey, "false"));
    }
}
