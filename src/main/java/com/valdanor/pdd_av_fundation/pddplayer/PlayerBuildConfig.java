/*
 * Compile-time build constants for the player package, fixed to a release, non-debug build.
 */
package com.valdanor.pdd_av_fundation.pddplayer;

public final class PlayerBuildConfig {
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String PACKAGE_NAME = "com.valdanor.pdd_av_fundation.pddplayer";
}
