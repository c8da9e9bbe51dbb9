/*
 * Supplies app identity and install details: type, versions, channel, device id, install times.
 */
package com.android.efix;

public interface EfixEnvironment {
    AppType getAppType();

    int getVersionCode();

    String getVersionName();

    String getChannel();

    String getDeviceId();

    long getFirstInstallTime();

    long getLastUpdateTime();
}
