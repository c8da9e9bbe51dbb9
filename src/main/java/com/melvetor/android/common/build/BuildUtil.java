package com.melvetor.android.common.build;

/**
 * Whether this is a debug build ({@link AppBuildConfig}) under the name these callers read.
 */
public class BuildUtil {
    public static final boolean isDebug = AppBuildConfig.isDebugBuild;
}
