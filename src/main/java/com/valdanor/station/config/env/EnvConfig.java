package com.valdanor.station.config.env;

import android.text.TextUtils;

import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.ServiceEnv;

/**
 * The backend environment requests go to: its type (ServiceEnv's env switch, 2 = test) and the API
 * base URL that relative request paths are put behind. Like the env switch, a stored
 * "api_base_url" in the startup switch store is honoured only in debug or silent builds.
 */
public class EnvConfig {

    public static int getEnvType() {
        return ServiceEnv.getEnv();
    }

    public static String getBaseUrl() {
        if (AppInfo.isDebugEnabled() || AppInfo.isSilent()) {
            String custom = ServiceEnv.startupSwitch.getString("api_base_url", "");
            if (!TextUtils.isEmpty(custom)) {
                return custom;
            }
        }
        return ServiceEnv.getApiBaseUrl();
    }
}
