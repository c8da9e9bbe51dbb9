package com.valdanor.station.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

/**
 * Outbound endpoints of the backend stand-in, on the "packages" table that inbound's scan-in fills:
 * the delivery detail of a parcel (send home), handing parcels out (status "out", with the device
 * and the hand-out time; only parcels still in the station) and marking a parcel returned (status
 * "returned").
 */
final class OutboundEndpoints {

    private OutboundEndpoints() {
    }

    static void install(final StationServer s) {
        // delivery detail of one parcel; can_out while it is in the station
        s.route("POST", "/api/orion/op/package/delivery/detail", ex -> {
            JsonObject p = s.table("packages").get(String.valueOf(ex.params().get("package_id")));
            if (p == null) {
                ex.json(200, StationServer.fail(40004, "package not found"));
                return;
            }
            JsonObject r = new JsonObject();
            synchronized (p) {
                for (String k : new String[]{"package_id", "waybill_code", "mobile", "customer_name", "wp_code", "wp_name",
                        "shelf_number", "pickup_code", "address"}) {
                    r.addProperty(k, str(p, k));
                }
                r.addProperty("waybill_status_desc", str(p, "status"));
                r.addProperty("can_out", inStation(p));
            }
            ex.json(200, StationServer.ok(r));
        });
        // hand out: every listed parcel still in the station goes out; true when all of them did
        s.route("POST", "/api/orion/op/cabinet/out/batch", ex -> {
            Map<String, String> params = ex.params();
            String ids = params.get("package_ids");
            if (ids == null || ids.isEmpty()) {
                ex.json(200, StationServer.fail(40001, "package ids missing"));
                return;
            }
            boolean all = true;
            for (JsonElement id : idList(ids)) {
                JsonObject p = s.table("packages").get(id.getAsString());
                if (p == null) {
                    all = false;
                    continue;
                }
                synchronized (p) {
                    if (!inStation(p)) {
                        all = false;
                        continue;
                    }
                    p.addProperty("status", "out");
                    p.addProperty("out_device", params.get("device"));
                    p.addProperty("out_time", System.currentTimeMillis());
                }
            }
            ex.json(200, StationServer.ok(all));
        });
        // returned: a parcel in the station goes back to the sender
        s.route("POST", "/api/orion/op/cabinet/out/return", ex -> {
            JsonObject p = s.table("packages").get(String.valueOf(ex.params().get("package_id")));
            if (p == null || !inStation(p)) {
                ex.json(200, StationServer.fail(40004, "package not found"));
                return;
            }
            synchronized (p) {
                p.addProperty("status", "returned");
                p.addProperty("return_reason", ex.params().get("reason"));
            }
            ex.json(200, StationServer.ok(true));
        });
    }

    private static JsonArray idList(String ids) {
        String text = ids.trim();
        if (text.startsWith("[")) {
            return JsonParser.parseString(text).getAsJsonArray();
        }
        JsonArray a = new JsonArray();
        for (String id : text.split(",")) {
            a.add(id.trim());
        }
        return a;
    }

    private static boolean inStation(JsonObject p) {
        String status = str(p, "status");
        return "in".equals(status) || "communicate".equals(status);
    }

    private static String str(JsonObject p, String key) {
        return p.has(key) && !p.get(key).isJsonNull() ? p.get(key).getAsString() : "";
    }
}
