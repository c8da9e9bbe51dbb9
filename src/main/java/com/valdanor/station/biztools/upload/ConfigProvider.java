/*
 * Supplies upload hosts: the API host for logged-in and logged-out uploads and the file host as
 * the backup.
 */
package com.valdanor.station.biztools.upload;

import android.net.Uri;

import com.valdanor.pinduoduo.common.upload.interfaces.HostProvider;
import com.valdanor.station.config.env.EnvConfig;
import com.valdanor.station.functional.ServiceEnv;

public class ConfigProvider implements HostProvider {
    @Override
    public String getHost() {
        return orApiHostSetting(ServiceEnv.getApiHost());
    }

    @Override
    public String getUnLoginHost() {
        return orApiHostSetting(ServiceEnv.getApiHost());
    }

    @Override
    public String getBackupHost() {
        return orApiHostSetting(ServiceEnv.getFileHost());
    }

    /** The API host setting (EnvConfig's "api_base_url") moves the upload hosts with the API calls. */
    private static String orApiHostSetting(String host) {
        String base = EnvConfig.getBaseUrl();
        // All three hosts are replaced by the authority of EnvConfig's base URL whenever it
        // differs from ServiceEnv's API base URL. Example: a base URL naming a host with port 8443
        // makes every getter return that host:port string.
        return base.equals(ServiceEnv.getApiBaseUrl()) ? host : Uri.parse(base).getEncodedAuthority();
    }
}
