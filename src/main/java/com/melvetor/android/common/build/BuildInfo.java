package com.melvetor.android.common.build;

/**
 * The build's version ({@link AppBuildConfig}) under the names these callers read.
 */
public class BuildInfo {

    public static String getVersion() {
        return AppBuildConfig.getVersionName();
    }

    public static String getBuildVersion() {
        return AppBuildConfig.getVersionName();
    }
}
