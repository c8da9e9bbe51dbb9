package com.valdanor.basiccomponent.iris;

import com.melvetor.android.common.build.AppBuildConfig;

/**
 * Debug switch of the download stack: on in debug builds, where a missing or corrupt cache file
 * also drops its breakpoint record.
 */
public class IrisDebug {

    public static boolean isEnabled() {
        return "debug".equalsIgnoreCase(AppBuildConfig.buildType);
    }
}
