/*
 * Declares queries for device, operating system, carrier and network details, plus constants for
 * the platform name and a placeholder value.
 */
package com.valdanor.pinduoduo.arch.foundation;

import android.util.Pair;

@SuppressWarnings("unused")
public interface DeviceTools {
    String PLATFORM = "Android";
    String UNKNOWN = "UNKNOWN"; // 无效数据的替代字符串

    @Deprecated Pair<String, String> xInfo();
    String operator();
    String resolution();
    String brand();
    String model();
    String platform();
    String oSVersion();
    String simpleNetworkString();
    boolean isConnectedOrConnecting();
}
