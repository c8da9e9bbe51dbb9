/*
 * Supplies app build, version, device and network identity; implementers may skip subType, which
 * has a default.
 */
package com.valdanor.pinduoduo.arch.vita.http;

public interface AppInfoProvider {

    String buildNo();

    String appVersion();

    default String subType(){
        return "";
    }

    long internalNo();

    String operator();

    String network();

    String channel();

    String deviceId();
}
