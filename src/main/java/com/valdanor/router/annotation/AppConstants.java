/*
 * Compile-time constants for this package: its name, a release build type, and debugging turned
 * off.
 */
package com.valdanor.router.annotation;

public final class AppConstants {
    public static final String PACKAGE_NAME = "com.valdanor.router.annotation";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
}
