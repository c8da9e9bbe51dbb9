package com.valdanor.station.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

/**
 * Endpoints of the update part: the app upgrade check, the patch check of the upgrade service and
 * the component (vita) queries. Releases, patches and components are published into the server's
 * tables ("app_releases", "patches", "components") with the publish endpoints, and each check
 * answers from what is published.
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
        // the upgrade check: the newest published release above the build the app sends, or none
        s.route("POST", "/api/app/v2/upgrade", ex -> {
            String asked = ex.params().get("build_no");
            long running = asked == null || asked.isEmpty() ? 0 : Long.parseLong(asked);
            JsonObject newest = null;
            for (JsonObject r : s.table("app_releases").values()) {
                if (r.get("build_no").getAsLong() > running
                        && (newest == null || r.get("build_no").getAsLong() > newest.get("build_no").getAsLong())) {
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
        // publish a component: a JSON object as the app reads it (cpnt_id, version, dir_name, url, signkey, ...)
        s.route("POST", "/api/app/v1/component/publish", ex -> {
            JsonObject comp = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            s.table("components").put(comp.get("cpnt_id").getAsString() + "@" + comp.get("version").getAsString(), comp);
            ex.json(200, StationServer.ok(comp));
        });
        // the component queries (background and manual): for each component the app sends with the
        // version it holds, the newest published version above it
        StationServer.Handler query = ex -> {
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            JsonArray latest = new JsonArray();
            JsonElement list = body.get("components");
            if (list != null && list.isJsonArray()) {
                for (JsonElement e : list.getAsJsonArray()) {
                    JsonObject asked = e.getAsJsonObject();
                    String id = asked.get("cpnt_id").getAsString();
                    String held = asked.has("version") && !asked.get("version").isJsonNull() ? asked.get("version").getAsString() : "0.0.0";
                    JsonObject newest = null;
                    for (JsonObject c : s.table("components").values()) {
                        if (id.equals(c.get("cpnt_id").getAsString()) && compareVersions(c.get("version").getAsString(), held) > 0
                                && (newest == null || compareVersions(c.get("version").getAsString(), newest.get("version").getAsString()) > 0)) {
                            newest = c;
                        }
                    }
                    if (newest != null) {
                        latest.add(newest);
                    }
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("latest", latest);
            ex.json(200, answer);
        };
        s.route("POST", "/api/app/v1/component/query", query);
        s.route("POST", "/api/app/v1/component/manual/query", query);
    }

    /** Dotted versions compared part by part as numbers ("1.10.0" > "1.9.3"); a missing part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? Long.parseLong(x[i].trim()) : 0;
            long q = i < y.length ? Long.parseLong(y[i].trim()) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }
}
