package com.valdanor.station.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;

/**
 * Inbound endpoints of the backend stand-in: scanning parcels in (stored in the "packages" table
 * with their shelf and pickup code, status "in"; parcels that need the addressee told first get
 * status "communicate" and are counted), the addressee search by code (waybill, mobile, its last
 * four digits or pickup code; without a code the addressees holding several parcels), a parcel's
 * detail, the inventory check of a waybill, the parcels and shelves not counted yet, a shelf
 * confirmed as checked, moving a parcel to another shelf, and the failed arrival/sending pushes
 * (listed by carrier, type and time; pushed again, they leave the list).
 */
final class InboundEndpoints {

    private InboundEndpoints() {
    }

    static void install(final StationServer s) {
        // scan in: store the parcel (a waybill already in the station is refused)
        s.route("POST", "/api/orion/op/cabinet/in/new", ex -> scanIn(s, ex, "in"));
        s.route("POST", "/api/orion/op/communicated/create/new", ex -> scanIn(s, ex, "communicate"));
        // parcels waiting for the addressee to be told
        s.route("POST", "/api/orion/op/communicated/count", ex -> {
            int count = 0;
            for (JsonObject p : s.table("packages").values()) {
                if ("communicate".equals(str(p, "status"))) {
                    count++;
                }
            }
            ex.json(200, StationServer.ok(count));
        });
        // search by code: the addressees whose parcels in the station match, one row each with
        // their parcel count; without a code, the addressees holding more than one parcel
        s.route("POST", "/api/orion/op/package/multi", ex -> {
            String code = ex.params().get("content");
            boolean all = code == null || code.isEmpty();
            JsonArray result = new JsonArray();
            java.util.Set<String> listed = new java.util.HashSet<>();
            for (JsonObject p : s.table("packages").values()) {
                String mobile = str(p, "mobile");
                if (!inStation(p) || listed.contains(mobile) || (all ? countOf(s, mobile) < 2 : !matches(p, code))) {
                    continue;
                }
                listed.add(mobile);
                JsonObject item = new JsonObject();
                item.addProperty("package_id", str(p, "package_id"));
                item.addProperty("mobile", mobile);
                item.addProperty("customer_name", str(p, "customer_name"));
                item.addProperty("site_order_sn", str(p, "package_id"));
                item.addProperty("package_count", countOf(s, mobile));
                result.add(item);
            }
            ex.json(200, StationServer.ok(result));
        });
        // inventory: a scanned waybill is marked counted; status 1 when it is in the station
        s.route("POST", "/api/orion/op/inventory/waybill/check", ex -> {
            JsonObject p = byWaybill(s, ex.params().get("waybill_code"));
            JsonObject r = new JsonObject();
            r.addProperty("status", p != null && inStation(p) ? 1 : 0);
            if (p != null) {
                synchronized (p) {
                    p.addProperty("counted", true);
                }
                for (String k : new String[]{"waybill_code", "mobile", "pickup_code", "wp_code", "wp_name", "shelf_number"}) {
                    r.addProperty(k, str(p, k));
                }
            }
            ex.json(200, StationServer.ok(r));
        });
        // inventory: the parcels in the station not counted yet, page by page, optionally on one shelf
        s.route("POST", "/api/orion/op/inventory/package", ex -> {
            Map<String, String> params = ex.params();
            String shelf = params.get("shelf_number");
            java.util.List<JsonObject> left = new java.util.ArrayList<>();
            for (JsonObject p : s.table("packages").values()) {
                if (inStation(p) && !counted(p) && (shelf == null || shelf.isEmpty() || shelf.equals(str(p, "shelf_number")))) {
                    left.add(p);
                }
            }
            left.sort((a, b) -> str(a, "waybill_code").compareTo(str(b, "waybill_code")));
            int page = Math.max(1, Integer.parseInt(params.getOrDefault("page_index", "1")));
            int size = Math.max(1, Integer.parseInt(params.getOrDefault("page_size", "20")));
            JsonArray detail = new JsonArray();
            for (int i = (page - 1) * size; i < Math.min(left.size(), page * size); i++) {
                JsonObject p = left.get(i);
                JsonObject item = new JsonObject();
                synchronized (p) {
                    for (String k : new String[]{"package_id", "waybill_code", "mobile", "customer_name", "pickup_code", "wp_code", "wp_name", "shelf_number"}) {
                        item.addProperty(k, str(p, k));
                    }
                }
                detail.add(item);
            }
            JsonObject r = new JsonObject();
            r.addProperty("total", left.size());
            r.add("detail", detail);
            ex.json(200, StationServer.ok(r));
        });
        // inventory: the shelves holding parcels not counted yet, with how many
        s.route("POST", "/api/orion/op/inventory/shelf", ex -> {
            Map<String, Integer> shelves = new java.util.TreeMap<>();
            for (JsonObject p : s.table("packages").values()) {
                if (inStation(p) && !counted(p)) {
                    shelves.merge(str(p, "shelf_number"), 1, Integer::sum);
                }
            }
            JsonArray result = new JsonArray();
            for (Map.Entry<String, Integer> e : shelves.entrySet()) {
                JsonObject shelf = new JsonObject();
                shelf.addProperty("shelf_number", e.getKey());
                shelf.addProperty("package_count", e.getValue());
                result.add(shelf);
            }
            ex.json(200, StationServer.ok(result));
        });
        // inventory: a shelf confirmed as checked counts all its parcels
        s.route("POST", "/api/orion/op/inventory/shelf/check/ok", ex -> {
            String shelf = ex.params().get("shelf_number");
            for (JsonObject p : s.table("packages").values()) {
                if (inStation(p) && shelf != null && shelf.equals(str(p, "shelf_number"))) {
                    synchronized (p) {
                        p.addProperty("counted", true);
                    }
                }
            }
            ex.json(200, StationServer.ok(true));
        });
        // failed arrival/sending pushes (table "push_failures": detail_id to {detail_id, wp_code, wp_name,
        // waybill_code, fail_type, fail_type_desc, fail_reason, receiver_name, receiver_mobile, time}):
        // the ones not pushed again, by carrier, type and time range, page after page from start_id
        s.route("POST", "/api/station/trackpush/arr_and_send/push_fail/page_list", ex -> {
            Map<String, String> params = ex.params();
            String startId = params.getOrDefault("start_id", "");
            int size = Math.max(1, Integer.parseInt(params.getOrDefault("page_size", "10")));
            java.util.List<JsonObject> open = new java.util.ArrayList<>();
            for (JsonObject f : s.table("push_failures").values()) {
                if (!(f.has("re_pushed") && f.get("re_pushed").getAsBoolean())) {
                    open.add(f);
                }
            }
            open.sort((a, b) -> str(a, "detail_id").compareTo(str(b, "detail_id")));
            Map<String, JsonObject> carriers = new java.util.TreeMap<>();
            Map<String, String> types = new java.util.TreeMap<>();
            long from = Long.MAX_VALUE;
            long to = 0;
            JsonArray details = new JsonArray();
            for (JsonObject f : open) {
                JsonObject carrier = carriers.computeIfAbsent(str(f, "wp_code"), code -> {
                    JsonObject c = new JsonObject();
                    c.addProperty("code", code);
                    c.addProperty("name", str(f, "wp_name"));
                    c.addProperty("count", 0);
                    return c;
                });
                carrier.addProperty("count", carrier.get("count").getAsInt() + 1);
                types.put(str(f, "fail_type"), str(f, "fail_type_desc"));
                long time = f.has("time") ? f.get("time").getAsLong() : 0;
                from = Math.min(from, time);
                to = Math.max(to, time);
                if (failureMatches(f, params) && str(f, "detail_id").compareTo(startId) > 0 && details.size() < size) {
                    JsonObject item = f.deepCopy();
                    item.addProperty("start_id", str(f, "detail_id"));
                    details.add(item);
                }
            }
            JsonObject r = new JsonObject();
            JsonArray wpCodes = new JsonArray();
            carriers.values().forEach(wpCodes::add);
            r.add("wp_codes", wpCodes);
            JsonArray failTypes = new JsonArray();
            for (Map.Entry<String, String> t : types.entrySet()) {
                JsonObject type = new JsonObject();
                type.addProperty("value", t.getKey());
                type.addProperty("desc", t.getValue());
                failTypes.add(type);
            }
            r.add("support_fail_types", failTypes);
            r.addProperty("start_time", open.isEmpty() ? 0 : from);
            r.addProperty("end_time", to);
            r.add("details", details);
            ex.json(200, StationServer.ok(r));
        });
        // pushing failures again: the listed ones, or with select_flag 1 all that match the filter;
        // they leave the list
        s.route("POST", "/api/station/trackpush/arr_and_send/push_fail/re_push", ex -> {
            Map<String, String> params = ex.params();
            boolean all = "1".equals(params.get("select_flag"));
            String listed = params.getOrDefault("retry_list", "[]");
            java.util.Set<String> ids = new java.util.HashSet<>();
            for (com.google.gson.JsonElement id : com.google.gson.JsonParser.parseString(listed).getAsJsonArray()) {
                ids.add(id.getAsString());
            }
            int count = 0;
            for (JsonObject f : s.table("push_failures").values()) {
                if (all ? failureMatches(f, params) : ids.contains(str(f, "detail_id"))) {
                    synchronized (f) {
                        f.addProperty("re_pushed", true);
                    }
                    count++;
                }
            }
            if (count == 0) {
                ex.json(200, StationServer.fail(40004, "no failed push selected"));
                return;
            }
            ex.json(200, StationServer.ok(true));
        });
        // parcel detail: what the station holds of one parcel, by its id
        s.route("POST", "/api/orion/op/package/info", ex -> {
            JsonObject p = s.table("packages").get(String.valueOf(ex.params().get("package_id")));
            if (p == null) {
                ex.json(200, StationServer.fail(40004, "package not found"));
                return;
            }
            JsonObject r = new JsonObject();
            synchronized (p) {
                for (String k : new String[]{"package_id", "waybill_code", "mobile", "customer_name", "pickup_code", "wp_code", "wp_name", "shelf_number"}) {
                    r.addProperty(k, str(p, k));
                }
            }
            ex.json(200, StationServer.ok(r));
        });
        // move: the parcel goes to another shelf
        s.route("POST", "/api/orion/op/transfer", ex -> {
            Map<String, String> params = ex.params();
            JsonObject p = s.table("packages").get(String.valueOf(params.get("package_id")));
            if (p == null || !inStation(p)) {
                ex.json(200, StationServer.fail(40004, "package not found"));
                return;
            }
            synchronized (p) {
                p.addProperty("shelf_number", params.get("shelf_number"));
            }
            ex.json(200, StationServer.ok(str(p, "pickup_code")));
        });
    }

    private static void scanIn(StationServer s, StationServer.Exchange ex, String status) throws java.io.IOException {
        Map<String, String> params = ex.params();
        String waybill = params.get("waybill_code");
        if (waybill == null || waybill.isEmpty()) {
            ex.json(200, StationServer.fail(40001, "waybill code missing"));
            return;
        }
        JsonObject old = byWaybill(s, waybill);
        if (old != null && inStation(old)) {
            ex.json(200, StationServer.fail(40002, "package already in station"));
            return;
        }
        JsonObject p = new JsonObject();
        for (Map.Entry<String, String> e : params.entrySet()) {
            p.addProperty(e.getKey(), e.getValue());
        }
        String id = UUID.randomUUID().toString();
        p.addProperty("package_id", id);
        p.addProperty("status", status);
        s.table("packages").put(id, p);
        JsonObject r = new JsonObject();
        r.addProperty("print_data", str(p, "shelf_number") + "-" + str(p, "pickup_code"));
        ex.json(200, StationServer.ok(r));
    }

    private static boolean matches(JsonObject p, String code) {
        String mobile = str(p, "mobile");
        return code.equals(str(p, "waybill_code")) || code.equals(mobile) || code.equals(str(p, "pickup_code"))
                || (code.length() == 4 && mobile.endsWith(code));
    }

    private static int countOf(StationServer s, String mobile) {
        int n = 0;
        for (JsonObject p : s.table("packages").values()) {
            if (inStation(p) && mobile.equals(str(p, "mobile"))) {
                n++;
            }
        }
        return n;
    }

    private static JsonObject byWaybill(StationServer s, String waybill) {
        if (waybill == null) {
            return null;
        }
        for (JsonObject p : s.table("packages").values()) {
            if (waybill.equals(str(p, "waybill_code"))) {
                return p;
            }
        }
        return null;
    }

    private static boolean inStation(JsonObject p) {
        String status = str(p, "status");
        return "in".equals(status) || "communicate".equals(status);
    }

    /** A failed push against the list's filter: carrier, failure type ("-1" any) and time range (ms). */
    private static boolean failureMatches(JsonObject f, Map<String, String> params) {
        String wp = params.get("wp_code");
        String type = params.get("fail_type");
        long time = f.has("time") ? f.get("time").getAsLong() : 0;
        return (wp == null || wp.isEmpty() || wp.equals(str(f, "wp_code")))
                && (type == null || "-1".equals(type) || type.equals(str(f, "fail_type")))
                && (params.get("start_time") == null || time >= Long.parseLong(params.get("start_time")))
                && (params.get("end_time") == null || time <= Long.parseLong(params.get("end_time")));
    }

    private static boolean counted(JsonObject p) {
        return p.has("counted") && p.get("counted").getAsBoolean();
    }

    private static String str(JsonObject p, String key) {
        return p.has(key) && !p.get(key).isJsonNull() ? p.get(key).getAsString() : "";
    }
}
