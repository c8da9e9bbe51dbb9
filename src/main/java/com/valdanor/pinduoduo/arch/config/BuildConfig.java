package com.valdanor.pinduoduo.arch.config;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.valdanor.pinduoduo.arch.config";
    public static final String BUILD_TYPE = "release";
    public static final String SCHEME = "https";

    public static final String DEFAULT_GATEWAY_DOMAIN = "https://cdn.example/app_config/v2/";
}
