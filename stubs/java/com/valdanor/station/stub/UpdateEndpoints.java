package com.valdanor.station.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

/**
 * Endpoints of the update part: the app upgrade check and the patch check of the upgrade
 * service. Releases and patches are published into the server's tables ("app_releases",
 * "patches") with the publish endpoints, and each check answers from what is published.
 */
final class UpdateEndpoints {

    private UpdateEndpoints() {
    }

    static void install(final StationServer s) {
        // publish an app release: a JSON object as the app reads it (build_no, version, url, md5, ...)
        s.route("POST", "/api/app/v2/upgrade/publish", ex -> {
            JsonObject release = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            s.table("app_releases").put(release.get("build_no").getAsString(), release);
            ex.json(200, StationServer.ok(release));
        });
        // the upgrade check: the newest published release, or none; the app compares it with its own build
        s.route("POST", "/api/app/v2/upgrade", ex -> {
            JsonObject newest = null;
            for (JsonObject r : s.table("app_releases").values()) {
                if (newest == null || r.get("build_no").getAsLong() > newest.get("build_no").getAsLong()) {
                    newest = r;
                }
            }
            JsonObject answer = newest == null ? null : newest.deepCopy();
            if (answer != null) {
                answer.addProperty("server_time", System.currentTimeMillis() / 1000);
            }
            ex.json(200, answer == null ? new JsonObject() : answer);
        });
        // publish a patch: patch_type (0 whole-app, 3 efix), patch_version, url, md5, ...
        s.route("POST", "/api/app/v2/patch/publish", ex -> {
            JsonObject patch = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            s.table("patches").put(patch.get("type").getAsString() + "_" + patch.get("patch_version").getAsString(), patch);
            ex.json(200, StationServer.ok(patch));
        });
        // the patch check: for each patch type the app sends with its running version, the newest
        // published patch above it
        s.route("POST", "/api/app/v2/patch/upgrade", ex -> {
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            JsonArray answer = new JsonArray();
            JsonElement list = body.get("inner_pacth_list");
            if (list != null && list.isJsonArray()) {
                for (JsonElement e : list.getAsJsonArray()) {
                    JsonObject asked = e.getAsJsonObject();
                    int type = asked.get("patch_type").getAsInt();
                    long running = asked.get("patch_version").getAsLong();
                    JsonObject newest = null;
                    for (Map.Entry<String, JsonObject> p : s.table("patches").entrySet()) {
                        JsonObject patch = p.getValue();
                        if (patch.get("type").getAsInt() == type && patch.get("patch_version").getAsLong() > running
                                && (newest == null || patch.get("patch_version").getAsLong() > newest.get("patch_version").getAsLong())) {
                            newest = patch;
                        }
                    }
                    if (newest != null) {
                        answer.add(newest);
                    }
                }
            }
            ex.json(200, answer);
        });
    }
}
