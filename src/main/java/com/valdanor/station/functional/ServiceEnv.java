/*
 * Chooses service hosts and URLs from a static env level set through setEnv. API hosts switch to
 * the alternate host when env is 2 or more, while the web, file and H5 getters switch only when
 * env is exactly 2. In debug or silent builds, getApiUrl first checks for a URL stored under
 * "api_base_url" in the startup key-value store. At level 2, getH5ProtocolHost asks a
 * StringProvider obtained through Router.
 */
package com.valdanor.station.functional;

import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.kv.StoreFactory;
import com.valdanor.core.kv.StoreManager;
import com.valdanor.router.Router;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.util.provider.StringProvider;

public class ServiceEnv {
    /**
     * Zero until setEnv runs; with the mixed comparisons, env 3 gets the alternate API hosts but
     * the default web, file and H5 hosts.
     */
    private static int env = 0;

    public static void setEnv(int e) {
        env = e;
        PLog.i("Station.ServiceEnvUtil", "evn:" + env);
    }

    public static int getEnv() {
        return env;
    }


    public static String getApiBaseUrl() {
        // The scheme is added here, whereas getApiHostByFlag returns a bare host.
        String host = getEnv() < 2 ? "station-api.example" : getDefaultApiHost();
        return getScheme() + host;
    }

    /**
     * Ignores env: true gives the default host and false the alternate one.
     */
    public static String getApiHostByFlag(boolean isDefault) {
        return isDefault ? "station-api.example" : getDefaultApiHost();
    }

    public static String getWebBaseUrl() {
        return ServiceEnv.getEnv() == 2 ? getScheme() + getLogisticsHost() : "https://station.example";
    }

    public static String getApiUrl() {
        // debug and silent builds: the API host setting points these calls (the image check's) too
        String custom = AppInfo.isDebugEnabled() || AppInfo.isSilent() ? startupSwitch.getString("api_base_url", "") : "";
        // An empty or missing stored value falls back to the env-based URL.
        if (!TextUtils.isEmpty(custom)) {
            return custom;
        }
        return getEnv() < 2 ? "https://api.example" : "https://api-alt.example";
    }

    public static String getApiHost() {
        return getEnv() < 2 ? "api.example" : "api-alt.example";
    }

    public static String getFileHost() {
        if (ServiceEnv.getEnv() == 2) {
            return "files-alt.example";
        }
        return "files.example";
    }


    private static String getScheme() {
        return "https://";
    }

    public static String getH5ProtocolHost() {
        if (ServiceEnv.getEnv() == 2) {
            String value = Router.build("htj_h5_protocol_host_provider").getModuleService(StringProvider.class).getValue();
            // A null from the provider becomes "", so callers always get a non-null string.
            return value != null ? value : "";
        }
        return "https://station.example";
    }

    public static String getDefaultApiHost() {
        // host assembled from pieces
        return "station-api-" + "al" + "t" + ".ex" + "amp" + "le";
    }

    public static String getOrionHost() {
        // host assembled from pieces
        return "route-api.intra" + ".ex" + "am" + "ple";
    }

    public static String getLogisticsHost() {
        // host assembled from pieces
        return "depot.intra" + ".ex" + "am" + "ple";
    }


    /**
     * Opened when the class initializes; getApiUrl reads the "api_base_url" override from it.
     */
    public static StoreFactory.Store startupSwitch = StoreManager.getInstance().getStore("pap_station_startup", true);
}
