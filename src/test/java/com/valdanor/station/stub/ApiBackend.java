package com.valdanor.station.stub;

import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.util.StartupUtils;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/** For tests of the screens' API calls: the app's API host pointed at a fresh backend stand-in. */
public final class ApiBackend {

    private ApiBackend() {
    }

    /**
     * Starts the stand-in and points the API host setting (read in silent builds) at it, past the
     * first start's agreement: until then the start keeps device APIs (DNS answers too) shut.
     */
    public static StationServer start() throws IOException {
        StartupUtils.markNotFirstLaunch(RuntimeEnvironment.getApplication());
        StationServer server = StationServer.start();
        AppInfo.isSilent = true;
        ServiceEnv.startupSwitch.putString("api_base_url", server.baseUrl());
        return server;
    }

    public static void stop(StationServer server) {
        ServiceEnv.startupSwitch.putString("api_base_url", "");
        AppInfo.isSilent = false;
        server.stop();
    }
}
