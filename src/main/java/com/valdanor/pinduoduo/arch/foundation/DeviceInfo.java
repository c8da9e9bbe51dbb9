package com.valdanor.pinduoduo.arch.foundation;

/**
 * The device as request headers and params describe it.
 */
public interface DeviceInfo {
    String getPlatform();

    String getOsVersion();

    String getModel();

    String getBrand();

    String getScreen();

    String getOperator();

    String getNetworkType();
}
