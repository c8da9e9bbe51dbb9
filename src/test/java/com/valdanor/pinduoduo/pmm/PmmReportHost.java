package com.valdanor.pinduoduo.pmm;

import android.app.Application;
import android.provider.Settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.event.ConfigDispatcher;
import com.valdanor.pinduoduo.arch.config.facade.ConfigFacade;
import com.valdanor.pinduoduo.remote_config_default_impl.MmkvConfigImpl;
import com.valdanor.station.stub.StationServer;
import com.valdanor.station.util.StartupUtils;

import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * For tests of what the app reports through PMM: points the started app's report host at the
 * backend stand-in, and finds a sent report there.
 */
public final class PmmReportHost {

    private PmmReportHost() {
    }

    /**
     * On the app as its start set it up: a phone's id and the first start's agreement accepted;
     * the native reporter is missing here, so its downgrade switch sends each report group
     * straight to the report host, whose setting
     * (pmm.request_config's origin_host) is stored and announced as the config fetcher does with a
     * verified config.
     */
    public static void pointAt(Application app, StationServer server) throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1d7c03e9b24f61");
        StartupUtils.markNotFirstLaunch(app);
        new MmkvConfigImpl("mango_ab", false).putString("ab_enable_downgrade_so_load_failed_5840",
                "{\"k\":\"ab_enable_downgrade_so_load_failed_5840\",\"v\":true,\"t\":1}");
        String requestConfig = "{\\\"origin_host\\\":\\\"" + server.host() + "\\\",\\\"report_scheme\\\":\\\"http\\\"}";
        RemoteConfig.getInstance();
        ConfigFacade.getInstance().setForceUpdate(true);
        Map<String, String> changed = ConfigFacade.getInstance().parseConfigMap(
                ("{\"configs\":{\"pmm.request_config\":{\"d\":\"" + requestConfig + "\"}}}").getBytes(StandardCharsets.UTF_8));
        ConfigDispatcher.getInstance().dispatchChangeEvent(changed.keySet());
    }

    /** The report group and the entry in it with this report id, once the host has them; nulls after 10 s. */
    public static JsonObject[] awaitReport(StationServer server, long reportId) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            for (JsonObject group : server.table("pmm_reports").values()) {
                for (JsonElement sent : group.getAsJsonArray("items")) {
                    JsonObject entry = sent.getAsJsonObject();
                    if (entry.has("cursor") && String.valueOf(reportId).equals(entry.get("cursor").getAsString())) {
                        return new JsonObject[]{group, entry};
                    }
                }
            }
            Thread.sleep(100);
        }
        return new JsonObject[2];
    }
}
