package com.melvetor.android.common.build;

/**
 * The build's facts ({@link AppBuildConfig}) under the names these callers read.
 */
public class AppBuildInfo extends AppBuildConfig {
    public static final boolean DEBUG = AppBuildConfig.isDebugBuild;
    /**
     * The main process, named after the package.
     */
    public static final String PROCESS_NAME = AppBuildConfig.packageName;
    /**
     * The targetSdkVersion the manifest declares.
     */
    public static final int targetSdkVersion = 34;
}
