package com.valdanor.station.stub;

import com.google.gson.JsonObject;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.util.StartupUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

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

    /** A town station's account (type 1, business type 1, status 1) in the stand-in's accounts table. */
    public static JsonObject stationAccount(StationServer server, String uid, String mobile, String password, String name, String orgCode) {
        JsonObject account = new JsonObject();
        account.addProperty("uid", uid);
        account.addProperty("mobile", mobile);
        account.addProperty("password", password);
        account.addProperty("name", name);
        account.addProperty("org_code", orgCode);
        account.addProperty("type", 1);
        account.addProperty("business_type", 1);
        account.addProperty("status", 1);
        server.table("accounts").put(mobile, account);
        return account;
    }

    /** Runs the main looper until a logged message holds the given text or the time is up; tells whether one does. */
    public static boolean awaitLog(String text, long millis) throws InterruptedException {
        BooleanSupplier logged = () -> ShadowLog.getLogs().stream().anyMatch(item -> item.msg != null && item.msg.contains(text));
        await(logged, millis);
        return logged.getAsBoolean();
    }

    /** Runs the main looper until done holds or the time is up. */
    public static void await(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
