package com.valdanor.station.biztools.upload;

import com.valdanor.pinduoduo.common.upload.interfaces.HostProvider;
import com.valdanor.station.functional.ServiceEnv;

public class ConfigProvider implements HostProvider {
    @Override
    public String getHost() {
        // The unlogged host uses the same API host as the logged-in one.
        return ServiceEnv.getApiHost();
    }

    @Override
    public String getUnLoginHost() {
        return ServiceEnv.getApiHost();
    }

    @Override
    public String getBackupHost() {
        // File host serves as the fallback when the main host fails.
        return ServiceEnv.getFileHost();
    }
}
