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
 * detail (its buttons by its state, its photos), the search page's content search, the inventory check of a waybill, the parcels and shelves not counted yet, a shelf
 * confirmed as checked, moving parcels to another of the station's shelves (one or a batch; an
 * unknown shelf is refused), the station's carriers (table "carriers"), and the failed arrival/sending pushes
 * (listed by carrier, type and time; pushed again, they leave the list).
 * <p>
 * Before a parcel is stored: the station's settings aggregate (table "basic_settings", per uid),
 * pickup codes given out per shelf (table "pickup_codes"), the addressee known for a mobile (table
 * "customers", kept from the parcels stored), cabinet-in prepare (the mobiles read in the picture's
 * text). The parcels list and its filters; batch scan-in (table "candidates"). A stored parcel's
 * label comes back as the printer path takes it: TSPL commands, gzipped, Base64.
 * <p>
 * The inventory's counts, a shelf's state, counting again and the settings changed; a village
 * point's scan-in keeps the point's v-code on the parcel. Light strips (table "light_devices"):
 * box codes, binding strips to the station, a parcel put on a station's strip and taken off.
 */
final class InboundEndpoints {

    private InboundEndpoints() {
    }

    static void install(final StationServer s) {
        installDetailMore(s);
        installDetailActions(s);
        // scan in: store the parcel (a waybill already in the station is refused)
        s.route("POST", "/api/orion/op/cabinet/in/new", ex -> scanIn(s, ex, "in"));
        s.route("POST", "/api/orion/op/communicated/create/new", ex -> scanIn(s, ex, "communicate"));
        installScanIn(s);
        installInventory(s);
        installLight(s);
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
        // their masked mobile (the eye's multi/reverse/v2 shows it), their parcel count, the search
        // page of their parcels (10) and, when one of them is on a strip, the light button (27); without a
        // code, the addressees holding more than one parcel (a rural station's: its orders in the cabinet)
        s.route("POST", "/api/orion/op/package/multi", ex -> {
            String code = ex.params().get("content");
            boolean all = code == null || code.isEmpty();
            JsonObject account = signedIn(s, ex);
            if (account != null && "2".equals(str(account, "business_type"))) {
                ex.json(200, StationServer.ok(RuralEndpoints.multiOrders(s, code)));
                return;
            }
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
                item.addProperty("mobile", masked(mobile));
                item.addProperty("customer_name", str(p, "customer_name"));
                item.addProperty("site_order_sn", str(p, "package_id"));
                item.addProperty("package_count", countOf(s, mobile));
                JsonArray buttons = new JsonArray();
                buttons.add(shelfButton(10, "查看包裹", "#FF000000", "#FFFFFFFF"));
                if (addresseeParcels(s, str(p, "package_id")).stream().anyMatch(id -> s.table("packages").get(id).has("light_sn"))) {
                    buttons.add(shelfButton(27, "亮灯", "#FF000000", "#FFFFFFFF"));
                }
                item.add("btn_list", buttons);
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
        // inventory: the shelves holding parcels not counted yet, with how many, each with its
        // actions (type 12 lists its parcels, type 1 confirms it)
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
                JsonArray buttons = new JsonArray();
                buttons.add(shelfButton(12, "查看包裹", "#FF000000", "#FFFFFFFF"));
                buttons.add(shelfButton(1, "确认盘点", "#FFFFFFFF", "#FFE02E24"));
                shelf.add("btn_list", buttons);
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
                r.addProperty("waybill_status", Integer.parseInt(waybillState(p)[1]));
                r.addProperty("waybill_status_desc", waybillState(p)[2]);
                r.addProperty("can_return", inStation(p));
                r.addProperty("image_count", photoRecords(p).size());
                if (p.has("light_sn")) {
                    r.addProperty("light_sn", str(p, "light_sn"));
                }
                r.add("records", operationRecords(p));
                // while it is in the station: edit (6), hand out (1) and return (22); else putting it back in (21)
                // and, once handed out, taking the hand-out back (5). First, what its state asks: a
                // parcel its carrier called back (intercepted) confirmed as returned (14), one with an
                // address sent to the door (13), one kept 3 days or more signed by proxy (17); one
                // waiting for contact put in once the addressee is reached (8)
                JsonArray buttons = new JsonArray();
                if (inStation(p)) {
                    if ("communicate".equals(str(p, "status"))) {
                        buttons.add(shelfButton(8, "入库", "#FF000000", "#FFFFFFFF"));
                    }
                    if (p.has("intercepted") && p.get("intercepted").getAsBoolean()) {
                        buttons.add(shelfButton(14, "确认退回", "#FF000000", "#FFFFFFFF"));
                    }
                    if (!str(p, "address").isEmpty() && !"home".equals(str(p, "delivery"))) {
                        buttons.add(shelfButton(13, "送货上门", "#FF000000", "#FFFFFFFF"));
                    }
                    if (time(p) > 0 && System.currentTimeMillis() - time(p) >= 3 * 86400000L) {
                        buttons.add(shelfButton(17, "代签", "#FF000000", "#FFFFFFFF"));
                    }
                    buttons.add(shelfButton(6, "修改", "#FF000000", "#FFFFFFFF"));
                    buttons.add(shelfButton(1, "出库", "#FFFFFFFF", "#FFE02E24"));
                    buttons.add(shelfButton(22, "退回", "#FF000000", "#FFFFFFFF"));
                    // on a strip: its light (24) and taking it off (26); else, with a strip bound to the
                    // station, putting it on one (25)
                    if (p.has("light_sn")) {
                        buttons.add(shelfButton(24, "亮灯", "#FF000000", "#FFFFFFFF"));
                        buttons.add(shelfButton(26, "解绑灯条", "#FF000000", "#FFFFFFFF"));
                    } else if (s.table("light_devices").values().stream().anyMatch(d -> d.has("bound") && d.get("bound").getAsBoolean())) {
                        buttons.add(shelfButton(25, "绑定灯条", "#FF000000", "#FFFFFFFF"));
                    }
                    // its pickup label printed (3)
                    buttons.add(shelfButton(3, "打印", "#FF000000", "#FFFFFFFF"));
                } else {
                    buttons.add(shelfButton(21, "重新入库", "#FF000000", "#FFFFFFFF"));
                    if ("out".equals(str(p, "status"))) {
                        buttons.add(shelfButton(5, "撤回出库", "#FF000000", "#FFFFFFFF"));
                    }
                }
                r.add("btn_list", buttons);
            }
            JsonObject account = signedIn(s, ex);
            JsonObject setting = account == null ? null : s.table("basic_settings").get(str(account, "uid"));
            if (setting != null) {
                synchronized (setting) {
                    r.addProperty("operate_mode", setting.getAsJsonObject("basic_setting_result").get("operate_mode").getAsInt());
                }
            }
            ex.json(200, StationServer.ok(r));
        });
        // the photos kept on a parcel (its hand-out photo, its sign photos), one record each; a handed-out
        // parcel's can be taken again or, with none, added (allow_remedy)
        s.route("POST", "/api/orion/op/package/out/image", ex -> {
            JsonObject p = s.table("packages").get(String.valueOf(ex.params().get("package_id")));
            if (p == null) {
                ex.json(200, StationServer.fail(40004, "package not found"));
                return;
            }
            JsonArray records = new JsonArray();
            synchronized (p) {
                java.util.List<String> photos = photoRecords(p);
                for (int i = 0; i < photos.size(); i++) {
                    JsonObject record = new JsonObject();
                    for (String k : new String[]{"waybill_code", "customer_name", "wp_name", "signer"}) {
                        record.addProperty(k, str(p, k));
                    }
                    record.addProperty("image_url", photos.get(i));
                    record.addProperty("image_id", str(p, "package_id") + "-" + i);
                    record.addProperty("title", "出库照片");
                    record.addProperty("allow_remedy", "out".equals(str(p, "status")));
                    record.addProperty("time", p.has("out_time") ? p.get("out_time").getAsLong() : 0);
                    records.add(record);
                }
            }
            ex.json(200, StationServer.ok(records));
        });
        // picture scan-in checks a waybill before its photo: one already in the station is refused
        s.route("POST", "/api/orion/op/package/query", ex -> {
            String waybill = ex.params().getOrDefault("waybill_code", "");
            JsonObject old = byWaybill(s, waybill);
            if (waybill.isEmpty() || (old != null && inStation(old))) {
                ex.json(200, StationServer.fail(40002, waybill.isEmpty() ? "运单号为空" : "包裹已在站内"));
                return;
            }
            JsonObject r = new JsonObject();
            r.addProperty("pkg_exist", true);
            ex.json(200, StationServer.ok(r));
        });
        // the scan page asks what a code is: a stored parcel's waybill opens its detail
        s.route("POST", "/api/orion/op/scan/scene/recognize", ex -> {
            String code = ex.params().getOrDefault("ocr_content", "");
            JsonObject r = new JsonObject();
            r.addProperty("ocr_content", code);
            r.addProperty("scene", "unknown");
            r.addProperty("scene_type", 0);
            for (Map.Entry<String, JsonObject> e : s.table("packages").entrySet()) {
                if (!code.isEmpty() && code.equals(str(e.getValue(), "waybill_code"))) {
                    JsonObject ext = new JsonObject();
                    ext.addProperty("package_id", e.getKey());
                    JsonObject handle = new JsonObject();
                    handle.addProperty("scheme", "packet_detail");
                    handle.add("ext_info", ext);
                    r.addProperty("scene", "package");
                    r.addProperty("scene_type", 1);
                    r.add("handle_result", handle);
                }
            }
            // an all-in-one machine's sign-in code (table "login_tickets", ticket to {qr_code_ticket,
            // sttn_code, scene, content, status}) still waiting opens the sign-in confirm
            JsonObject ticket = s.table("login_tickets").get(code);
            if (ticket != null && "pending".equals(str(ticket, "status"))) {
                JsonObject ext = new JsonObject();
                for (String k : new String[]{"qr_code_ticket", "sttn_code", "scene", "content"}) {
                    ext.addProperty(k, str(ticket, k));
                }
                JsonObject handle = new JsonObject();
                handle.addProperty("scheme", "login_confirm");
                handle.add("ext_info", ext);
                r.addProperty("scene", "login");
                r.addProperty("scene_type", 2);
                r.add("handle_result", handle);
            }
            ex.json(200, StationServer.ok(r));
        });
        // move: the parcel goes to another shelf of the station
        s.route("POST", "/api/orion/op/transfer", ex -> {
            Map<String, String> params = ex.params();
            JsonObject p = s.table("packages").get(String.valueOf(params.get("package_id")));
            if (p == null || !inStation(p)) {
                ex.json(200, StationServer.fail(40004, "package not found"));
                return;
            }
            if (!knownShelf(s, params.get("shelf_number"))) {
                ex.json(200, StationServer.fail(40005, "货架不存在"));
                return;
            }
            synchronized (p) {
                p.addProperty("shelf_number", params.get("shelf_number"));
            }
            ex.json(200, StationServer.ok(label(p)));
        });
        // batch move: each listed parcel goes to the shelf; an unknown shelf moves none
        s.route("POST", "/api/orion/op/transfer/batch", ex -> {
            Map<String, String> params = ex.params();
            String shelf = params.get("shelf_number");
            if (!knownShelf(s, shelf)) {
                ex.json(200, StationServer.fail(40005, "货架不存在"));
                return;
            }
            JsonArray moved = new JsonArray();
            JsonArray failed = new JsonArray();
            for (com.google.gson.JsonElement e : com.google.gson.JsonParser.parseString(params.getOrDefault("package_params", "[]")).getAsJsonArray()) {
                String id = str(e.getAsJsonObject(), "package_id");
                JsonObject p = s.table("packages").get(id);
                JsonObject r = new JsonObject();
                r.addProperty("package_id", id);
                r.addProperty("success", p != null && inStation(p));
                if (p != null && inStation(p)) {
                    synchronized (p) {
                        p.addProperty("shelf_number", shelf);
                    }
                    r.addProperty("print_data", label(p));
                    moved.add(r);
                } else {
                    r.addProperty("error_msg", "包裹不在站内");
                    failed.add(r);
                }
            }
            JsonObject result = new JsonObject();
            result.add("success_list", moved);
            result.add("fail_list", failed);
            ex.json(200, StationServer.ok(result));
        });
        // the carriers the station takes parcels from (table "carriers": wp_code to {wp_code, wp_name}), by code
        s.route("POST", "/api/orion/basic/ship", ex -> {
            java.util.List<JsonObject> carriers = new java.util.ArrayList<>(s.table("carriers").values());
            carriers.sort((a, b) -> str(a, "wp_code").compareTo(str(b, "wp_code")));
            JsonArray r = new JsonArray();
            for (JsonObject c : carriers) {
                r.add(c.deepCopy());
            }
            ex.json(200, StationServer.ok(r));
        });
        installScanInActions(s);
        installScanInOffline(s);
    }

    /**
     * The search page's addressee rows: one unmasked (customer/decrypt, by the row's decrypt_id,
     * the addressee's newest parcel), each unmasking kept in "decrypt_logs".
     */
    private static void installDetailMore(final StationServer s) {
        s.route("POST", "/api/orion/op/customer/decrypt", ex -> {
            JsonObject p = s.table("packages").get(ex.params().getOrDefault("mobile_id", ""));
            if (p == null) {
                ex.json(200, StationServer.fail(40004, "收件人不存在"));
                return;
            }
            JsonObject r = new JsonObject();
            synchronized (p) {
                r.addProperty("name", str(p, "customer_name"));
                r.addProperty("mobile", str(p, "mobile"));
            }
            JsonObject log = r.deepCopy();
            log.addProperty("mobile_id", str(p, "package_id"));
            log.addProperty("time", System.currentTimeMillis());
            s.table("decrypt_logs").put(UUID.randomUUID().toString(), log);
            ex.json(200, StationServer.ok(r));
        });
    }

    /**
     * A parcel's actions from its detail, its row's labels, the search page, the parcels list and the
     * notice manager: its trace from what the station did with it, its pickup label for the printer,
     * putting it back in, lights flashed and turned off (a parcel's strip, "light_sn"), a strip bound
     * and unbound, sign by proxy, notices sent (its "notify_state": sent, else waiting; table
     * "basic_settings" for the contact number), delivery to the door, a return confirmed, and the
     * lists these pages ask for (the parcels waiting for a notice, an addressee's parcels by one of
     * their ids or by mobile, the count a search matches, a share text).
     */
    private static void installDetailActions(final StationServer s) {
        // the trace: scan-in, then hand-out or return, each with its time
        s.route("POST", "/api/orion/op/package/trace", ex -> {
            JsonObject p = s.table("packages").get(String.valueOf(ex.params().get("package_id")));
            if (p == null) {
                ex.json(200, StationServer.fail(40004, "package not found"));
                return;
            }
            JsonArray records = new JsonArray();
            synchronized (p) {
                records.add(traceRecord("已入库，货架" + str(p, "shelf_number") + "，取件码" + str(p, "pickup_code"), time(p)));
                if (p.has("out_time")) {
                    records.add(traceRecord(("out".equals(str(p, "status")) ? "已出库" : "已退回")
                            + (str(p, "signer").isEmpty() ? "" : "，签收人" + str(p, "signer")), p.get("out_time").getAsLong()));
                }
            }
            JsonObject r = new JsonObject();
            r.add("logistics_trace_list", records);
            ex.json(200, StationServer.ok(r));
        });
        // the parcel's pickup label for the printer
        s.route("POST", "/api/orion/op/printer/pickup", ex -> {
            JsonObject p = s.table("packages").get(String.valueOf(ex.params().get("package_id")));
            if (p == null) {
                ex.json(200, StationServer.fail(40004, "package not found"));
                return;
            }
            synchronized (p) {
                ex.json(200, StationServer.ok(label(p)));
            }
        });
        // a parcel handed out or returned goes back into the station, on its shelf and code
        s.route("POST", "/api/orion/op/cabinet/in/re", ex -> {
            JsonObject p = s.table("packages").get(String.valueOf(ex.params().get("package_id")));
            if (p == null || inStation(p)) {
                ex.json(200, StationServer.fail(40004, p == null ? "package not found" : "包裹已在站内"));
                return;
            }
            synchronized (p) {
                p.addProperty("status", "in");
                p.addProperty("in_time", System.currentTimeMillis());
                p.remove("out_time");
                p.remove("signer");
            }
            ex.json(200, StationServer.ok(true));
        });
        // the station's contact number for addressees: type 1 once one is kept, else 0
        s.route("POST", "/api/orion/basic/setting/contact/info", ex -> {
            JsonObject account = signedIn(s, ex);
            JsonObject setting = account == null ? null : s.table("basic_settings").get(str(account, "uid"));
            String tel = "";
            if (setting != null) {
                synchronized (setting) {
                    tel = str(setting.getAsJsonObject("basic_setting_result"), "contact_mobile");
                }
            }
            JsonObject r = new JsonObject();
            r.addProperty("type", tel.isEmpty() ? 0 : 1);
            r.addProperty("msg", tel);
            ex.json(200, StationServer.ok(r));
        });
        // a strip scanned on the detail: the parcel goes on it (a strip bound to the station)
        s.route("POST", "/api/orion/light/bind", ex -> bindLight(s, ex));
        // the parcel taken off its strip
        s.route("POST", "/api/orion/light/unbind", ex -> {
            JsonObject p = s.table("packages").get(ex.params().getOrDefault("package_id", ""));
            if (p == null || !p.has("light_sn")) {
                ex.json(200, StationServer.fail(40004, "未查询到绑定信息"));
                return;
            }
            synchronized (p) {
                p.remove("light_sn");
                p.remove("flashing");
            }
            ex.json(200, StationServer.ok(true));
        });
        // a parcel's strip lights up (one parcel; a list of parcels; an addressee's parcels)
        s.route("POST", "/api/orion/light/flash", ex -> light(s, ex, idsOf(ex.params().get("package_id")), true));
        s.route("POST", "/api/orion/op/package/light/flash", ex -> light(s, ex, idsOf(ex.params().get("package_ids")), true));
        s.route("POST", "/api/orion/op/package/light/turn_off", ex -> light(s, ex, idsOf(ex.params().get("package_ids")), false));
        s.route("POST", "/api/orion/op/package/light/multi/flash", ex -> light(s, ex, addresseeParcels(s, ex.params().get("package_id")), true));
        s.route("POST", "/api/orion/op/package/light/multi/turn_off", ex -> light(s, ex, addresseeParcels(s, ex.params().get("package_id")), false));
        // signed for the addressee by the station: the parcel is handed out
        s.route("POST", "/api/orion/op/package/change/sign", ex -> {
            JsonObject p = s.table("packages").get(String.valueOf(ex.params().get("package_id")));
            if (p == null || !inStation(p)) {
                ex.json(200, StationServer.fail(40004, "包裹不在站内"));
                return;
            }
            synchronized (p) {
                p.addProperty("status", "out");
                p.addProperty("out_time", System.currentTimeMillis());
                p.addProperty("signer", "代签");
            }
            JsonObject r = new JsonObject();
            r.addProperty("sign_result", true);
            ex.json(200, StationServer.ok(r));
        });
        // the addressee told of the parcel again
        s.route("POST", "/api/orion/op/notify/in/single", ex -> notify(s, ex, idsOf(ex.params().get("package_id_list"))));
        // the parcel goes to the addressee's door: it joins the send-home parcels
        s.route("PUT", "/api/orion/op/package/change/delivery", ex -> {
            JsonObject p = s.table("packages").get(String.valueOf(ex.params().get("package_id")));
            if (p == null || !inStation(p)) {
                ex.json(200, StationServer.fail(40004, "包裹不在站内"));
                return;
            }
            synchronized (p) {
                p.addProperty("delivery", "home");
            }
            ex.json(200, StationServer.ok(true));
        });
        // the carrier took the parcel back: it is returned
        s.route("POST", "/api/orion/op/cabinet/out/return/confirm", ex -> {
            JsonObject p = s.table("packages").get(String.valueOf(ex.params().get("package_id")));
            if (p == null || !inStation(p)) {
                ex.json(200, StationServer.fail(40004, "包裹不在站内"));
                return;
            }
            synchronized (p) {
                p.addProperty("status", "returned");
                p.addProperty("out_time", System.currentTimeMillis());
            }
            ex.json(200, StationServer.ok(true));
        });
        // the notice manager's list: parcels in the station whose notice failed ("20") or that
        // wait for one, by carrier, page by page
        s.route("POST", "/api/orion/op/package/notify", ex -> {
            Map<String, String> params = ex.params();
            boolean failed = "20".equals(params.get("notify_status"));
            java.util.List<String> wp = idsOf(params.get("wp_code_list"));
            java.util.List<JsonObject> found = new java.util.ArrayList<>();
            for (JsonObject p : s.table("packages").values()) {
                String state = str(p, "notify_state");
                if (inStation(p) && (failed ? "failed".equals(state) : !"sent".equals(state))
                        && (wp.isEmpty() || wp.contains(str(p, "wp_code")))) {
                    found.add(p);
                }
            }
            found.sort((a, b) -> Long.compare(time(b), time(a)));
            int size = Math.max(1, Integer.parseInt(params.getOrDefault("page_size", "20")));
            int page = Math.max(1, Integer.parseInt(params.getOrDefault("page", "1")));
            JsonArray detail = new JsonArray();
            for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) {
                detail.add(listItem(found.get(i)));
            }
            JsonObject r = new JsonObject();
            r.add("detail", detail);
            r.addProperty("total", found.size());
            ex.json(200, StationServer.ok(r));
        });
        // notices sent for the picked parcels, or (type 2 and 4) for all the list holds
        s.route("POST", "/api/orion/op/notify/batch", ex -> {
            Map<String, String> params = ex.params();
            java.util.List<String> ids = idsOf(params.get("package_id_list"));
            String type = params.getOrDefault("type", "");
            if ("2".equals(type) || "4".equals(type)) {
                java.util.List<String> wp = idsOf(params.get("wp_code_list"));
                ids = new java.util.ArrayList<>();
                for (JsonObject p : s.table("packages").values()) {
                    String state = str(p, "notify_state");
                    if (inStation(p) && ("2".equals(type) ? "failed".equals(state) : !"sent".equals(state))
                            && (wp.isEmpty() || wp.contains(str(p, "wp_code")))) {
                        ids.add(str(p, "package_id"));
                    }
                }
            }
            notify(s, ex, ids);
        });
        // retention notices: the picked parcels, else all the list's search matches; the first call
        // (confirm_send false) only asks, with how many parcels and addressees it would tell and the
        // button (1001) that sends, and the confirmed call sends
        s.route("POST", "/api/orion/op/notify/retention/batch", ex -> {
            Map<String, String> params = ex.params();
            java.util.List<String> ids = idsOf(params.get("package_id_list"));
            if (ids.isEmpty() && params.containsKey("package_search_request")) {
                for (JsonObject p : searched(s, com.google.gson.JsonParser.parseString(params.get("package_search_request")).getAsJsonObject())) {
                    if (inStation(p)) {
                        ids.add(str(p, "package_id"));
                    }
                }
            }
            if (!"true".equals(params.get("confirm_send"))) {
                ids.removeIf(id -> s.table("packages").get(id) == null || !inStation(s.table("packages").get(id)));
                java.util.Set<String> mobiles = new java.util.HashSet<>();
                for (String id : ids) {
                    mobiles.add(str(s.table("packages").get(id), "mobile"));
                }
                if (ids.isEmpty()) {
                    ex.json(200, StationServer.fail(40004, "没有可通知的包裹"));
                    return;
                }
                JsonObject toast = new JsonObject();
                toast.addProperty("type", "11");
                toast.addProperty("title", "发送滞留件短信");
                toast.addProperty("message", "共" + ids.size() + "个滞留包裹，将短信通知" + mobiles.size() + "位收件人，是否发送？");
                JsonArray buttons = new JsonArray();
                JsonObject cancel = new JsonObject();
                cancel.addProperty("title", "取消");
                cancel.addProperty("event_type", 0);
                buttons.add(cancel);
                JsonObject send = new JsonObject();
                send.addProperty("title", "确认发送");
                send.addProperty("event_type", 1001);
                buttons.add(send);
                toast.add("btn_list", buttons);
                JsonObject r = new JsonObject();
                r.addProperty("total", ids.size());
                JsonObject answer = StationServer.ok(r);
                answer.add("toast", toast);
                ex.json(200, answer);
                return;
            }
            notify(s, ex, ids);
        });
        // how many parcels the parcels list's search matches
        s.route("POST", "/api/orion/op/send_sms/count", ex -> {
            JsonObject search = new JsonObject();
            for (Map.Entry<String, String> e : ex.params().entrySet()) {
                search.addProperty(e.getKey(), e.getValue());
            }
            JsonObject r = new JsonObject();
            r.addProperty("total", searched(s, search).size());
            ex.json(200, StationServer.ok(r));
        });
        // the picked parcels as a text to share: waybill and pickup code a line
        s.route("POST", "/api/orion/op/pkg_edit/batch_share", ex -> {
            StringBuilder text = new StringBuilder();
            for (String id : idsOf(ex.params().get("package_id_list"))) {
                JsonObject p = s.table("packages").get(id);
                if (p != null && inStation(p)) {
                    synchronized (p) {
                        text.append(text.length() == 0 ? "" : "\n").append(str(p, "wp_name")).append(' ')
                                .append(str(p, "waybill_code")).append(" 取件码 ").append(str(p, "pickup_code"));
                    }
                }
            }
            if (text.length() == 0) {
                ex.json(200, StationServer.fail(40004, "请选择包裹"));
                return;
            }
            JsonObject r = new JsonObject();
            r.addProperty("share_content", text.toString());
            ex.json(200, StationServer.ok(r));
        });
        // the search page opened on one parcel: the parcels in the station of its addressee
        s.route("POST", "/api/orion/op/package/query/packageid", ex -> {
            java.util.List<JsonObject> found = new java.util.ArrayList<>();
            for (String id : addresseeParcels(s, ex.params().get("package_id"))) {
                found.add(s.table("packages").get(id));
            }
            found.sort((a, b) -> Long.compare(time(b), time(a)));
            JsonArray packages = new JsonArray();
            found.forEach(p -> packages.add(listItem(p)));
            JsonObject r = new JsonObject();
            r.addProperty("total", found.size());
            r.addProperty("in_stock", found.size());
            r.add("packages", packages);
            r.addProperty("has_more", false);
            ex.json(200, StationServer.ok(r));
        });
        // the parcels in the station for a mobile
        s.route("POST", "/api/orion/op/package/mobile", ex -> {
            String mobile = ex.params().getOrDefault("mobile", "");
            JsonArray list = new JsonArray();
            for (JsonObject p : s.table("packages").values()) {
                if (inStation(p) && !mobile.isEmpty() && mobile.equals(str(p, "mobile"))) {
                    list.add(listItem(p));
                }
            }
            ex.json(200, StationServer.ok(list));
        });
        // an addressee's mobile, name and waybill in plain text
        s.route("POST", "/api/orion/op/package/multi/reverse/v2", ex -> {
            JsonObject p = s.table("packages").get(String.valueOf(ex.params().get("package_id")));
            if (p == null) {
                ex.json(200, StationServer.fail(40004, "package not found"));
                return;
            }
            JsonObject r = new JsonObject();
            synchronized (p) {
                for (String k : new String[]{"mobile", "customer_name", "waybill_code"}) {
                    r.addProperty(k, str(p, k));
                }
            }
            ex.json(200, StationServer.ok(r));
        });
        // a hand-out record's picker mobile in plain text, with whether the station can still report
        // that the picker can't be reached (1, a link) or has reported it (2, its text)
        s.route("POST", "/api/orion/op/record/out/mobile", ex -> {
            String record = ex.params().getOrDefault("record_unique_id", "");
            JsonObject p = record.endsWith("-out") ? s.table("packages").get(record.substring(0, record.length() - 4)) : null;
            if (p == null || !"out".equals(str(p, "status"))) {
                ex.json(200, StationServer.fail(40004, "出库记录不存在"));
                return;
            }
            JsonObject r = new JsonObject();
            synchronized (p) {
                boolean reported = p.has("identity_feedback");
                r.addProperty("mobile", str(p, "mobile"));
                r.addProperty("display_mobile", masked(str(p, "mobile")));
                r.addProperty("mobile_type", 1);
                r.addProperty("identity_feedback_status", reported ? 2 : 1);
                r.addProperty("identity_feedback_text", reported ? "已反馈无法联系取件人" : "无法联系取件人？");
                r.addProperty("identity_feedback_button", "反馈");
            }
            ex.json(200, StationServer.ok(r));
        });
        // the picker of a handed-out parcel can't be reached: kept on the parcel
        s.route("POST", "/api/orion/op/record/out/identity/feedback", ex -> {
            JsonObject p = s.table("packages").get(String.valueOf(ex.params().get("package_id")));
            if (p == null || !"out".equals(str(p, "status"))) {
                ex.json(200, StationServer.fail(40004, "出库记录不存在"));
                return;
            }
            synchronized (p) {
                p.addProperty("identity_feedback", ex.params().getOrDefault("package_op_unique_id", ""));
            }
            JsonObject r = new JsonObject();
            r.addProperty("result", true);
            r.addProperty("identity_feedback_text", "已反馈无法联系取件人");
            ex.json(200, StationServer.ok(r));
        });
        // the search page's filter bar shows in operate mode 1 (the station's settings)
        s.route("POST", "/api/orion/basic/operate/mode/search", ex -> {
            JsonObject account = signedIn(s, ex);
            JsonObject setting = account == null ? null : s.table("basic_settings").get(str(account, "uid"));
            if (setting == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            JsonObject r = new JsonObject();
            synchronized (setting) {
                r.addProperty("operate_mode", setting.getAsJsonObject("basic_setting_result").get("operate_mode").getAsInt());
            }
            ex.json(200, StationServer.ok(r));
        });
    }

    /**
     * A parcel's operation log on its detail: its scan-in and, once handed out, its hand-out, whose
     * picker's mobile (masked) opens the mobile record.
     */
    private static JsonArray operationRecords(JsonObject p) {
        JsonArray records = new JsonArray();
        JsonObject in = traceRecord("入库", time(p));
        in.addProperty("unique_id", 1);
        in.addProperty("desc", "货架" + str(p, "shelf_number") + "，取件码" + str(p, "pickup_code"));
        records.add(in);
        if ("out".equals(str(p, "status")) && p.has("out_time")) {
            JsonObject out = traceRecord("出库", p.get("out_time").getAsLong());
            out.addProperty("unique_id", 2);
            out.addProperty("record_unique_id", str(p, "package_id") + "-out");
            out.addProperty("desc", str(p, "signer"));
            out.addProperty("show_mobile_type", "1");
            out.addProperty("out_mobile_text", "取件人手机号 " + masked(str(p, "mobile")));
            records.add(out);
        }
        return records;
    }

    private static String masked(String mobile) {
        return mobile.length() < 7 ? mobile : mobile.substring(0, 3) + "****" + mobile.substring(mobile.length() - 4);
    }

    private static JsonObject traceRecord(String display, long time) {
        JsonObject r = new JsonObject();
        r.addProperty("display", display);
        r.addProperty("time", time);
        return r;
    }

    /** A parcel as the lists show it. */
    static JsonObject listItem(JsonObject p) {
        JsonObject item = new JsonObject();
        synchronized (p) {
            for (String k : new String[]{"package_id", "waybill_code", "wp_code", "wp_name", "customer_name", "mobile", "pickup_code"}) {
                item.addProperty(k, str(p, k));
            }
            item.addProperty("waybill_status", Integer.parseInt(waybillState(p)[1]));
            item.addProperty("waybill_status_desc", waybillState(p)[2]);
            item.addProperty("time", time(p));
            item.add("btn_list", rowButtons(p));
        }
        return item;
    }

    /**
     * A list row's buttons: while in the station, telling the addressee again (4), its pickup label
     * printed (3) and, on a strip, its light (24).
     */
    private static JsonArray rowButtons(JsonObject p) {
        JsonArray buttons = new JsonArray();
        if (inStation(p)) {
            buttons.add(shelfButton(4, "通知", "#FF000000", "#FFFFFFFF"));
            buttons.add(shelfButton(3, "打印", "#FF000000", "#FFFFFFFF"));
            if (p.has("light_sn")) {
                buttons.add(shelfButton(24, "亮灯", "#FF000000", "#FFFFFFFF"));
            }
        }
        return buttons;
    }

    /** A param holding a JSON array of ids (or one id) as its ids. */
    private static java.util.List<String> idsOf(String param) {
        java.util.List<String> ids = new java.util.ArrayList<>();
        if (param != null && param.startsWith("[")) {
            for (com.google.gson.JsonElement e : com.google.gson.JsonParser.parseString(param).getAsJsonArray()) {
                ids.add(e.getAsString());
            }
        } else if (param != null && !param.isEmpty()) {
            ids.add(param);
        }
        return ids;
    }

    /** The ids of the parcels in the station of the addressee (mobile) of a parcel. */
    private static java.util.List<String> addresseeParcels(StationServer s, String packageId) {
        java.util.List<String> ids = new java.util.ArrayList<>();
        JsonObject one = packageId == null ? null : s.table("packages").get(packageId);
        if (one != null) {
            for (JsonObject p : s.table("packages").values()) {
                if (inStation(p) && str(one, "mobile").equals(str(p, "mobile"))) {
                    ids.add(str(p, "package_id"));
                }
            }
        }
        return ids;
    }

    /** The parcels the parcels list's search params match (content, state, carrier), as package/search finds them. */
    private static java.util.List<JsonObject> searched(StationServer s, JsonObject search) {
        String content = str(search, "content");
        String state = str(search, "waybill_status");
        String wp = str(search, "wp_code");
        java.util.List<JsonObject> found = new java.util.ArrayList<>();
        for (JsonObject p : s.table("packages").values()) {
            if ((content.isEmpty() || matches(p, content)) && (state.isEmpty() || state.equals(waybillState(p)[1]))
                    && (wp.isEmpty() || wp.equals(str(p, "wp_code")))) {
                found.add(p);
            }
        }
        return found;
    }

    /** The parcels' strips light up (flashing) or go off; a parcel without a strip lights none. */
    private static void light(StationServer s, StationServer.Exchange ex, java.util.List<String> ids, boolean on) throws java.io.IOException {
        JsonArray texts = new JsonArray();
        for (String id : ids) {
            JsonObject p = s.table("packages").get(id);
            if (p != null && inStation(p) && p.has("light_sn")) {
                synchronized (p) {
                    p.addProperty("flashing", on);
                    texts.add("灯条" + str(p, "light_sn") + (on ? "亮灯：" : "灭灯：") + str(p, "pickup_code"));
                }
            }
        }
        if (texts.size() == 0) {
            ex.json(200, StationServer.fail(40004, "包裹未绑定灯条"));
            return;
        }
        JsonObject r = new JsonObject();
        r.addProperty("light_time", on ? 60 : 0);
        r.add("text_list", texts);
        ex.json(200, StationServer.ok(r));
    }

    /** Notices sent for the parcels in the station among ids (their notify_state "sent"); none is refused. */
    private static void notify(StationServer s, StationServer.Exchange ex, java.util.List<String> ids) throws java.io.IOException {
        int sent = 0;
        for (String id : ids) {
            JsonObject p = s.table("packages").get(id);
            if (p != null && inStation(p)) {
                synchronized (p) {
                    p.addProperty("notify_state", "sent");
                    p.addProperty("notify_count", (p.has("notify_count") ? p.get("notify_count").getAsInt() : 0) + 1);
                }
                sent++;
            }
        }
        if (sent == 0) {
            ex.json(200, StationServer.fail(40004, "没有可通知的包裹"));
            return;
        }
        JsonObject r = new JsonObject();
        r.addProperty("total", sent);
        ex.json(200, StationServer.ok(r));
    }

    /** Scan-in's lookups before a parcel is stored, the station's settings, the parcels list and batch scan-in. */
    private static void installScanIn(final StationServer s) {
        // the station's basic settings (table "basic_settings": uid to the aggregate), made from the
        // defaults on the first ask; the scan-in pre-check passes for an active station account
        // and proposes the shelf last used
        s.route("POST", "/api/orion/basic/setting/agg", ex -> {
            JsonObject account = signedIn(s, ex);
            if (account == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            JsonObject setting = s.table("basic_settings").computeIfAbsent(str(account, "uid"), uid -> {
                JsonObject basic = new JsonObject();
                basic.addProperty("operate_mode", 0);
                basic.addProperty("wp_audio_prompt", 1);
                basic.addProperty("printer_mode", 1);
                JsonObject inventory = new JsonObject();
                JsonArray inventoryTypes = new JsonArray();
                inventoryTypes.add(1);
                inventoryTypes.add(2);
                inventory.add("inventory_types", inventoryTypes);
                inventory.addProperty("current_inventory_type", 1);
                basic.add("inventory_setting", inventory);
                JsonObject reminder = new JsonObject();
                reminder.add("page_reminder", new JsonArray());
                JsonObject r = new JsonObject();
                r.add("gray_config", new JsonObject());
                r.add("basic_setting_result", basic);
                r.add("setting_reminder", reminder);
                return r;
            });
            JsonObject result = setting.deepCopy();
            JsonObject check = new JsonObject();
            check.addProperty("check_result", "1".equals(str(account, "status")));
            check.addProperty("allow_pre_query", false);
            check.addProperty("allow_modify_pickup_code", true);
            check.addProperty("allow_modify_shelf_number", true);
            check.addProperty("allow_quickly_inbound", false);
            check.addProperty("shelf_number", lastShelf(s));
            result.add("pre_check_result", check);
            ex.json(200, StationServer.ok(result));
        });
        // pickup code assignment: the code of a waybill on a shelf; the shelf's part is fixed
        s.route("POST", "/api/orion/op/pickup/v2", ex -> {
            Map<String, String> params = ex.params();
            String shelf = params.getOrDefault("shelf_number", "");
            if (shelf.isEmpty()) {
                ex.json(200, StationServer.fail(40000, "请输入货架号"));
                return;
            }
            JsonObject r = new JsonObject();
            r.addProperty("pickup_code", pickupCode(s, shelf, params.getOrDefault("waybill_code", "")));
            r.addProperty("fixed_length", shelf.length() + 1);
            ex.json(200, StationServer.ok(r));
        });
        // the addressee of a mobile: the name the station knows for it (a new customer when none),
        // and with a shelf and waybill the parcel's pickup code
        s.route("POST", "/api/orion/op/customer/mobile", ex -> {
            Map<String, String> params = ex.params();
            String mobile = params.getOrDefault("mobile", "");
            if (mobile.isEmpty()) {
                ex.json(200, StationServer.fail(40000, "请输入手机号"));
                return;
            }
            JsonObject r = customer(s, mobile);
            String shelf = params.getOrDefault("shelf_number", "");
            String waybill = params.getOrDefault("waybill_code", "");
            if (!shelf.isEmpty() && !waybill.isEmpty()) {
                r.addProperty("pickup_code", pickupCode(s, shelf, waybill));
                r.addProperty("fixed_length", shelf.length() + 1);
            }
            ex.json(200, StationServer.ok(r));
        });
        // cabinet-in prepare: a waybill not in the station yet, its carrier when an earlier parcel
        // of the same waybill prefix tells it, its pickup code on the given shelf, and the
        // addressees whose mobiles the picture's recognized text holds
        s.route("POST", "/api/orion/op/cabinet/in/prepare", ex -> {
            Map<String, String> params = ex.params();
            String waybill = params.getOrDefault("waybill_code", "");
            if (waybill.isEmpty()) {
                ex.json(200, StationServer.fail(40000, "waybill code missing"));
                return;
            }
            JsonObject old = byWaybill(s, waybill);
            if (old != null && inStation(old)) {
                ex.json(200, StationServer.fail(40002, "package already in station"));
                return;
            }
            JsonObject r = new JsonObject();
            r.addProperty("waybill_code", waybill);
            JsonObject carrier = s.table("prepared_carriers").containsKey(waybill) ? s.table("prepared_carriers").get(waybill) : carrierOf(s, waybill);
            if (carrier != null) {
                r.addProperty("wp_code", str(carrier, "wp_code"));
                r.addProperty("wp_name", str(carrier, "wp_name"));
            }
            String shelf = params.getOrDefault("shelf_number", "");
            if (!shelf.isEmpty()) {
                r.addProperty("pickup_code", pickupCode(s, shelf, waybill));
                r.addProperty("fixed_length", shelf.length() + 1);
            }
            r.addProperty("type", 1);
            JsonArray customers = new JsonArray();
            java.util.Set<String> seen = new java.util.LinkedHashSet<>();
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?<!\\d)1[3-9]\\d{9}(?!\\d)")
                    .matcher(params.getOrDefault("items", ""));
            while (m.find()) {
                // a mobile the operator marked as misread (table "suspect_mobiles") is read no more
                if (!s.table("suspect_mobiles").containsKey(m.group()) && seen.add(m.group())) {
                    JsonObject c = customer(s, m.group());
                    c.addProperty("mobile_last_four", m.group().substring(7));
                    c.addProperty("allow_del", true);
                    customers.add(c);
                }
            }
            r.add("customer_list", customers);
            // several mobiles read: the operator picks one
            r.addProperty("show_floating_layer", customers.size() > 1);
            ex.json(200, StationServer.ok(r));
        });
        // the parcels list's filters: the states a parcel takes here and the carriers it holds
        s.route("POST", "/api/orion/op/status/package/option", ex -> {
            JsonObject r = new JsonObject();
            JsonArray states = new JsonArray();
            states.add(option("-1", "全部"));
            for (String[] st : WAYBILL_STATES) {
                states.add(option(st[1], st[2]));
            }
            r.add("waybill_status", states);
            Map<String, String> carriers = new java.util.TreeMap<>();
            for (JsonObject p : s.table("packages").values()) {
                if (!str(p, "wp_code").isEmpty()) {
                    carriers.put(str(p, "wp_code"), str(p, "wp_name"));
                }
            }
            JsonArray wp = new JsonArray();
            wp.add(option("", "全部"));
            carriers.forEach((code, name) -> wp.add(option(code, name)));
            r.add("wp", wp);
            // the date filter's time types (value, desc), where the station has them: its dates then open the in-app picker
            JsonArray timeTypes = new JsonArray();
            s.table("package_time_types").values().forEach(timeTypes::add);
            if (timeTypes.size() > 0) {
                r.add("time_type", timeTypes);
            }
            ex.json(200, StationServer.ok(r));
        });
        // the parcels list: newest first, narrowed by state (its code), carrier, a search text (waybill,
        // mobile, its last four digits or pickup code) and the in-station dates sent (epoch ms on in_time;
        // none or "-1": no bound), page by page
        s.route("POST", "/api/orion/op/package/search", ex -> {
            Map<String, String> params = ex.params();
            String content = params.getOrDefault("content", "");
            String state = params.getOrDefault("waybill_status", "");
            String wp = params.getOrDefault("wp_code", "");
            String start = String.valueOf(params.get("start_in_cabinet_date")), end = String.valueOf(params.get("end_in_cabinet_date"));
            java.util.List<JsonObject> found = new java.util.ArrayList<>();
            int inStock = 0;
            for (JsonObject p : s.table("packages").values()) {
                if ((content.isEmpty() || matches(p, content)) && (state.isEmpty() || state.equals(waybillState(p)[1]))
                        && (wp.isEmpty() || wp.equals(str(p, "wp_code")))
                        && (!start.matches("\\d+") || time(p) >= Long.parseLong(start)) && (!end.matches("\\d+") || time(p) <= Long.parseLong(end))) {
                    found.add(p);
                    inStock += inStation(p) ? 1 : 0;
                }
            }
            found.sort((a, b) -> Long.compare(time(b), time(a)));
            int size = Math.max(1, Integer.parseInt(params.getOrDefault("page_size", "10")));
            int page = Math.max(1, Integer.parseInt(params.getOrDefault("page_index", "1")));
            int from = (page - 1) * size + Integer.parseInt(params.getOrDefault("offset", "0"));
            JsonArray packages = new JsonArray();
            for (int i = Math.max(0, from); i < Math.min(found.size(), from + size); i++) {
                JsonObject p = found.get(i);
                JsonObject item = new JsonObject();
                synchronized (p) {
                    for (String k : new String[]{"package_id", "waybill_code", "wp_code", "wp_name", "customer_name", "mobile", "pickup_code"}) {
                        item.addProperty(k, str(p, k));
                    }
                    item.addProperty("waybill_status", Integer.parseInt(waybillState(p)[1]));
                    item.addProperty("waybill_status_desc", waybillState(p)[2]);
                    item.addProperty("time", time(p));
                    item.add("btn_list", rowButtons(p));
                }
                packages.add(item);
            }
            JsonObject r = new JsonObject();
            r.addProperty("total", found.size());
            r.addProperty("in_stock", inStock);
            r.add("packages", packages);
            r.addProperty("has_more", from + size < found.size());
            ex.json(200, StationServer.ok(r));
        });
        // the search page: the stored parcels a code names (waybill, mobile, its last four digits or
        // pickup code), newest first, page by page; a code naming none finds none. Parcels of
        // several addressees (a mobile's last four digits) come as one row per addressee to pick
        // from (aggregation_data, masked, their newest parcel's id to unmask by) until one is picked
        // (selected)
        s.route("POST", "/api/orion/op/package/search/content", ex -> {
            Map<String, String> params = ex.params();
            String content = params.getOrDefault("content", "");
            java.util.List<JsonObject> found = new java.util.ArrayList<>();
            int inStock = 0;
            for (JsonObject p : s.table("packages").values()) {
                if (!content.isEmpty() && matches(p, content)) {
                    found.add(p);
                    inStock += inStation(p) ? 1 : 0;
                }
            }
            found.sort((a, b) -> Long.compare(time(b), time(a)));
            Map<String, JsonObject> addressees = new java.util.LinkedHashMap<>();
            for (JsonObject p : found) {
                JsonObject row = addressees.computeIfAbsent(str(p, "mobile"), mobile -> {
                    JsonObject a = new JsonObject();
                    String name = str(p, "customer_name");
                    a.addProperty("name", name);
                    a.addProperty("mobile", mobile);
                    a.addProperty("display_name", name.isEmpty() ? "" : name.charAt(0) + "**");
                    a.addProperty("display_mobile", masked(mobile));
                    a.addProperty("decrypt_id", str(p, "package_id"));
                    a.addProperty("waiting", 0);
                    return a;
                });
                row.addProperty("waiting", row.get("waiting").getAsInt() + (inStation(p) ? 1 : 0));
            }
            if (addressees.size() > 1 && !"true".equals(params.get("selected"))) {
                JsonArray rows = new JsonArray();
                for (JsonObject a : addressees.values()) {
                    a.addProperty("count_desc", a.remove("waiting").getAsInt() + "个待出库");
                    rows.add(a);
                }
                JsonObject r = new JsonObject();
                r.addProperty("total", found.size());
                r.addProperty("in_stock", inStock);
                r.addProperty("aggregation_display", true);
                r.add("aggregation_data", rows);
                r.addProperty("search_type", 1);
                r.addProperty("item_count", String.valueOf(rows.size()));
                r.addProperty("pkg_count", String.valueOf(inStock));
                r.addProperty("suffix", "待出库包裹");
                ex.json(200, StationServer.ok(r));
                return;
            }
            int size = 10;
            int from = (Math.max(1, Integer.parseInt(params.getOrDefault("page_index", "1"))) - 1) * size
                    + Integer.parseInt(params.getOrDefault("offset", "0"));
            JsonArray packages = new JsonArray();
            for (int i = Math.max(0, from); i < Math.min(found.size(), from + size); i++) {
                JsonObject p = found.get(i);
                JsonObject item = new JsonObject();
                synchronized (p) {
                    for (String k : new String[]{"package_id", "waybill_code", "wp_code", "wp_name", "customer_name", "mobile", "pickup_code"}) {
                        item.addProperty(k, str(p, k));
                    }
                    item.addProperty("waybill_status", Integer.parseInt(waybillState(p)[1]));
                    item.addProperty("waybill_status_desc", waybillState(p)[2]);
                    item.addProperty("time", time(p));
                    item.add("btn_list", rowButtons(p));
                }
                packages.add(item);
            }
            JsonObject r = new JsonObject();
            r.addProperty("total", found.size());
            r.addProperty("in_stock", inStock);
            r.add("packages", packages);
            r.addProperty("has_more", from + size < found.size());
            ex.json(200, StationServer.ok(r));
        });
        installBatch(s);
    }

    /**
     * Batch scan-in: parcels scanned into the batch wait as candidates (table "candidates":
     * numeric id to the scan-in fields) until the batch is put in; then each becomes a parcel in
     * the station, or stays a failure when its waybill came in meanwhile.
     */
    private static void installBatch(final StationServer s) {
        s.route("POST", "/api/orion/op/candidate/package/in", ex -> {
            Map<String, String> params = ex.params();
            String waybill = params.getOrDefault("waybill_code", "");
            if (waybill.isEmpty()) {
                ex.json(200, StationServer.fail(40000, "waybill code missing"));
                return;
            }
            JsonObject old = byWaybill(s, waybill);
            if ((old != null && inStation(old)) || candidate(s, waybill) != null) {
                ex.json(200, StationServer.fail(40002, "package already in station"));
                return;
            }
            Map<String, JsonObject> candidates = s.table("candidates");
            JsonObject c = new JsonObject();
            synchronized (candidates) {
                long id = 1;
                for (String k : candidates.keySet()) {
                    id = Math.max(id, Long.parseLong(k) + 1);
                }
                for (Map.Entry<String, String> e : params.entrySet()) {
                    c.addProperty(e.getKey(), e.getValue());
                }
                if (str(c, "pickup_code").isEmpty() && !str(c, "shelf_number").isEmpty()) {
                    c.addProperty("pickup_code", pickupCode(s, str(c, "shelf_number"), waybill));
                }
                c.addProperty("package_id", id);
                candidates.put(String.valueOf(id), c);
            }
            JsonObject data = new JsonObject();
            data.addProperty("package_id", c.get("package_id").getAsLong());
            data.addProperty("print_data", label(c));
            JsonObject r = candidatePage(s, 0);
            r.add("package_data", data);
            ex.json(200, StationServer.ok(r));
        });
        s.route("POST", "/api/orion/op/candidate/package/page", ex ->
                ex.json(200, StationServer.ok(candidatePage(s, Integer.parseInt(ex.params().getOrDefault("offset", "0"))))));
        s.route("POST", "/api/orion/op/candidate/package/delete", ex -> {
            boolean removed = s.table("candidates").remove(String.valueOf(ex.params().get("package_id"))) != null;
            JsonObject r = new JsonObject();
            r.addProperty("result", removed);
            r.addProperty("total", s.table("candidates").size());
            ex.json(200, removed ? StationServer.ok(r) : StationServer.fail(40004, "package not found"));
        });
        // the waybill picture kept with a candidate (its "image_url")
        s.route("POST", "/api/orion/op/candidate/package/image", ex -> {
            JsonObject c = s.table("candidates").get(String.valueOf(ex.params().get("package_id")));
            if (c == null || str(c, "image_url").isEmpty()) {
                ex.json(200, StationServer.fail(40004, "没有找到包裹图片"));
                return;
            }
            JsonObject r = new JsonObject();
            r.addProperty("package_id", c.get("package_id").getAsLong());
            r.addProperty("image_id", c.has("image_id") ? c.get("image_id").getAsLong() : 0);
            r.addProperty("image_url", str(c, "image_url"));
            ex.json(200, StationServer.ok(r));
        });
        s.route("POST", "/api/orion/op/candidate/package/batch/in", ex -> {
            Map<String, JsonObject> candidates = s.table("candidates");
            JsonArray failed = new JsonArray();
            int total;
            synchronized (candidates) {
                total = candidates.size();
                for (JsonObject c : new java.util.ArrayList<>(candidates.values())) {
                    JsonObject old = byWaybill(s, str(c, "waybill_code"));
                    if (old != null && inStation(old)) {
                        failed.add(candidateItem(c));
                        continue;
                    }
                    Map<String, String> fields = new java.util.HashMap<>();
                    for (Map.Entry<String, com.google.gson.JsonElement> e : c.entrySet()) {
                        fields.put(e.getKey(), e.getValue().getAsString());
                    }
                    store(s, fields, UUID.randomUUID().toString(), "in");
                    candidates.remove(str(c, "package_id"));
                }
            }
            JsonObject r = new JsonObject();
            r.addProperty("total", total);
            r.addProperty("success_number", total - failed.size());
            r.addProperty("failed_number", failed.size());
            r.add("failed_list", failed);
            r.addProperty("result", failed.size() == 0 ? 0 : 1);
            r.addProperty("has_remain", false);
            r.addProperty("has_next", false);
            r.addProperty("batch_id", UUID.randomUUID().toString());
            ex.json(200, StationServer.ok(r));
        });
    }

    /**
     * The inventory's counts and shelves (on the packages table: a parcel in the station is counted
     * once its waybill is checked or its shelf confirmed), counting again, and the station's
     * settings changed (the inventory type among them).
     */
    private static void installInventory(final StationServer s) {
        // how many parcels in the station and how many of their shelves are not counted yet
        s.route("POST", "/api/orion/op/inventory/non", ex -> ex.json(200, StationServer.ok(uncounted(s))));
        // one shelf: its parcels in the station, those put in today, those staying longer, and
        // whether all are counted; an unknown shelf is refused
        s.route("POST", "/api/orion/op/inventory/package/count/shelf", ex -> {
            String shelf = ex.params().get("shelf_number");
            if (!knownShelf(s, shelf)) {
                ex.json(200, StationServer.fail(40005, "货架不存在"));
                return;
            }
            java.util.Calendar today = java.util.Calendar.getInstance();
            today.set(java.util.Calendar.HOUR_OF_DAY, 0);
            today.set(java.util.Calendar.MINUTE, 0);
            today.set(java.util.Calendar.SECOND, 0);
            today.set(java.util.Calendar.MILLISECOND, 0);
            int all = 0;
            int fresh = 0;
            boolean completed = true;
            for (JsonObject p : s.table("packages").values()) {
                if (inStation(p) && shelf.equals(str(p, "shelf_number"))) {
                    all++;
                    fresh += time(p) >= today.getTimeInMillis() ? 1 : 0;
                    completed &= counted(p);
                }
            }
            JsonObject r = new JsonObject();
            r.addProperty("shelf_number", shelf);
            r.addProperty("is_completed", completed);
            r.addProperty("package_count", all);
            r.addProperty("fresh_count", fresh);
            r.addProperty("stay_count", all - fresh);
            ex.json(200, StationServer.ok(r));
        });
        // counting again: every parcel in the station is uncounted
        s.route("POST", "/api/orion/op/inventory/again", ex -> {
            for (JsonObject p : s.table("packages").values()) {
                if (inStation(p)) {
                    synchronized (p) {
                        p.addProperty("counted", false);
                    }
                }
            }
            JsonObject r = uncounted(s);
            r.addProperty("reset_result", true);
            ex.json(200, StationServer.ok(r));
        });
        // the signed-in station's settings changed: each field sent replaces its value in the
        // settings aggregate; inventory_type is the inventory setting's current type
        s.route("POST", "/api/orion/basic/setting/update", ex -> {
            JsonObject account = signedIn(s, ex);
            JsonObject setting = account == null ? null : s.table("basic_settings").get(str(account, "uid"));
            if (setting == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            synchronized (setting) {
                JsonObject basic = setting.getAsJsonObject("basic_setting_result");
                for (Map.Entry<String, String> e : ex.params().entrySet()) {
                    if ("inventory_type".equals(e.getKey())) {
                        JsonObject inventory = new JsonObject();
                        inventory.addProperty("current_inventory_type", Integer.parseInt(e.getValue()));
                        basic.add("inventory_setting", inventory);
                    } else {
                        basic.addProperty(e.getKey(), e.getValue());
                    }
                }
            }
            ex.json(200, StationServer.ok(true));
        });
    }

    static JsonObject shelfButton(int type, String title, String titleColor, String color) {
        JsonObject b = new JsonObject();
        b.addProperty("type", type);
        b.addProperty("title", title);
        b.addProperty("title_color", titleColor);
        b.addProperty("bg_color", color);
        b.addProperty("border_color", color);
        return b;
    }

    /** A parcel's photos: its hand-out photo, then its waybill and surroundings sign photos. */
    private static java.util.List<String> photos(JsonObject p) {
        java.util.List<String> photos = new java.util.ArrayList<>();
        if (!str(p, "image_url").isEmpty()) {
            photos.add(str(p, "image_url"));
        }
        for (String k : new String[]{"waybill_images", "env_images"}) {
            if (p.has(k) && p.get(k).isJsonArray()) {
                for (com.google.gson.JsonElement e : p.getAsJsonArray(k)) {
                    photos.add(e.getAsString());
                }
            }
        }
        return photos;
    }

    /** The photo records a parcel's detail counts: its photos, or a handed-out parcel's hand-out record with none yet (""). */
    private static java.util.List<String> photoRecords(JsonObject p) {
        java.util.List<String> photos = photos(p);
        if (photos.isEmpty() && "out".equals(str(p, "status"))) {
            photos.add("");
        }
        return photos;
    }

    private static JsonObject uncounted(StationServer s) {
        java.util.Set<String> shelves = new java.util.HashSet<>();
        int parcels = 0;
        for (JsonObject p : s.table("packages").values()) {
            if (inStation(p) && !counted(p)) {
                parcels++;
                shelves.add(str(p, "shelf_number"));
            }
        }
        JsonObject r = new JsonObject();
        r.addProperty("uncounted_package_num", parcels);
        r.addProperty("uncounted_shelf_num", shelves.size());
        return r;
    }

    /**
     * Light strips (table "light_devices": device_sn to {device_sn, group_no, bound, repaired}): the
     * codes a box (group) or a strip's own code stands for, the repair check, binding strips to the
     * station and unbinding them; a parcel given a station's strip (its "light_sn" in the packages
     * table), looked up by waybill or strip, and taken off it.
     */
    private static void installLight(final StationServer s) {
        Map<String, JsonObject> devices = s.table("light_devices");
        // the strips of a box code, or the strip a strip's code names; an unknown code is refused
        s.route("POST", "/api/orion/post_helper/station/query_sn_by_group", ex -> {
            String code = ex.params().getOrDefault("group_no", "");
            java.util.Set<String> found = new java.util.TreeSet<>();
            for (JsonObject d : devices.values()) {
                if (code.equalsIgnoreCase(str(d, "group_no")) || code.equalsIgnoreCase(str(d, "device_sn"))) {
                    found.add(str(d, "device_sn"));
                }
            }
            JsonArray sns = new JsonArray();
            found.forEach(sns::add);
            if (sns.size() == 0) {
                ex.json(200, StationServer.fail(40004, "未识别到灯条码"));
                return;
            }
            JsonObject r = new JsonObject();
            r.add("device_sn_list", sns);
            ex.json(200, StationServer.ok(r));
        });
        // whether any of the strips has been sent for repair
        s.route("POST", "/api/orion/post_helper/station/batch_check_repaired_light_sn", ex -> {
            boolean repaired = false;
            for (String sn : snList(ex.params().get("device_sn_list"))) {
                JsonObject d = devices.get(sn);
                repaired |= d != null && d.has("repaired") && d.get("repaired").getAsBoolean();
            }
            ex.json(200, StationServer.ok(repaired));
        });
        // operate_type 10 binds the strips to the station, 20 unbinds them; a strip not known, or
        // already in the state asked, fails with its reason
        s.route("POST", "/api/orion/post_helper/station/operate_bind", ex -> {
            Map<String, String> params = ex.params();
            boolean bind = "10".equals(params.get("operate_type"));
            JsonArray done = new JsonArray();
            JsonArray failed = new JsonArray();
            for (String sn : snList(params.get("device_sn_list"))) {
                JsonObject d = devices.get(sn);
                JsonObject info = new JsonObject();
                info.addProperty("device_sn", sn);
                if (d == null) {
                    info.addProperty("fail_reason", "灯条不存在");
                    info.addProperty("fail_reason_code", 1);
                    failed.add(info);
                    continue;
                }
                synchronized (d) {
                    boolean bound = d.has("bound") && d.get("bound").getAsBoolean();
                    if (bound == bind) {
                        info.addProperty("fail_reason", bind ? "灯条已绑定" : "灯条未绑定");
                        info.addProperty("fail_reason_code", 2);
                        failed.add(info);
                        continue;
                    }
                    d.addProperty("bound", bind);
                }
                done.add(info);
            }
            JsonObject r = new JsonObject();
            r.addProperty("success_num", done.size());
            r.add("success_bind_info_s", done);
            r.add("bind_info_s", failed);
            ex.json(200, StationServer.ok(r));
        });
        // a strip scanned for a parcel: one bound to the station is taken
        s.route("POST", "/api/orion/light/scan/common", ex -> {
            String sn = ex.params().getOrDefault("light_sn", "");
            JsonObject d = devices.get(sn);
            if (d == null || !(d.has("bound") && d.get("bound").getAsBoolean())) {
                ex.json(200, StationServer.fail(40004, "灯条未绑定站点"));
                return;
            }
            JsonObject r = new JsonObject();
            r.addProperty("light_sn", sn);
            r.addProperty("content", "灯条" + sn + "，请扫描面单");
            ex.json(200, StationServer.ok(r));
        });
        // the parcel of a waybill in the station, for its strip
        s.route("POST", "/api/orion/light/package/query", ex -> {
            JsonObject p = byWaybill(s, ex.params().get("waybill_code"));
            if (p == null || !inStation(p)) {
                ex.json(200, StationServer.fail(40004, "包裹不在站内"));
                return;
            }
            JsonObject r = new JsonObject();
            synchronized (p) {
                for (String k : new String[]{"package_id", "waybill_code", "wp_code", "shelf_number"}) {
                    r.addProperty(k, str(p, k));
                }
            }
            ex.json(200, StationServer.ok(r));
        });
        // the parcel goes on the strip
        s.route("POST", "/api/orion/light/package/bind", ex -> bindLight(s, ex));
        // the parcel on a strip, by its waybill or the strip (a scan sends either as content)
        s.route("POST", "/api/orion/light/bind/query", ex -> {
            Map<String, String> params = ex.params();
            String waybill = params.getOrDefault("waybill_code", params.getOrDefault("content", ""));
            String sn = params.getOrDefault("light_sn", params.getOrDefault("content", ""));
            JsonObject found = null;
            for (JsonObject p : s.table("packages").values()) {
                String light = str(p, "light_sn");
                if (inStation(p) && !light.isEmpty() && (waybill.equals(str(p, "waybill_code")) || sn.equalsIgnoreCase(light))) {
                    found = p;
                }
            }
            if (found == null) {
                ex.json(200, StationServer.fail(40004, "未查询到绑定信息"));
                return;
            }
            JsonObject r = new JsonObject();
            synchronized (found) {
                for (String k : new String[]{"light_sn", "package_id", "waybill_code", "wp_code"}) {
                    r.addProperty(k, str(found, k));
                }
            }
            r.addProperty("stay_days", (System.currentTimeMillis() - time(found)) / 86400000L);
            ex.json(200, StationServer.ok(r));
        });
        // the parcel is taken off its strip
        s.route("POST", "/api/orion/light/package/unbind", ex -> {
            JsonObject p = s.table("packages").get(ex.params().getOrDefault("package_id", ""));
            JsonObject r = new JsonObject();
            r.addProperty("op_result", p != null && p.has("light_sn"));
            if (p != null) {
                synchronized (p) {
                    p.remove("light_sn");
                }
            }
            ex.json(200, StationServer.ok(r));
        });
    }

    /** The parcel (package_id) put on the strip (light_sn): a parcel in the station, a strip bound to the station. */
    private static void bindLight(StationServer s, StationServer.Exchange ex) throws java.io.IOException {
        Map<String, String> params = ex.params();
        JsonObject p = s.table("packages").get(params.getOrDefault("package_id", ""));
        JsonObject d = s.table("light_devices").get(params.getOrDefault("light_sn", ""));
        if (p == null || !inStation(p)) {
            ex.json(200, StationServer.fail(40004, "包裹不在站内"));
        } else if (d == null || !(d.has("bound") && d.get("bound").getAsBoolean())) {
            ex.json(200, StationServer.fail(40004, "灯条未绑定站点"));
        } else {
            synchronized (p) {
                p.addProperty("light_sn", str(d, "device_sn"));
            }
            ex.json(200, StationServer.ok(true));
        }
    }

    /** A device_sn_list param (a JSON array) as its codes. */
    private static java.util.List<String> snList(String json) {
        java.util.List<String> sns = new java.util.ArrayList<>();
        if (json != null && json.startsWith("[")) {
            for (com.google.gson.JsonElement e : com.google.gson.JsonParser.parseString(json).getAsJsonArray()) {
                sns.add(e.getAsString());
            }
        }
        return sns;
    }

    /** The parcel states of the packages table as the parcels list and the detail show them: state, code, name (60 waiting). */
    private static final String[][] WAYBILL_STATES = {{"in", "100", "在库"}, {"communicate", "60", "待电联"},
            {"out", "200", "已出库"}, {"returned", "300", "已退回"}};

    private static String[] waybillState(JsonObject p) {
        for (String[] st : WAYBILL_STATES) {
            if (st[0].equals(str(p, "status"))) {
                return st;
            }
        }
        return new String[]{str(p, "status"), "0", str(p, "status")};
    }

    private static JsonObject candidatePage(StationServer s, int offset) {
        java.util.List<JsonObject> all = new java.util.ArrayList<>(s.table("candidates").values());
        all.sort((a, b) -> Long.compare(b.get("package_id").getAsLong(), a.get("package_id").getAsLong()));
        JsonArray list = new JsonArray();
        for (int i = Math.max(0, offset); i < Math.min(all.size(), offset + 20); i++) {
            list.add(candidateItem(all.get(i)));
        }
        JsonObject r = new JsonObject();
        r.add("list", list);
        r.addProperty("total", all.size());
        r.addProperty("has_next", offset + 20 < all.size());
        return r;
    }

    private static JsonObject candidateItem(JsonObject c) {
        JsonObject item = new JsonObject();
        item.addProperty("package_id", c.get("package_id").getAsLong());
        for (String k : new String[]{"waybill_code", "wp_code", "wp_name", "mobile", "customer_name", "pickup_code", "shelf_number"}) {
            item.addProperty(k, str(c, k));
        }
        return item;
    }

    private static JsonObject candidate(StationServer s, String waybill) {
        for (JsonObject c : s.table("candidates").values()) {
            if (waybill.equals(str(c, "waybill_code"))) {
                return c;
            }
        }
        return null;
    }

    /** What the station knows of a mobile's addressee (table "customers"). */
    private static JsonObject customer(StationServer s, String mobile) {
        JsonObject known = s.table("customers").get(mobile);
        JsonObject r = new JsonObject();
        r.addProperty("mobile", mobile);
        r.addProperty("customer_name", known == null ? "" : str(known, "customer_name"));
        r.addProperty("new_customer", known == null);
        r.addProperty("customer_type", 0);
        r.addProperty("receiver_type", 1);
        return r;
    }

    /** The carrier of the latest parcel whose waybill has the same letters before its digits. */
    private static JsonObject carrierOf(StationServer s, String waybill) {
        String prefix = waybill.replaceAll("\\d.*$", "");
        JsonObject best = null;
        for (JsonObject p : s.table("packages").values()) {
            String other = str(p, "waybill_code");
            if (!prefix.isEmpty() && !str(p, "wp_code").isEmpty() && other.replaceAll("\\d.*$", "").equals(prefix)
                    && (best == null || time(p) > time(best))) {
                best = p;
            }
        }
        return best;
    }

    private static String lastShelf(StationServer s) {
        JsonObject last = null;
        for (JsonObject p : s.table("packages").values()) {
            if (!str(p, "shelf_number").isEmpty() && (last == null || time(p) > time(last))) {
                last = p;
            }
        }
        return last == null ? "" : str(last, "shelf_number");
    }

    private static long time(JsonObject p) {
        return p.has("in_time") ? p.get("in_time").getAsLong() : 0;
    }

    private static JsonObject option(String value, String desc) {
        JsonObject o = new JsonObject();
        o.addProperty("value", value);
        o.addProperty("desc", desc);
        return o;
    }

    /** The account whose token the request carries (AccessToken header, table "sessions"), or null. */
    private static JsonObject signedIn(StationServer s, StationServer.Exchange ex) {
        String token = ex.header("AccessToken");
        JsonObject session = token == null ? null : s.table("sessions").get(token);
        return session == null ? null : s.table("accounts").get(str(session, "mobile"));
    }

    private static void scanIn(StationServer s, StationServer.Exchange ex, String status) throws java.io.IOException {
        Map<String, String> params = ex.params();
        String waybill = params.get("waybill_code");
        if (waybill == null || waybill.isEmpty()) {
            ex.json(200, StationServer.fail(40000, "waybill code missing"));
            return;
        }
        JsonObject old = byWaybill(s, waybill);
        if (old != null && inStation(old)) {
            ex.json(200, StationServer.fail(40002, "package already in station"));
            return;
        }
        JsonObject courier = s.table("couriers").get(params.getOrDefault("courier_id", ""));
        // a village point's scan-in brings no courier and is not asked
        JsonObject offlineCourier = ex.header("v-code") != null ? null : offlineCourier(s, ex, params.getOrDefault("wp_code", ""), courier);
        if (offlineCourier != null) {
            // the carrier settles online at this station, but its courier here settles offline:
            // the station may turn the carrier's online settlement off and bring the parcel in
            // with that courier (button 1012)
            JsonObject r = StationServer.fail(130124, "该快递员为线下结算");
            JsonObject toast = new JsonObject();
            toast.addProperty("type", "11");
            toast.addProperty("title", "该快递公司已开通线上结算");
            toast.addProperty("message", str(offlineCourier, "courier_name") + "为线下结算快递员，是否关闭线上结算并入库？");
            JsonArray buttons = new JsonArray();
            JsonObject cancel = new JsonObject();
            cancel.addProperty("title", "取消");
            cancel.addProperty("event_type", 0);
            buttons.add(cancel);
            JsonObject settle = new JsonObject();
            settle.addProperty("title", "线下结算并入库");
            settle.addProperty("event_type", 1012);
            buttons.add(settle);
            toast.add("btn_list", buttons);
            JsonObject named = new JsonObject();
            named.addProperty("id", str(offlineCourier, "courier_id"));
            named.addProperty("name", str(offlineCourier, "courier_name"));
            JsonObject ext = new JsonObject();
            ext.add("offline_courier", named);
            toast.add("ext", ext);
            r.add("toast", toast);
            ex.json(200, r);
            return;
        }
        JsonObject bill = unpaidBill(s, params.getOrDefault("courier_id", ""), params.getOrDefault("wp_code", ""));
        if (bill != null) {
            // a failed payment of the courier's is still open: 130121 lets the station settle it
            // offline instead, 130122 does not
            boolean offline = bill.has("offline_allowed") && bill.get("offline_allowed").getAsBoolean();
            JsonObject account = signedIn(s, ex);
            if (offline && account != null) {
                // the station's answer (confirm/offline) settles this bill offline
                JsonObject asked = new JsonObject();
                asked.addProperty("bill_id", str(bill, "bill_id"));
                s.table("offline_confirms").put(str(account, "uid"), asked);
            }
            ex.json(200, StationServer.fail(offline ? 130121 : 130122, "入库失败，该快递员存在支付失败的历史订单"));
            return;
        }
        if (courier != null && courier.has("balance") && courier.get("balance").getAsDouble() <= 0
                && !java.time.LocalDate.now().toString().equals(str(courier, "arrears_day"))) {
            // the courier's account has no balance left and arrears are not allowed today
            ex.json(200, StationServer.fail(130123, "该快递员账户余额不足，是否允许今日欠费入库"));
            return;
        }
        if (ex.header("v-code") != null) {
            // a village point's scan-in: the parcel is kept for the point its page names
            params.put("v_code", ex.header("v-code"));
        }
        JsonObject p = store(s, params, UUID.randomUUID().toString(), status);
        JsonObject r = new JsonObject();
        r.addProperty("print_data", label(p));
        ex.json(200, StationServer.ok(r));
    }

    /**
     * The courier's bill whose payment failed and is still open (table "unpaid_bills": bill_id to
     * {bill_id, courier_id, wp_code, amount, offline_allowed, paid, settlement}; one settled
     * "offline" is closed), the oldest first; null when none.
     */
    private static JsonObject unpaidBill(StationServer s, String courierId, String wp) {
        JsonObject found = null;
        for (JsonObject b : s.table("unpaid_bills").values()) {
            if (!courierId.isEmpty() && courierId.equals(str(b, "courier_id")) && wp.equals(str(b, "wp_code"))
                    && !"true".equals(str(b, "paid")) && !"offline".equals(str(b, "settlement")) && (found == null || str(b, "bill_id").compareTo(str(found, "bill_id")) < 0)) {
                found = b;
            }
        }
        return found;
    }

    /**
     * The courier who settles offline ("settlement": "offline" in table "couriers") that a scan-in
     * with the carrier would bring, while the station still settles the carrier online (its
     * settings' "wp_settings", scene online_settlement, has no status 0 for it): the courier sent,
     * or without one the carrier's offline courier; null otherwise.
     */
    private static JsonObject offlineCourier(StationServer s, StationServer.Exchange ex, String wp, JsonObject courier) {
        JsonObject account = signedIn(s, ex);
        JsonObject setting = account == null || wp.isEmpty() ? null : s.table("basic_settings").get(str(account, "uid"));
        if (setting == null) {
            return null;
        }
        synchronized (setting) {
            JsonObject wpSettings = setting.getAsJsonObject("basic_setting_result").getAsJsonObject("wp_settings");
            JsonObject scene = wpSettings == null ? null : wpSettings.getAsJsonObject("online_settlement");
            if (scene != null && scene.has(wp) && "0".equals(str(scene.getAsJsonObject(wp), "status"))) {
                return null;
            }
        }
        if (courier != null) {
            return "offline".equals(str(courier, "settlement")) ? courier : null;
        }
        for (JsonObject c : new java.util.TreeMap<>(s.table("couriers")).values()) {
            if (wp.equals(str(c, "wp_code")) && "offline".equals(str(c, "settlement"))) {
                return c;
            }
        }
        return null;
    }

    /**
     * A parcel stored from the scan-in fields, under id and status; one sent without a pickup code
     * gets the one its shelf assigns; its addressee is remembered in "customers" (mobile to
     * {mobile, customer_name, ...}, the row's other fields kept).
     */
    private static JsonObject store(StationServer s, Map<String, String> params, String id, String status) {
        JsonObject p = new JsonObject();
        for (Map.Entry<String, String> e : params.entrySet()) {
            p.addProperty(e.getKey(), e.getValue());
        }
        if (str(p, "pickup_code").isEmpty() && !str(p, "shelf_number").isEmpty()) {
            p.addProperty("pickup_code", pickupCode(s, str(p, "shelf_number"), str(p, "waybill_code")));
        }
        p.addProperty("package_id", id);
        p.addProperty("status", status);
        p.addProperty("in_time", System.currentTimeMillis());
        s.table("packages").put(id, p);
        String mobile = str(p, "mobile");
        if (!mobile.isEmpty()) {
            JsonObject customer = new JsonObject();
            customer.addProperty("mobile", mobile);
            customer.addProperty("customer_name", str(p, "customer_name"));
            // merged into the row the station knows (its village kept); a name, when sent, replaces the old
            s.table("customers").merge(mobile, customer, (old, now) -> {
                JsonObject kept = old.deepCopy();
                if (!str(now, "customer_name").isEmpty()) {
                    kept.add("customer_name", now.get("customer_name"));
                }
                return kept;
            });
        }
        return p;
    }

    /**
     * The pickup code of a waybill on a shelf (table "pickup_codes": waybill to {waybill_code,
     * shelf_number, pickup_code}): the one it already has there, else the shelf followed by the
     * shelf's next number, four digits ("A1-0003").
     */
    private static String pickupCode(StationServer s, String shelf, String waybill) {
        Map<String, JsonObject> codes = s.table("pickup_codes");
        synchronized (codes) {
            JsonObject had = waybill.isEmpty() ? null : codes.get(waybill);
            if (had != null && shelf.equals(str(had, "shelf_number"))) {
                return str(had, "pickup_code");
            }
            int n = 1;
            for (JsonObject c : codes.values()) {
                if (shelf.equals(str(c, "shelf_number"))) {
                    n++;
                }
            }
            String code = shelf + "-" + String.format(java.util.Locale.ROOT, "%04d", n);
            JsonObject c = new JsonObject();
            c.addProperty("waybill_code", waybill);
            c.addProperty("shelf_number", shelf);
            c.addProperty("pickup_code", code);
            codes.put(waybill.isEmpty() ? code : waybill, c);
            return code;
        }
    }

    /** A parcel's label as the printer path takes it: TSPL commands, gzipped, then Base64. */
    static String label(JsonObject p) {
        String mobile = str(p, "mobile");
        String tspl = "SIZE 76 mm,40 mm\r\nCLS\r\n"
                + "TEXT 10,10,\"5\",0,1,1,\"" + str(p, "pickup_code") + "\"\r\n"
                + "TEXT 10,120,\"3\",0,1,1,\"" + str(p, "waybill_code") + "\"\r\n"
                + "TEXT 10,180,\"3\",0,1,1,\"" + str(p, "wp_name") + " " + (mobile.length() > 4 ? mobile.substring(mobile.length() - 4) : mobile) + "\"\r\n"
                + "PRINT 1\r\n";
        return packed(tspl);
    }

    /** Printer commands as the printer path takes them: gzipped, then Base64. */
    private static String packed(String tspl) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (java.util.zip.GZIPOutputStream gzip = new java.util.zip.GZIPOutputStream(out)) {
            gzip.write(tspl.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return java.util.Base64.getEncoder().encodeToString(out.toByteArray());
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

    /** A shelf of the station: one in table "shelves" (shelf_number to its row) or one that holds a parcel. */
    private static boolean knownShelf(StationServer s, String shelf) {
        if (shelf == null || shelf.isEmpty()) {
            return false;
        }
        if (s.table("shelves").containsKey(shelf)) {
            return true;
        }
        for (JsonObject p : s.table("packages").values()) {
            if (shelf.equals(str(p, "shelf_number"))) {
                return true;
            }
        }
        return false;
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

    /**
     * The scan-in page's actions: the couriers of a carrier (table "couriers": courier_id to
     * {courier_id, courier_name, wp_code, balance}; scan-in with a courier whose balance is used up
     * is refused unless arrears are allowed for the day, "arrears_day"), the carrier picked for a
     * waybill being prepared (table "prepared_carriers", which cabinet-in prepare reads back), the
     * addressees whose mobiles end in four digits (table "customers"), a mobile read from a picture
     * marked as misread (table "suspect_mobiles", which prepare reads no more), a light strip
     * scanned for the next parcel and the check before strips are switched on (table
     * "light_devices"), a machine's sign-in code confirmed or cancelled (table "login_tickets"), a
     * parcel's photo taken again, the phone bound to the station for contacting addressees (its
     * settings' contact_mobile), picture scan's check that a parcel can go out and its panel of
     * the addressee's other parcels, a carrier's online settlement turned off (settings'
     * "wp_settings"; scan-in with an offline courier asks for it while it is on), and the page of a
     * courier's failed payment (table "unpaid_bills"; scan-in with such a courier is refused), and
     * the village-code print (tables "villages", "customers", "candidates"); for a rural account,
     * the phone match of its orders' addressees and its temporary mobile kept in its settings.
     */
    private static void installScanInActions(final StationServer s) {
        // the couriers who bring a carrier's parcels, by id
        s.route("POST", "/api/orion/op/courier/list/query", ex -> {
            String wp = ex.params().getOrDefault("wp_code", "");
            java.util.List<JsonObject> found = new java.util.ArrayList<>();
            for (JsonObject c : s.table("couriers").values()) {
                if (wp.equals(str(c, "wp_code"))) {
                    found.add(c);
                }
            }
            found.sort(java.util.Comparator.comparingLong(c -> c.get("courier_id").getAsLong()));
            JsonArray r = new JsonArray();
            for (JsonObject c : found) {
                JsonObject item = new JsonObject();
                item.addProperty("courier_id", c.get("courier_id").getAsLong());
                item.addProperty("courier_name", str(c, "courier_name"));
                r.add(item);
            }
            ex.json(200, StationServer.ok(r));
        });
        // the carrier the operator picked for a waybill not in the station yet
        s.route("POST", "/api/orion/op/cabinet/in/prepare/modify", ex -> {
            Map<String, String> params = ex.params();
            String waybill = params.getOrDefault("waybill_code", "");
            JsonObject carrier = s.table("carriers").get(params.getOrDefault("wp_code", ""));
            JsonObject old = byWaybill(s, waybill);
            if (waybill.isEmpty() || carrier == null) {
                ex.json(200, StationServer.fail(40000, "运单号或快递公司有误"));
                return;
            }
            if (old != null && inStation(old)) {
                ex.json(200, StationServer.fail(40002, "package already in station"));
                return;
            }
            JsonObject picked = new JsonObject();
            picked.addProperty("waybill_code", waybill);
            picked.addProperty("wp_code", str(carrier, "wp_code"));
            picked.addProperty("wp_name", str(carrier, "wp_name"));
            s.table("prepared_carriers").put(waybill, picked);
            ex.json(200, StationServer.ok(true));
        });
        // the addressees the station knows whose mobiles end in the four digits typed, by mobile
        s.route("POST", "/api/orion/op/customer/important_old", ex -> {
            String four = ex.params().getOrDefault("mobile_last_four", "");
            JsonArray detail = new JsonArray();
            for (JsonObject c : new java.util.TreeMap<>(s.table("customers")).values()) {
                String mobile = str(c, "mobile");
                if (four.length() == 4 && mobile.endsWith(four)) {
                    JsonObject d = new JsonObject();
                    d.addProperty("mobile", mobile);
                    d.addProperty("customer_name", str(c, "customer_name"));
                    detail.add(d);
                }
            }
            JsonObject r = new JsonObject();
            r.add("detail", detail);
            r.addProperty("total", String.valueOf(detail.size()));
            ex.json(200, StationServer.ok(r));
        });
        // a mobile read from a picture that the operator deleted as misread: not read for a parcel again
        s.route("POST", "/api/orion/op/customer/mark/suspect", ex -> {
            String mobile = ex.params().getOrDefault("mobile", "");
            if (mobile.isEmpty()) {
                ex.json(200, StationServer.fail(40000, "请输入手机号"));
                return;
            }
            JsonObject marked = new JsonObject();
            marked.addProperty("mobile", mobile);
            s.table("suspect_mobiles").put(mobile, marked);
            ex.json(200, StationServer.ok(true));
        });
        // a strip scanned on the scan-in page for the next parcel: one bound to the station is taken
        s.route("POST", "/api/orion/light/scan", ex -> {
            String sn = ex.params().getOrDefault("light_sn", "");
            JsonObject d = s.table("light_devices").get(sn);
            if (d == null || !(d.has("bound") && d.get("bound").getAsBoolean())) {
                ex.json(200, StationServer.fail(40004, "灯条未绑定站点"));
                return;
            }
            JsonObject r = new JsonObject();
            r.addProperty("light_sn", sn);
            r.addProperty("content", "灯条" + sn + "，请扫描面单");
            ex.json(200, StationServer.ok(r));
        });
        // switching on strips for scan-in needs a strip bound to the station
        s.route("POST", "/api/orion/op/light/qujianbao/check", ex -> {
            for (JsonObject d : s.table("light_devices").values()) {
                if (d.has("bound") && d.get("bound").getAsBoolean()) {
                    ex.json(200, StationServer.ok(true));
                    return;
                }
            }
            ex.json(200, StationServer.fail(40004, "站点暂未绑定灯条"));
        });
        // the station's answer to a machine's sign-in code: confirmed for the signed-in account, or
        // cancelled; a code not waiting any more is refused
        s.route("POST", "/sixers/api/user/scan/login/confirm", ex -> {
            Map<String, String> params = ex.params();
            JsonObject ticket = s.table("login_tickets").get(params.getOrDefault("qrCodeTicket", ""));
            JsonObject account = signedIn(s, ex);
            if (ticket == null || account == null) {
                ex.json(200, StationServer.fail(40004, "二维码已失效，请重新扫码"));
                return;
            }
            synchronized (ticket) {
                if (!"pending".equals(str(ticket, "status"))) {
                    ex.json(200, StationServer.fail(40004, "二维码已失效，请重新扫码"));
                    return;
                }
                boolean confirm = Boolean.parseBoolean(params.get("confirm"));
                ticket.addProperty("status", confirm ? "confirmed" : "cancelled");
                if (confirm) {
                    ticket.addProperty("uid", str(account, "uid"));
                }
            }
            ex.json(200, StationServer.ok(null));
        });
        // a courier without balance: the station allows scan-in on arrears for today, or refuses it
        s.route("POST", "/api/orion/op/set/courier/arrears", ex -> {
            Map<String, String> params = ex.params();
            JsonObject courier = s.table("couriers").get(params.getOrDefault("courier_id", ""));
            if (courier == null) {
                ex.json(200, StationServer.fail(40004, "快递员不存在"));
                return;
            }
            synchronized (courier) {
                if (Boolean.parseBoolean(params.get("allow_arrears"))) {
                    courier.addProperty("arrears_day", java.time.LocalDate.now().toString());
                } else {
                    courier.remove("arrears_day");
                }
            }
            ex.json(200, StationServer.ok(true));
        });
        // a parcel's photo taken again: "remedy" adds the photo to the parcel named by its photo
        // record's id (package_id-n) or its waybill, "cover" puts it in place of that record's photo
        s.route("POST", "/api/orion/op/image/save/remedy", ex -> savePhoto(s, ex, false));
        s.route("POST", "/api/orion/op/image/save/cover", ex -> savePhoto(s, ex, true));
        // the phone bound to the station for contacting addressees: its settings' contact_mobile,
        // which the contact info reads
        s.route("POST", "/api/orion/basic/setting/contact/update", ex -> {
            String phone = ex.params().getOrDefault("phone", "");
            JsonObject account = signedIn(s, ex);
            JsonObject setting = account == null ? null : s.table("basic_settings").get(str(account, "uid"));
            if (setting == null || phone.isEmpty()) {
                ex.json(200, StationServer.fail(40000, phone.isEmpty() ? "请输入电话号码" : "登录已失效，请重新登录"));
                return;
            }
            synchronized (setting) {
                setting.getAsJsonObject("basic_setting_result").addProperty("contact_mobile", phone);
            }
            ex.json(200, StationServer.ok(true));
        });
        // picture scan for hand-out: a parcel in the station can go out; any other is refused
        s.route("POST", "/api/orion/op/package/can/out", ex -> {
            String waybill = ex.params().getOrDefault("waybill_code", "");
            JsonObject p = byWaybill(s, waybill);
            if (p == null || !inStation(p)) {
                ex.json(200, StationServer.fail(40004, waybill.isEmpty() ? "运单号为空" : "包裹不在站内"));
                return;
            }
            JsonObject r = new JsonObject();
            r.addProperty("package_can_out", true);
            ex.json(200, StationServer.ok(r));
        });
        // the station's carrier settings changed under a scene (online_settlement: status 0 turns the
        // carrier's online settlement off), kept in its settings' "wp_settings", which scan-in reads
        s.route("POST", "/api/orion/basic/setting/wp/update", ex -> {
            Map<String, String> params = ex.params();
            JsonObject account = signedIn(s, ex);
            JsonObject setting = account == null ? null : s.table("basic_settings").get(str(account, "uid"));
            String scene = params.getOrDefault("scene", "");
            if (setting == null || scene.isEmpty() || !params.getOrDefault("wp_setting_list", "").startsWith("[")) {
                ex.json(200, StationServer.fail(40000, setting == null ? "登录已失效，请重新登录" : "设置有误"));
                return;
            }
            JsonArray list = com.google.gson.JsonParser.parseString(params.get("wp_setting_list")).getAsJsonArray();
            synchronized (setting) {
                JsonObject basic = setting.getAsJsonObject("basic_setting_result");
                JsonObject wpSettings = basic.has("wp_settings") ? basic.getAsJsonObject("wp_settings") : new JsonObject();
                JsonObject kept = wpSettings.has(scene) ? wpSettings.getAsJsonObject(scene) : new JsonObject();
                for (com.google.gson.JsonElement e : list) {
                    JsonObject item = e.getAsJsonObject();
                    JsonObject wp = new JsonObject();
                    wp.addProperty("wp_code", str(item, "wp_code"));
                    wp.addProperty("status", str(item, "status"));
                    wp.addProperty("value", str(item, "value"));
                    kept.add(str(item, "wp_code"), wp);
                }
                wpSettings.add(scene, kept);
                basic.add("wp_settings", wpSettings);
            }
            ex.json(200, StationServer.ok(true));
        });
        s.route("POST", "/api/orion/op/printer/village", ex -> printVillage(s, ex));
        // a rural account's scan-in: the addressees of the station's orders ("rural_orders") whose
        // mobiles end in the four digits typed, by mobile
        s.route("POST", "/logistics/codelivery/package/phone_match", ex -> {
            String four = ex.params().getOrDefault("mobile_last_four", "");
            Map<String, String> names = new java.util.TreeMap<>();
            for (JsonObject o : s.table("rural_orders").values()) {
                String mobile = str(o, "receiver_mobile");
                if (four.length() == 4 && mobile.endsWith(four)) {
                    names.merge(mobile, str(o, "receiver_name"), (had, now) -> had.isEmpty() ? now : had);
                }
            }
            JsonArray detail = new JsonArray();
            names.forEach((mobile, name) -> {
                JsonObject d = new JsonObject();
                d.addProperty("mobile", mobile);
                d.addProperty("customer_name", name);
                detail.add(d);
            });
            JsonObject r = new JsonObject();
            r.add("detail", detail);
            r.addProperty("total", String.valueOf(detail.size()));
            ex.json(200, StationServer.ok(r));
        });
        // a rural station's temporary mobile for parcels without one: kept in its settings row
        // ("rural_station_settings" by site code) as the temp_mobile_setting the settings query gives
        s.route("POST", "/logistics/codelivery/setting/temp_mobile_in_cabinet/save", ex -> {
            Map<String, String> params = ex.params();
            JsonObject account = signedIn(s, ex);
            String dto = params.getOrDefault("temp_mobile_in_cabinet_dto", "");
            JsonObject setting = dto.startsWith("{") ? com.google.gson.JsonParser.parseString(dto).getAsJsonObject() : null;
            if (account == null || setting == null || !str(setting, "temp_mobile").matches("\\d{11}")) {
                ex.json(200, StationServer.fail(40000, account == null ? "登录已失效，请重新登录" : "请输入11位手机号"));
                return;
            }
            JsonObject row = s.table("rural_station_settings").computeIfAbsent(str(account, "org_code"), k -> new JsonObject());
            synchronized (row) {
                setting.addProperty("used", true);
                row.add("temp_mobile_setting", setting);
            }
            ex.json(200, StationServer.ok(true));
        });
        // a courier's failed payment: the address of the page of the oldest open bill of the courier
        s.route("POST", "/api/orion/op/redirect/unpaid/bill", ex -> {
            Map<String, String> params = ex.params();
            JsonObject bill = unpaidBill(s, params.getOrDefault("courier_id", ""), params.getOrDefault("wp_code", ""));
            if (bill == null) {
                ex.json(200, StationServer.fail(40004, "暂无支付失败的订单"));
                return;
            }
            ex.json(200, StationServer.ok(s.baseUrl() + "/station/web/unpaid_bill.html?bill_id=" + str(bill, "bill_id")
                    + "&courier_id=" + str(bill, "courier_id") + "&amount=" + str(bill, "amount")));
        });
    }

    /**
     * The village-code print page: a waybill's parcel (in the station, or batch-scanned and not in
     * yet) bound for a village, the village its addressee lives in (the customer's "v_code" in
     * table "customers", named in table "villages": v_code to {v_code, village_name}); asked to
     * bring parcels in (auto_inbound), a batch-scanned one is stored in the station first. Its
     * village label comes back as the printer path takes it.
     */
    private static void printVillage(StationServer s, StationServer.Exchange ex) throws java.io.IOException {
        Map<String, String> params = ex.params();
        String waybill = params.getOrDefault("waybill_code", "");
        JsonObject p = byWaybill(s, waybill);
        JsonObject pending = p == null ? candidate(s, waybill) : null;
        JsonObject parcel = p != null ? p : pending;
        JsonObject customer = parcel == null ? null : s.table("customers").get(str(parcel, "mobile"));
        JsonObject village = customer == null ? null : s.table("villages").get(str(customer, "v_code"));
        if (parcel == null || village == null) {
            ex.json(200, StationServer.fail(40004, parcel == null ? "未查询到该运单的包裹" : "该包裹收件人不属于本站村点"));
            return;
        }
        if (pending != null && Boolean.parseBoolean(params.get("auto_inbound"))) {
            Map<String, String> fields = new java.util.HashMap<>();
            for (Map.Entry<String, com.google.gson.JsonElement> e : pending.entrySet()) {
                fields.put(e.getKey(), e.getValue().getAsString());
            }
            s.table("candidates").remove(str(pending, "package_id"));
            parcel = store(s, fields, UUID.randomUUID().toString(), "in");
        }
        String tspl = "SIZE 76 mm,40 mm\r\nCLS\r\n"
                + "TEXT 10,10,\"5\",0,1,1,\"" + str(village, "v_code") + "\"\r\n"
                + "TEXT 10,120,\"3\",0,1,1,\"" + str(village, "village_name") + "\"\r\n"
                + "TEXT 10,180,\"3\",0,1,1,\"" + str(parcel, "waybill_code") + " " + str(parcel, "wp_name") + "\"\r\n"
                + "PRINT 1\r\n";
        JsonObject r = new JsonObject();
        r.addProperty("print_data", packed(tspl));
        r.addProperty("waybill_code", str(parcel, "waybill_code"));
        r.addProperty("wp_name", str(parcel, "wp_name"));
        ex.json(200, StationServer.ok(r));
    }

    private static void savePhoto(StationServer s, StationServer.Exchange ex, boolean cover) throws java.io.IOException {
        Map<String, String> params = ex.params();
        String id = params.getOrDefault("image_id", "");
        String url = params.getOrDefault("image_url", "");
        int dash = id.lastIndexOf('-');
        JsonObject p = dash > 0 ? s.table("packages").get(id.substring(0, dash)) : null;
        int index = p == null ? -1 : Integer.parseInt("0" + id.substring(dash + 1).replaceAll("\\D", ""));
        if (p == null) {
            // named by its waybill: its first photo
            p = byWaybill(s, id);
            index = 0;
        }
        if (p == null || url.isEmpty()) {
            ex.json(200, StationServer.fail(40004, "package not found"));
            return;
        }
        synchronized (p) {
            // the record's photo in the order photos() lists them: image_url, then waybill_images, env_images
            int i = cover ? index : photos(p).size();
            if (!str(p, "image_url").isEmpty() && i == 0 || str(p, "image_url").isEmpty() && !cover) {
                p.addProperty("image_url", url);
            } else {
                i -= str(p, "image_url").isEmpty() ? 0 : 1;
                boolean placed = false;
                for (String k : new String[]{"waybill_images", "env_images"}) {
                    JsonArray list = p.has(k) && p.get(k).isJsonArray() ? p.getAsJsonArray(k) : new JsonArray();
                    if (!placed && i < list.size()) {
                        list.set(i, new com.google.gson.JsonPrimitive(url));
                        placed = true;
                    }
                    i -= list.size();
                }
                if (!placed) {
                    JsonArray env = p.has("env_images") && p.get("env_images").isJsonArray() ? p.getAsJsonArray("env_images") : new JsonArray();
                    env.add(url);
                    p.add("env_images", env);
                }
            }
        }
        JsonObject r = new JsonObject();
        r.addProperty("sign_image_url", url);
        ex.json(200, StationServer.ok(r));
    }

    /**
     * Scan-in's answer to a courier's failed payment that may be settled offline (error 130121):
     * the station's choice, 转为线下结算 or the dialog closed, settles offline the bill that refused
     * its last scan-in (table "offline_confirms": uid to {bill_id}, kept by the refusal; the bill's
     * "settlement" in table "unpaid_bills"), so the courier's parcels go in again.
     */
    private static void installScanInOffline(final StationServer s) {
        s.route("POST", "/api/orion/op/confirm/offline", ex -> {
            JsonObject account = signedIn(s, ex);
            JsonObject asked = account == null ? null : s.table("offline_confirms").remove(str(account, "uid"));
            JsonObject bill = asked == null ? null : s.table("unpaid_bills").get(str(asked, "bill_id"));
            if (bill == null) {
                ex.json(200, StationServer.fail(40004, account == null ? "登录已失效，请重新登录" : "暂无可转为线下结算的订单"));
                return;
            }
            synchronized (bill) {
                bill.addProperty("settlement", "offline");
            }
            ex.json(200, StationServer.ok(true));
        });
    }
}
