package com.melvetor.android.common.build;

/**
 * Build switches ({@link AppBuildConfig}) under the names these callers read.
 */
public class BuildFlags {
    public static final boolean DEBUG = AppBuildConfig.isDebugBuild;
    /**
     * Special-ROM checks are on; whether the ROM is special is then up to the check itself.
     */
    public static final boolean romCheckEnabled = true;
}
