package com.valdanor.station.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

/**
 * Outbound endpoints of the backend stand-in, on the "packages" table that inbound's scan-in fills:
 * the delivery detail of a parcel (send home), handing parcels out (status "out", with the device
 * and the hand-out time; only parcels still in the station), by id or by the code scanned on the
 * hand-out screen (waybill or pickup code: one parcel goes out and the addressee's others still in
 * the station are listed; a code matching several parcels asks which; the photo taken is kept on
 * the parcel), the return reasons and states, and marking a parcel returned (status "returned"),
 * found by waybill under a numeric id where the app reads one (kept in an added "num_id" column);
 * batch photo sign (signer and photos kept on each parcel) and the station's versioned signer list.
 */
final class OutboundEndpoints {

    /** The reasons a parcel goes back to the courier, valued from 1. */
    static final JsonArray RETURN_REASONS = options(1, "错分", "拒收", "超时未取", "破损");

    private OutboundEndpoints() {
    }

    static void install(final StationServer s) {
        installSendActions(s);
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
                // a list row reloaded after an action on it: the row as the lists show it, its
                // buttons with it; a parcel to send home (page_type 1, with an address) with the
                // send-home list's buttons of its state
                for (Map.Entry<String, JsonElement> e : InboundEndpoints.listItem(p).entrySet()) {
                    r.add(e.getKey(), e.getValue());
                }
                if ("1".equals(ex.params().get("page_type")) && !str(p, "address").isEmpty()) {
                    r.add("btn_list", sendHomeButtons(p));
                }
            }
            ex.json(200, StationServer.ok(r));
        });
        // the send-home lists' filters: the one grouping the lists use (one card per addressee)
        s.route("POST", "/api/orion/op/status/delivery/option", ex -> {
            JsonObject byAddressee = new JsonObject();
            byAddressee.addProperty("value", "1");
            byAddressee.addProperty("desc", "按收件人");
            JsonArray aggregation = new JsonArray();
            aggregation.add(byAddressee);
            JsonObject r = new JsonObject();
            r.add("aggregation_type", aggregation);
            ex.json(200, StationServer.ok(r));
        });
        // the send-home lists: parcels with an address, waiting (waybill_status 200: still in the
        // station) or signed (810: handed out), one card per addressee, the last to come in first, optionally
        // only those a searched text names (waybill, mobile, name or pickup code), 10 cards a page
        s.route("POST", "/api/orion/op/package/delivery", ex -> {
            Map<String, String> params = ex.params();
            boolean signed = "810".equals(params.get("waybill_status"));
            String content = params.get("content");
            Map<String, JsonObject> cards = new java.util.LinkedHashMap<>();
            java.util.List<JsonObject> parcels = new java.util.ArrayList<>(s.table("packages").values());
            parcels.sort(java.util.Comparator.comparingLong(OutboundEndpoints::time).reversed()
                    .thenComparing(p -> str(p, "waybill_code")));
            int total = 0;
            for (JsonObject p : parcels) {
                if (str(p, "address").isEmpty() || (signed ? !"out".equals(str(p, "status")) : !inStation(p))
                        || (content != null && !content.isEmpty() && !named(p, content) && !content.equals(str(p, "mobile"))
                        && !content.equals(str(p, "customer_name")))) {
                    continue;
                }
                JsonObject card = cards.computeIfAbsent(str(p, "mobile"), mobile -> {
                    JsonObject c = new JsonObject();
                    c.addProperty("key", mobile);
                    c.addProperty("aggregation_type", "1");
                    c.addProperty("text", str(p, "customer_name") + " " + str(p, "address"));
                    c.addProperty("latest_package_id", str(p, "package_id"));
                    c.add("item_list", new JsonArray());
                    return c;
                });
                JsonObject item = popItem(p);
                item.addProperty("address", str(p, "address"));
                item.addProperty("shelf_number", str(p, "shelf_number"));
                item.addProperty("waybill_status", signed ? 810 : 200);
                item.addProperty("waybill_status_desc", signed ? "已签收" : "待派送");
                item.add("btn_list", sendHomeButtons(p));
                card.getAsJsonArray("item_list").add(item);
                card.addProperty("count", String.valueOf(card.getAsJsonArray("item_list").size()));
                total++;
            }
            int page = Math.max(1, Integer.parseInt(params.getOrDefault("page_index", "1")));
            int size = Math.max(1, Integer.parseInt(params.getOrDefault("page_size", "10")));
            java.util.List<JsonObject> all = new java.util.ArrayList<>(cards.values());
            JsonArray list = new JsonArray();
            for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
                list.add(all.get(i));
            }
            JsonObject r = new JsonObject();
            r.add("aggregation_package_list", list);
            r.addProperty("total", String.valueOf(total));
            ex.json(200, StationServer.ok(r));
        });
        // send tasks (table "send_tasks": task_id to {task_id, task_status, task_status_desc,
        // sender_name, phone, express_waybill, mail_order_sn, pick_code, receiver_name, ...}):
        // searched by one field (phone, express_waybill, name, send_order_sn or pick_code), 20 a page
        s.route("POST", "/api/logistics_roubaix/task/query", ex -> {
            Map<String, String> params = ex.params();
            JsonObject field = JsonParser.parseString(params.getOrDefault("search_field", "{}")).getAsJsonObject();
            java.util.List<JsonObject> found = new java.util.ArrayList<>();
            for (JsonObject t : s.table("send_tasks").values()) {
                boolean all = true;
                for (Map.Entry<String, JsonElement> e : field.entrySet()) {
                    String column = "name".equals(e.getKey()) ? "sender_name"
                            : "send_order_sn".equals(e.getKey()) ? "mail_order_sn" : e.getKey();
                    all &= e.getValue().getAsString().equals(str(t, column));
                }
                if (all) {
                    found.add(t);
                }
            }
            found.sort((a, b) -> str(a, "task_id").compareTo(str(b, "task_id")));
            int page = Math.max(1, Integer.parseInt(params.getOrDefault("page_no", "1")));
            int size = Math.max(1, Integer.parseInt(params.getOrDefault("page_size", "20")));
            JsonArray list = new JsonArray();
            for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) {
                list.add(found.get(i));
            }
            JsonObject data = new JsonObject();
            data.add("task_list", list);
            data.addProperty("has_next_page", page * size < found.size());
            JsonObject r = new JsonObject();
            r.addProperty("success", true);
            r.addProperty("error_code", 0);
            r.add("data", data);
            ex.json(200, r);
        });
        // unpack check: the goods photos of a send task are kept on it
        s.route("POST", "/api/logistics_roubaix/task/inspect/goods", ex -> {
            Map<String, String> params = ex.params();
            JsonObject t = s.table("send_tasks").get(String.valueOf(params.get("task_id")));
            String photos = params.get("goods_photo_list");
            if (t == null || photos == null || photos.isEmpty()) {
                ex.json(200, StationServer.fail(40004, t == null ? "寄件任务不存在" : "请上传验视照片"));
                return;
            }
            synchronized (t) {
                t.addProperty("goods_photo_list", photos);
                t.addProperty("inspected", true);
            }
            ex.json(200, StationServer.ok(true));
        });
        // the bucket tag a send-task file type's uploads go to, kept per type in "upload_configs" as
        // the station's upload scenes are (a type asked for the first time gets "station_" + type)
        s.route("POST", "/api/logistics_roubaix/common/upload/file/getBucketTag", ex -> {
            String type = ex.params().get("fileType");
            if (type == null || type.isEmpty()) {
                ex.json(200, StationServer.fail(40000, "fileType needed"));
                return;
            }
            JsonObject config = s.table("upload_configs").computeIfAbsent(type, t -> {
                JsonObject c = new JsonObject();
                c.addProperty("tag", "station_" + t);
                return c;
            });
            JsonObject data = new JsonObject();
            data.addProperty("bucket_tag", str(config, "tag"));
            JsonObject r = new JsonObject();
            r.addProperty("success", true);
            r.addProperty("error_code", 0);
            r.add("data", data);
            ex.json(200, r);
        });
        // hand out: every listed parcel still in the station goes out; true when all of them did
        s.route("POST", "/api/orion/op/cabinet/out/batch", ex -> {
            Map<String, String> params = ex.params();
            String ids = params.get("package_ids");
            if (ids == null || ids.isEmpty()) {
                ex.json(200, StationServer.fail(40000, "package ids missing"));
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
        // batch photo sign: each listed parcel still in the station (by id, or by waybill when it was
        // scanned offline) goes out signed, keeping its signer and its waybill and surroundings photos
        s.route("POST", "/api/orion/op/cabinet/out/batch/v2", ex -> {
            String list = ex.params().get("package_params");
            if (list == null || list.isEmpty()) {
                ex.json(200, StationServer.fail(40000, "package params missing"));
                return;
            }
            JsonArray results = new JsonArray();
            for (JsonElement e : JsonParser.parseString(list).getAsJsonArray()) {
                JsonObject item = e.getAsJsonObject();
                String id = item.has("package_id") ? item.get("package_id").getAsString() : "";
                String waybill = item.has("waybill_code") ? item.get("waybill_code").getAsString() : "";
                JsonObject p = id.isEmpty() ? null : s.table("packages").get(id);
                for (JsonObject c : s.table("packages").values()) {
                    if (p == null && id.isEmpty() && inStation(c) && waybill.equals(str(c, "waybill_code"))) {
                        p = c;
                    }
                }
                boolean out = false;
                if (p != null) {
                    synchronized (p) {
                        if (inStation(p)) {
                            p.addProperty("status", "out");
                            p.addProperty("out_time", System.currentTimeMillis());
                            p.addProperty("signer", item.has("signer") ? item.get("signer").getAsString() : "");
                            p.add("waybill_images", item.has("waybill_images") ? item.get("waybill_images") : new JsonArray());
                            p.add("env_images", item.has("env_images") ? item.get("env_images") : new JsonArray());
                            out = true;
                        }
                    }
                }
                JsonObject r = new JsonObject();
                r.addProperty("package_id", p == null ? id : str(p, "package_id"));
                r.addProperty("waybill_code", p == null ? waybill : str(p, "waybill_code"));
                r.addProperty("scan_out_success", out);
                r.addProperty("display", out ? "" : (p == null ? "未找到包裹" : "包裹已出库"));
                results.add(r);
            }
            ex.json(200, StationServer.ok(results));
        });
        // the station's signers (the places a parcel can be signed at), versioned: an update names
        // the version it was made on and replaces the list only if that is still the current one
        s.route("POST", "/api/orion/basic/signer_list/query", ex -> ex.json(200, StationServer.ok(signers(s))));
        s.route("POST", "/api/orion/basic/signer_list/update", ex -> {
            Map<String, String> params = ex.params();
            JsonObject current = signers(s);
            synchronized (current) {
                if (!current.get("data_version").getAsString().equals(params.get("data_version"))) {
                    ex.json(200, StationServer.fail(40009, "签收人列表已更新，请刷新后重试"));
                    return;
                }
                String list = params.get("signer_list");
                current.add("signer_list", list == null ? new JsonArray() : JsonParser.parseString(list).getAsJsonArray());
                current.addProperty("data_version", String.valueOf(current.get("data_version").getAsLong() + 1));
                JsonObject r = current.deepCopy();
                r.addProperty("update_result", true);
                ex.json(200, StationServer.ok(r));
            }
        });
        // the reasons a parcel goes back to the courier, and the states it can be in
        s.route("POST", "/api/orion/op/status/returned", ex -> {
            JsonObject r = new JsonObject();
            r.add("returned_reason", RETURN_REASONS);
            r.add("returned_status", options(300, "包裹完好", "包裹破损"));
            ex.json(200, StationServer.ok(r));
        });
        // before handing out: the parcels a scanned code names, each with whether it can go out
        s.route("POST", "/api/orion/op/package/pre/out", ex -> {
            String code = ex.params().get("waybill_code");
            JsonArray list = new JsonArray();
            for (JsonObject p : s.table("packages").values()) {
                if (named(p, code)) {
                    JsonObject item = popItem(p);
                    item.addProperty("marked_words", inStation(p) ? "" : "包裹已出库");
                    // the parcel's state: 200 waiting in the station, 810 handed out (signed), 300 returned
                    item.addProperty("waybill_status", inStation(p) ? 200 : "out".equals(str(p, "status")) ? 810 : 300);
                    list.add(item);
                }
            }
            ex.json(200, StationServer.ok(list));
        });
        // hand out by the scanned code (or the parcel picked among several)
        s.route("POST", "/api/orion/op/cabinet/out/wb", ex -> {
            Map<String, String> params = ex.params();
            String code = params.get("waybill_code");
            String id = params.get("package_id");
            java.util.List<JsonObject> found = new java.util.ArrayList<>();
            for (JsonObject p : s.table("packages").values()) {
                if (inStation(p) && (id == null || id.isEmpty() ? named(p, code) : id.equals(str(p, "package_id")))) {
                    found.add(p);
                }
            }
            if (found.isEmpty()) {
                ex.json(200, StationServer.fail(40004, "未找到可出库的包裹：" + (code == null ? "" : code)));
                return;
            }
            JsonObject r = new JsonObject();
            if (found.size() > 1) {
                JsonArray list = new JsonArray();
                found.forEach(p -> list.add(popItem(p)));
                JsonObject info = new JsonObject();
                info.add("waybill_multi_pkg_list", list);
                r.addProperty("out_bound_result_type", 2);
                r.add("display_info", info);
                ex.json(200, StationServer.ok(r));
                return;
            }
            JsonObject p = found.get(0);
            String image = "pop_" + str(p, "package_id");
            synchronized (p) {
                if (!inStation(p)) {
                    ex.json(200, StationServer.fail(40005, "包裹已出库"));
                    return;
                }
                p.addProperty("status", "out");
                p.addProperty("out_device", params.get("device"));
                p.addProperty("out_time", System.currentTimeMillis());
                p.addProperty("image_name", image);
            }
            r.addProperty("package_id", str(p, "package_id"));
            r.addProperty("scan_out_success", true);
            r.addProperty("image_name", image);
            JsonArray codes = new JsonArray();
            for (JsonObject other : s.table("packages").values()) {
                if (inStation(other) && str(p, "mobile").equals(str(other, "mobile"))) {
                    codes.add(str(other, "pickup_code"));
                }
            }
            r.addProperty("out_bound_result_type", codes.size() > 0 ? 1 : 0);
            if (codes.size() > 0) {
                JsonObject info = new JsonObject();
                info.addProperty("pkg_count_display", "该收件人还有" + codes.size() + "个包裹未取");
                info.addProperty("pkg_count", codes.size());
                info.addProperty("query_content", str(p, "mobile"));
                info.add("pickup_code_list", codes);
                r.add("display_info", info);
            }
            ex.json(200, StationServer.ok(r));
        });
        // the hand-out photo, uploaded, is kept on the parcel it was taken for
        s.route("POST", "/api/orion/op/image/save/aio", ex -> {
            Map<String, String> params = ex.params();
            for (JsonObject p : s.table("packages").values()) {
                if (str(p, "image_name").equals(params.get("image_name"))) {
                    synchronized (p) {
                        p.addProperty("image_url", params.get("image_url"));
                    }
                    ex.json(200, StationServer.ok(true));
                    return;
                }
            }
            ex.json(200, StationServer.fail(40004, "image name unknown"));
        });
        // the reasons a parcel can be marked as a problem for
        s.route("POST", "/api/orion/op/status/problem", ex -> {
            JsonObject r = new JsonObject();
            r.add("problem_reason", options(1, "破损", "丢失", "面单模糊"));
            ex.json(200, StationServer.ok(r));
        });
        // a waybill about to be returned: its parcel in the station, what can be done with it and,
        // when it was returned before, that return's reason, remark and photos
        s.route("POST", "/api/orion/op/package/wb/problem", ex -> {
            JsonObject p = null;
            for (JsonObject c : s.table("packages").values()) {
                if (str(c, "waybill_code").equals(ex.params().get("waybill_code")) && (p == null || inStation(c))) {
                    p = c;
                }
            }
            if (p == null || !(inStation(p) || "returned".equals(str(p, "status")))) {
                ex.json(200, StationServer.fail(40004, "未找到该运单号的在库包裹"));
                return;
            }
            JsonObject r = new JsonObject();
            synchronized (p) {
                r.addProperty("package_id", str(p, "package_id"));
                r.addProperty("can_return", inStation(p));
                // a parcel in the station not marked as a problem yet (mark/problem keeps its reason)
                r.addProperty("can_mark_problem", inStation(p) && !p.has("problem_reason"));
                boolean returned = "returned".equals(str(p, "status"));
                r.addProperty("to_returned", returned);
                if (returned) {
                    r.addProperty("to_returned_tips", "该包裹已退回，可再次提交");
                    r.addProperty("returned_reason", p.get("returned_reason").getAsInt());
                    r.addProperty("returned_reason_desc", str(p, "returned_reason_desc"));
                    r.addProperty("returned_message", str(p, "returned_message"));
                    r.add("returned_images", p.has("returned_images") ? p.get("returned_images") : new JsonArray());
                }
            }
            ex.json(200, StationServer.ok(r));
        });
        // a waybill to take out of the station (the home screen's 出库 entry): the numeric id of its
        // parcel still in the station
        s.route("POST", "/api/orion/op/package/wb/returned", ex -> {
            String code = ex.params().get("waybill_code");
            for (JsonObject p : s.table("packages").values()) {
                if (inStation(p) && str(p, "waybill_code").equals(code)) {
                    ex.json(200, StationServer.ok(numericId(s, p)));
                    return;
                }
            }
            ex.json(200, StationServer.fail(40004, "未找到该运单号的在库包裹"));
        });
        // returned: a parcel in the station goes back to the courier, with its reason, state,
        // remark and photos
        s.route("POST", "/api/orion/op/cabinet/out/return", ex -> {
            Map<String, String> params = ex.params();
            JsonObject p = byId(s, String.valueOf(params.get("package_id")));
            if (p == null || !inStation(p)) {
                ex.json(200, StationServer.fail(40004, "package not found"));
                return;
            }
            String reason = params.get("returned_reason");
            if (reason == null || Integer.parseInt(reason) < 1) {
                ex.json(200, StationServer.fail(40000, "请选择退回原因"));
                return;
            }
            synchronized (p) {
                p.addProperty("status", "returned");
                p.addProperty("returned_reason", Integer.parseInt(reason));
                p.addProperty("returned_reason_desc", RETURN_REASONS.size() >= Integer.parseInt(reason)
                        ? RETURN_REASONS.get(Integer.parseInt(reason) - 1).getAsJsonObject().get("desc").getAsString() : "");
                p.addProperty("returned_status", params.get("returned_status"));
                p.addProperty("returned_message", params.get("returned_message"));
                if (params.containsKey("returned_images")) {
                    p.add("returned_images", JsonParser.parseString(params.get("returned_images")));
                }
            }
            ex.json(200, StationServer.ok(true));
        });
        installOutActions(s);
        installPrinterDevice(s);
    }

    /**
     * The send tab (退货暂存, parcels the station sends) of a station with self-post, on the signed-in
     * account's "self_post" row ({open, village_box, home_pickup, finish_course, read_alerts,
     * waybill: {bind_status, balance}}) and the "send_tasks" table that task/query searches (a
     * task's task_status is the tab it is listed under: 1 待收件, 2 待核价, 3 待支付, 9 待揽收, 8 已取消,
     * 7 已完成; its receiver is shown masked until asked for), the station's couriers that take send
     * tasks ("send_couriers": emp_id to {emp_id, emp_name, org_id, on_leave}) and the senders'
     * tickets ("send_tickets": ticket_id to {task_id, status "open" or "closed"}).
     */
    private static void installSendActions(final StationServer s) {
        // the send tab opened: whether the station's self-post is open (else the invitation to open it)
        s.route("POST", "/api/orion/basic/self_post/jump/v3", ex -> {
            JsonObject account = sendAccount(s, ex);
            if (account == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            JsonObject post = selfPost(account);
            JsonObject r = new JsonObject();
            synchronized (post) {
                r.addProperty("station_name", str(account, "name"));
                r.addProperty("station_address", str(account, "address"));
                r.addProperty("background_image_url", str(post, "guide_background_image_url"));
                r.addProperty("jump_self_post", flag(post, "open"));
                r.addProperty("is_master", major(account));
                r.addProperty("is_village_box", flag(post, "village_box"));
                r.addProperty("hit_home_grey", flag(post, "home_pickup"));
                if (!flag(post, "open")) {
                    JsonObject button = new JsonObject();
                    button.addProperty("confirm_text", "立即开通");
                    button.addProperty("content", "开通后即可在站点收寄退货暂存件");
                    r.add("button", button);
                }
            }
            ex.json(200, StationServer.ok(r));
        });
        // the agreement asked before opening self-post from the settings (none once it is open;
        // asking makes no self-post row: the settings show self-post on while the account has one)
        s.route("POST", "/api/orion/basic/agreement/self_post/v2", ex -> {
            JsonObject account = sendAccount(s, ex);
            if (account == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            JsonObject post = account.has("self_post") && account.get("self_post").isJsonObject()
                    ? account.getAsJsonObject("self_post") : new JsonObject();
            JsonObject r = new JsonObject();
            synchronized (post) {
                r.addProperty("is_village_box", flag(post, "village_box"));
                if (!flag(post, "open")) {
                    JsonObject agreement = new JsonObject();
                    agreement.addProperty("user_read_content", "我已阅读并同意");
                    agreement.addProperty("agreement_title", "《退货暂存服务协议》");
                    agreement.addProperty("agreement_url", s.baseUrl() + "/h5/send/agreement");
                    JsonObject popup = new JsonObject();
                    popup.addProperty("popup_type", 1);
                    popup.addProperty("title", "开通退货暂存");
                    popup.addProperty("content", "开通后站点可收寄退货暂存件");
                    popup.addProperty("confirm_text", "确认开通");
                    popup.add("custom_content", agreement);
                    r.add("popup", popup);
                }
            }
            ex.json(200, StationServer.ok(r));
        });
        // opening self-post: kept on the account with the deposit rule's acceptance and the village
        // mode; answers whether real-name authentication and the waybill account's binding are done
        s.route("POST", "/api/orion/basic/self_post/open", ex -> {
            Map<String, String> params = ex.params();
            JsonObject account = sendAccount(s, ex);
            if (account == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            if (!major(account)) {
                ex.json(200, StationServer.fail(40005, "子账号无权限，请使用主账号操作"));
                return;
            }
            JsonObject post = selfPost(account);
            JsonObject r = new JsonObject();
            synchronized (post) {
                post.addProperty("open", true);
                post.addProperty("village_box", "village".equals(params.get("enable_type")));
                post.addProperty("accept_deposit_rule", "true".equals(params.get("accept_deposit_rule")));
                r.addProperty("enable", true);
                r.addProperty("is_auth", account.has("authentication"));
                r.addProperty("waybill_bind", post.has("waybill") && post.getAsJsonObject("waybill").get("bind_status").getAsInt() == 1);
            }
            ex.json(200, StationServer.ok(r));
        });
        // the home screen's send tab badge: the send tasks waiting to be received
        s.route("POST", "/api/orion/tipInfo/query", ex -> {
            int waiting = countTasks(s, "1");
            JsonObject tip = new JsonObject();
            tip.addProperty("scene", "home_tab_self_post");
            tip.addProperty("show", waiting > 0);
            tip.addProperty("red_point", waiting);
            JsonArray bar = new JsonArray();
            bar.add(tip);
            JsonObject map = new JsonObject();
            map.add("home_bar", bar);
            JsonObject r = new JsonObject();
            r.addProperty("app_total", waiting);
            r.add("tip_map", map);
            ex.json(200, StationServer.ok(r));
        });
        // the send tab's notice: what the station still has to do for its waybill account, or,
        // once it is bound, a one-time note that the service is ready (until read)
        s.route("POST", "/api/logistics_roubaix/post/home/alert", ex -> {
            JsonObject account = sendAccount(s, ex);
            if (account == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            JsonObject post = selfPost(account);
            JsonObject data = new JsonObject();
            synchronized (post) {
                data.add("account_info", accountInfo(account, post));
                JsonObject guidance = guidance(s, post);
                if (guidance.has("type")) {
                    data.add("guidance", guidance);
                }
            }
            JsonObject r = new JsonObject();
            r.addProperty("success", true);
            r.addProperty("error_code", 0);
            r.add("data", data);
            ex.json(200, r);
        });
        // a notice read: it is not shown again
        s.route("POST", "/api/logistics_roubaix/post/alert/read", ex -> {
            String type = ex.params().get("alert_type");
            JsonObject account = sendAccount(s, ex);
            if (account == null || type == null || type.isEmpty()) {
                ex.json(200, StationServer.fail(account == null ? 40003 : 40000, account == null ? "登录已失效，请重新登录" : "alert_type needed"));
                return;
            }
            JsonObject post = selfPost(account);
            synchronized (post) {
                if (!readAlerts(post).contains(new com.google.gson.JsonPrimitive(type))) {
                    readAlerts(post).add(type);
                }
            }
            ex.json(200, StationServer.ok(true));
        });
        // the send tab's page: the tasks of one tab (newest first, 20 a page, only a courier's when
        // home pickup names one), the tabs' counts, the account, its waybill account and the pages
        // its entries open; only_query_task leaves all but the tasks out
        s.route("POST", "/api/logistics_roubaix/post/home/page", ex -> {
            Map<String, String> params = ex.params();
            JsonObject account = sendAccount(s, ex);
            if (account == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            String field = params.getOrDefault("task_status_field", "1");
            String postType = params.get("post_type");
            String emp = params.get("target_emp_id");
            java.util.List<JsonObject> found = new java.util.ArrayList<>();
            // each sub tab counts what its own request lists: 全部 and 服务点退 (sent with no courier)
            // the tab's tasks, 上门取件 the courier's home pickups (the app names him only with it)
            int home = 0;
            int posts = 0;
            int all = 0;
            for (JsonObject t : s.table("send_tasks").values()) {
                if (!inTab(t, field)) {
                    continue;
                }
                all++;
                boolean homePickup = "HOME_DELIVERY".equals(str(t, "post_type"));
                boolean his = emp == null || emp.isEmpty() || emp.equals(str(t, "postman_id"));
                home += homePickup && his ? 1 : 0;
                posts += "POST_DELIVERY".equals(str(t, "post_type")) ? 1 : 0;
                if ((postType == null || postType.isEmpty() || postType.equals(str(t, "post_type"))) && his) {
                    found.add(t);
                }
            }
            found.sort((a, b) -> Long.compare(b.get("task_id").getAsLong(), a.get("task_id").getAsLong()));
            int page = Math.max(1, Integer.parseInt(params.getOrDefault("page_no", "1")));
            int size = Math.max(1, Integer.parseInt(params.getOrDefault("page_size", "20")));
            JsonArray list = new JsonArray();
            for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) {
                list.add(taskItem(found.get(i), true));
            }
            JsonObject counts = new JsonObject();
            counts.addProperty("total_task_num", String.valueOf(all));
            counts.addProperty("home_task_num", String.valueOf(home));
            counts.addProperty("post_task_num", String.valueOf(posts));
            JsonObject tasks = new JsonObject();
            tasks.addProperty("has_next_page", page * size < found.size());
            tasks.add("task_list", list);
            tasks.add("sub_tab_info", counts);
            JsonObject data = new JsonObject();
            data.add("task_info", tasks);
            if (!"true".equals(params.get("only_query_task"))) {
                JsonObject post = selfPost(account);
                synchronized (post) {
                    data.add("account_info", accountInfo(account, post));
                    JsonObject waybill = new JsonObject();
                    waybill.addProperty("has_waybill_account", post.has("waybill"));
                    waybill.addProperty("bind_status", post.has("waybill") ? post.getAsJsonObject("waybill").get("bind_status").getAsInt() : 0);
                    waybill.addProperty("default_account_balance", post.has("waybill") ? post.getAsJsonObject("waybill").get("balance").getAsLong() : 0);
                    data.add("waybill_info", waybill);
                }
                JsonObject urls = new JsonObject();
                for (String entry : new String[]{"ticket_page", "todo_course", "qr_code_page", "print_setting_page", "sts_page",
                        "instructions", "position_set", "waybill_bind", "waybill_page"}) {
                    urls.addProperty(entry + "_url", sendPage(s, entry));
                }
                data.add("menu_url_list", urls);
                JsonArray tabs = new JsonArray();
                for (String code : new String[]{"1", "2", "3", "9", "8", "7"}) {
                    JsonObject tab = new JsonObject();
                    tab.addProperty("code", Integer.parseInt(code));
                    int n = countTasks(s, code);
                    tab.addProperty("task_cnt", n == 0 ? "" : String.valueOf(n));
                    tabs.add(tab);
                }
                JsonObject tabInfo = new JsonObject();
                tabInfo.add("tab_info_list", tabs);
                data.add("home_tab_info", tabInfo);
                JsonObject tip = new JsonObject();
                tip.addProperty("not_finish_cnt", countTasks(s, "1") + countTasks(s, "2") + countTasks(s, "3") + countTasks(s, "9"));
                tip.addProperty("not_finish_ticket_cnt", openTickets(s));
                data.add("tip_info", tip);
            }
            ex.json(200, dataAnswer(data));
        });
        // the waybill account, created from the bind dialog (by the main account, once)
        s.route("POST", "/api/logistics_roubaix/post/waybill/create", ex -> {
            JsonObject account = sendAccount(s, ex);
            if (account == null || !major(account)) {
                ex.json(200, StationServer.fail(account == null ? 40003 : 40005, account == null ? "登录已失效，请重新登录" : "无权限，请使用主账号绑定"));
                return;
            }
            JsonObject post = selfPost(account);
            synchronized (post) {
                if (post.has("waybill")) {
                    ex.json(200, StationServer.fail(40009, "电子面单账号已存在"));
                    return;
                }
                JsonObject waybill = new JsonObject();
                waybill.addProperty("bind_status", 0);
                waybill.addProperty("balance", 0);
                post.add("waybill", waybill);
            }
            JsonObject data = new JsonObject();
            data.addProperty("is_jump", false);
            data.addProperty("suc_toast", "账号创建成功");
            // the notice for the account just made (not bound yet), as the send page shows it
            data.add("guidance", guidance(s, post));
            ex.json(200, dataAnswer(data));
        });
        // the station's send QR code may be shown once its self-post is open
        s.route("POST", "/api/logistics_roubaix/user/delivery/code/show/check", ex -> {
            JsonObject account = sendAccount(s, ex);
            if (account == null || !flag(selfPost(account), "open")) {
                ex.json(200, StationServer.fail(account == null ? 40003 : 40005, account == null ? "登录已失效，请重新登录" : "尚未开通退货暂存服务"));
                return;
            }
            ex.json(200, dataAnswer(new com.google.gson.JsonPrimitive(true)));
        });
        // the connect entry's badge: the senders' tickets still open
        s.route("POST", "/api/logistics_roubaix/post/ticket/tip", ex -> {
            JsonObject data = new JsonObject();
            data.addProperty("red_point", openTickets(s));
            ex.json(200, dataAnswer(data));
        });
        // a task's remark, kept on it
        s.route("POST", "/api/logistics_roubaix/task/remark", ex -> {
            Map<String, String> params = ex.params();
            JsonObject t = s.table("send_tasks").get(String.valueOf(params.get("task_id")));
            if (t == null) {
                ex.json(200, StationServer.fail(40004, "寄件任务不存在"));
                return;
            }
            synchronized (t) {
                t.addProperty("remark", params.getOrDefault("remark", ""));
            }
            ex.json(200, dataAnswer(new com.google.gson.JsonPrimitive(true)));
        });
        // an event the station reports on a task (a call that did not go through), kept on it
        s.route("POST", "/api/logistics_roubaix/track/event", ex -> {
            Map<String, String> params = ex.params();
            JsonObject t = s.table("send_tasks").get(String.valueOf(params.get("task_id")));
            if (t == null) {
                ex.json(200, StationServer.fail(40004, "寄件任务不存在"));
                return;
            }
            synchronized (t) {
                if (!t.has("events")) {
                    t.add("events", new JsonArray());
                }
                t.getAsJsonArray("events").add(params.getOrDefault("event", ""));
            }
            ex.json(200, dataAnswer(new com.google.gson.JsonPrimitive(true)));
        });
        // the number to call a task's sender at; from the third call on the station is asked
        // whether calling works
        s.route("POST", "/api/logistics_roubaix/task/sender/phone", ex -> {
            JsonObject t = s.table("send_tasks").get(String.valueOf(ex.params().get("task_id")));
            if (t == null || str(t, "phone").isEmpty()) {
                ex.json(200, StationServer.fail(40004, t == null ? "寄件任务不存在" : "寄件人未留电话"));
                return;
            }
            JsonObject data = new JsonObject();
            synchronized (t) {
                int calls = (t.has("call_count") ? t.get("call_count").getAsInt() : 0) + 1;
                t.addProperty("call_count", calls);
                data.addProperty("virtual_number", str(t, "phone"));
                data.addProperty("show_call_confirm_tab", calls >= 3);
            }
            ex.json(200, dataAnswer(data));
        });
        // a task's receiver, unmasked (masked when hidden is asked for)
        s.route("POST", "/api/logistics_roubaix/task/query/receiver/info", ex -> {
            Map<String, String> params = ex.params();
            JsonObject t = s.table("send_tasks").get(String.valueOf(params.get("task_id")));
            if (t == null) {
                ex.json(200, StationServer.fail(40004, "寄件任务不存在"));
                return;
            }
            boolean hidden = "true".equals(params.get("hidden"));
            JsonObject data = new JsonObject();
            data.addProperty("receiver_name", hidden ? masked(str(t, "receiver_name"), 1) : str(t, "receiver_name"));
            data.addProperty("receiver_full_addr_detail", hidden ? masked(str(t, "receiver_full_addr_detail"), 6)
                    : str(t, "receiver_full_addr_detail"));
            ex.json(200, dataAnswer(data));
        });
        // the station's couriers that take send tasks, those on leave left out when asked
        s.route("POST", "/api/logistics_roubaix/emp/all_sub_accept/query", ex -> {
            boolean noLeave = "true".equals(ex.params().get("filter_leave"));
            JsonArray list = new JsonArray();
            for (String id : new java.util.TreeSet<>(s.table("send_couriers").keySet())) {
                JsonObject c = s.table("send_couriers").get(id);
                if (noLeave && flag(c, "on_leave")) {
                    continue;
                }
                JsonObject item = new JsonObject();
                item.addProperty("emp_id", str(c, "emp_id"));
                item.addProperty("emp_name", str(c, "emp_name"));
                item.addProperty("org_id", str(c, "org_id"));
                list.add(item);
            }
            JsonObject data = new JsonObject();
            data.add("all_sub_accept_emp_list", list);
            ex.json(200, dataAnswer(data));
        });
        // before appointing a courier to a task: the reasons it can be appointed for
        s.route("POST", "/api/logistics_roubaix/schedule/order/try/appoint", ex -> {
            JsonObject t = taskByOrder(s, ex.params().get("mail_order_sn"));
            if (t == null || !appointable(t)) {
                ex.json(200, StationServer.fail(40004, t == null ? "寄件任务不存在" : "该任务不可指派"));
                return;
            }
            JsonObject data = new JsonObject();
            data.add("reason_list", APPOINT_REASONS);
            ex.json(200, dataAnswer(data));
        });
        // a courier appointed to a task: kept on it with the reason and remark
        s.route("POST", "/api/logistics_roubaix/schedule/order/appoint", ex -> {
            Map<String, String> params = ex.params();
            JsonObject t = taskByOrder(s, params.get("mail_order_sn"));
            JsonObject c = s.table("send_couriers").get(String.valueOf(params.get("appoint_postman_id")));
            String reason = params.getOrDefault("reason", "");
            if (t == null || c == null || !appointable(t)) {
                ex.json(200, StationServer.fail(40004, t == null || !appointable(t) ? "该任务不可指派" : "指派对象不存在"));
                return;
            }
            synchronized (t) {
                t.addProperty("postman_id", str(c, "emp_id"));
                t.addProperty("postman_name", str(c, "emp_name"));
                t.addProperty("postman_mobile", str(c, "mobile"));
                t.addProperty("appoint_org_id", params.getOrDefault("appoint_org_id", ""));
                t.addProperty("appoint_reason", reason);
                t.addProperty("appoint_remark", params.getOrDefault("remark", ""));
            }
            ex.json(200, dataAnswer(new com.google.gson.JsonPrimitive(true)));
        });
        // one task as the tab's list shows it, after it changed
        s.route("POST", "/api/logistics_roubaix/task/baseInfo", ex -> {
            JsonObject t = s.table("send_tasks").get(String.valueOf(ex.params().get("task_id")));
            if (t == null) {
                ex.json(200, StationServer.fail(40004, "寄件任务不存在"));
                return;
            }
            ex.json(200, dataAnswer(taskItem(t, true)));
        });
        // real-name authentication: the name and ID number kept on the account, answered with the
        // page that goes on with it
        s.route("POST", "/api/logistics_roubaix/user/authenticate", ex -> {
            Map<String, String> params = ex.params();
            JsonObject account = sendAccount(s, ex);
            String name = params.getOrDefault("user_name", "").trim();
            String idNo = params.getOrDefault("id_no", "").trim();
            if (account == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            if (name.isEmpty() || !idNo.matches("\\d{17}[\\dXx]")) {
                ex.json(200, StationServer.fail(40000, name.isEmpty() ? "请输入姓名" : "身份证号格式不正确"));
                return;
            }
            JsonObject auth = new JsonObject();
            auth.addProperty("user_name", name);
            auth.addProperty("id_no", idNo);
            synchronized (account) {
                account.add("authentication", auth);
            }
            JsonObject data = new JsonObject();
            data.addProperty("authenticate_url", sendPage(s, "authenticate") + "?name=" + java.net.URLEncoder.encode(name, "UTF-8"));
            ex.json(200, dataAnswer(data));
        });
    }

    /** The reasons a courier is appointed to a send task for, coded from 1 (the dialog reads "code"). */
    private static final JsonArray APPOINT_REASONS = new JsonArray();

    static {
        for (JsonElement o : options(1, "就近揽收", "寄件人指定", "其他")) {
            o.getAsJsonObject().add("code", o.getAsJsonObject().remove("value"));
            APPOINT_REASONS.add(o);
        }
    }

    /** The signed-in account (by the request's AccessToken), or null. */
    private static JsonObject sendAccount(StationServer s, StationServer.Exchange ex) {
        JsonObject session = ex.header("AccessToken") == null ? null : s.table("sessions").get(ex.header("AccessToken"));
        return session == null ? null : s.table("accounts").get(str(session, "mobile"));
    }

    /** The account's self-post row (made, closed, for an account that has none yet). */
    private static JsonObject selfPost(JsonObject account) {
        synchronized (account) {
            if (!account.has("self_post") || !account.get("self_post").isJsonObject()) {
                account.add("self_post", new JsonObject());
            }
            return account.getAsJsonObject("self_post");
        }
    }

    /** The send tab's notice for the self-post's state (no "type" when there is none to show). */
    private static JsonObject guidance(StationServer s, JsonObject post) {
        JsonObject guidance = new JsonObject();
        JsonObject button = new JsonObject();
        if (!post.has("waybill")) {
            guidance.addProperty("type", 1);
            guidance.addProperty("content", "您还未开通电子面单账号，开通后才能寄件");
            button.addProperty("action", 1);
            button.addProperty("button_text", "去开通");
            guidance.add("button_info", button);
        } else if (post.getAsJsonObject("waybill").get("bind_status").getAsInt() == 0) {
            guidance.addProperty("type", 2);
            guidance.addProperty("content", "电子面单账号未绑定");
            button.addProperty("action", 2);
            button.addProperty("button_text", "去绑定");
            button.addProperty("button_link", sendPage(s, "waybill_bind"));
            guidance.add("button_info", button);
        } else if (!readAlerts(post).contains(new com.google.gson.JsonPrimitive("8"))) {
            guidance.addProperty("type", 8);
            guidance.addProperty("content", "退货暂存服务已开通，可以收寄件了");
        }
        return guidance;
    }

    private static JsonArray readAlerts(JsonObject post) {
        if (!post.has("read_alerts")) {
            post.add("read_alerts", new JsonArray());
        }
        return post.getAsJsonArray("read_alerts");
    }

    /** A main account (type 1); sub-accounts are of other types. */
    private static boolean major(JsonObject account) {
        return account.has("type") && account.get("type").getAsInt() == 1;
    }

    private static JsonObject accountInfo(JsonObject account, JsonObject post) {
        JsonObject info = new JsonObject();
        info.addProperty("mobile", str(account, "mobile"));
        info.addProperty("is_major", major(account));
        info.addProperty("is_open_post", flag(post, "open"));
        info.addProperty("is_open_ticket", flag(post, "open"));
        info.addProperty("is_village_box", flag(post, "village_box"));
        info.addProperty("is_finish_course", flag(post, "finish_course"));
        return info;
    }

    /** The stand-in's address of one of the send service's web pages. */
    private static String sendPage(StationServer s, String page) {
        return s.baseUrl() + "/h5/send/" + page;
    }

    /** Whether a task is listed under the tab of this status field (village mode's 11 is 已完成). */
    private static boolean inTab(JsonObject t, String field) {
        return field.equals(str(t, "task_status")) || ("11".equals(field) && "7".equals(str(t, "task_status")));
    }

    private static int countTasks(StationServer s, String field) {
        int n = 0;
        for (JsonObject t : s.table("send_tasks").values()) {
            n += inTab(t, field) ? 1 : 0;
        }
        return n;
    }

    private static int openTickets(StationServer s) {
        int n = 0;
        for (JsonObject ticket : s.table("send_tickets").values()) {
            n += "open".equals(str(ticket, "status")) ? 1 : 0;
        }
        return n;
    }

    /** A courier can be appointed while the task waits to be received or picked up. */
    private static boolean appointable(JsonObject t) {
        return "1".equals(str(t, "task_status")) || "9".equals(str(t, "task_status"));
    }

    private static JsonObject taskByOrder(StationServer s, String orderSn) {
        for (JsonObject t : s.table("send_tasks").values()) {
            if (orderSn != null && !orderSn.isEmpty() && orderSn.equals(str(t, "mail_order_sn"))) {
                return t;
            }
        }
        return null;
    }

    /** A task as the send tab lists it: the receiver masked, appointing offered while it can be. */
    private static JsonObject taskItem(JsonObject t, boolean maskReceiver) {
        JsonObject item;
        synchronized (t) {
            item = t.deepCopy();
        }
        item.remove("events");
        item.remove("call_count");
        if (maskReceiver) {
            item.addProperty("receiver_name", masked(str(t, "receiver_name"), 1));
            item.addProperty("receiver_full_addr_detail", masked(str(t, "receiver_full_addr_detail"), 6));
        }
        item.addProperty("support_appoint", appointable(t));
        return item;
    }

    /** The text with all but its first characters starred. */
    private static String masked(String text, int keep) {
        if (text.length() <= keep) {
            return text;
        }
        StringBuilder b = new StringBuilder(text.substring(0, keep));
        for (int i = keep; i < Math.min(text.length(), keep + 4); i++) {
            b.append('*');
        }
        return b.toString();
    }

    private static boolean flag(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    private static JsonObject dataAnswer(JsonElement data) {
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        r.addProperty("error_code", 0);
        r.add("data", data);
        return r;
    }

    /**
     * The numeric id a parcel is known by where the app reads a number (scan-in keys parcels by
     * text ids): given once, in the parcel's own "num_id" column, one above the highest given.
     */
    private static long numericId(StationServer s, JsonObject p) {
        synchronized (s.table("packages")) {
            if (!p.has("num_id")) {
                long max = 0;
                for (JsonObject other : s.table("packages").values()) {
                    max = Math.max(max, other.has("num_id") ? other.get("num_id").getAsLong() : 0);
                }
                p.addProperty("num_id", max + 1);
            }
            return p.get("num_id").getAsLong();
        }
    }

    /** The station's signer list row, empty at version 1 until the first update. */
    private static JsonObject signers(StationServer s) {
        JsonObject fresh = new JsonObject();
        fresh.addProperty("data_version", "1");
        fresh.add("signer_list", new JsonArray());
        JsonObject row = s.table("signers").putIfAbsent("station", fresh);
        return row == null ? fresh : row;
    }

    /** A parcel by its package id, or by the numeric id it was given. */
    private static JsonObject byId(StationServer s, String id) {
        JsonObject p = s.table("packages").get(id);
        if (p != null) {
            return p;
        }
        for (JsonObject c : s.table("packages").values()) {
            if (str(c, "num_id").equals(id)) {
                return c;
            }
        }
        return null;
    }

    private static JsonArray options(int first, String... descs) {
        JsonArray a = new JsonArray();
        for (int i = 0; i < descs.length; i++) {
            JsonObject o = new JsonObject();
            o.addProperty("value", first + i);
            o.addProperty("desc", descs[i]);
            a.add(o);
        }
        return a;
    }

    /** Whether a scanned code names the parcel: its waybill, its pickup code or shelf-pickup code. */
    private static boolean named(JsonObject p, String code) {
        return code != null && !code.isEmpty()
                && (code.equals(str(p, "waybill_code")) || code.equals(str(p, "pickup_code")) || code.equals(fullCode(p)));
    }

    private static String fullCode(JsonObject p) {
        return str(p, "shelf_number").isEmpty() ? str(p, "pickup_code") : str(p, "shelf_number") + "-" + str(p, "pickup_code");
    }

    private static JsonObject popItem(JsonObject p) {
        JsonObject item = new JsonObject();
        for (String k : new String[]{"package_id", "waybill_code", "mobile", "customer_name", "wp_name"}) {
            item.addProperty(k, str(p, k));
        }
        item.addProperty("pickup_code", str(p, "pickup_code"));
        item.addProperty("can_out", inStation(p));
        return item;
    }

    /** When the parcel came in (scan-in's "in_time"). */
    private static long time(JsonObject p) {
        return p.has("in_time") ? p.get("in_time").getAsLong() : 0;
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

    /** Whether addressees asked to collect parcels still in the station (table "pickup_tasks"), as home's aggregate tells. */
    static boolean hasPickupTasks(StationServer s) {
        for (JsonObject t : s.table("pickup_tasks").values()) {
            JsonObject p = s.table("packages").get(str(t, "package_id"));
            if (p != null && inStation(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A send-home parcel's buttons by its state: waiting in the station, 出库 (2), tell the
     * addressee again (4) and 拍照签收 (20: signed at the door with a photo, the capture page's
     * cabinet/out/photo); once out, taken back into the station (5).
     */
    private static JsonArray sendHomeButtons(JsonObject p) {
        JsonArray buttons = new JsonArray();
        String[][] offered = inStation(p) ? new String[][]{{"2", "出库"}, {"4", "通知"}, {"20", "拍照签收"}}
                : "out".equals(str(p, "status")) ? new String[][]{{"5", "撤回出库"}} : new String[0][];
        for (String[] b : offered) {
            JsonObject button = new JsonObject();
            button.addProperty("type", Integer.parseInt(b[0]));
            button.addProperty("title", b[1]);
            buttons.add(button);
        }
        return buttons;
    }

    /**
     * The hand-out, returns and send-home actions on the packages table: a parcel marked as a
     * problem (reason, remark and photos kept on it; it stays in the station), handing out from the
     * photo page, the pickup tasks (table "pickup_tasks": package_id to {package_id, time}, the
     * parcels their addressees asked to collect, which the addressees' app makes), what the
     * hand-out page shows again for a code, the addressee told of a parcel in (its "notify_count"
     * and "notify_time"), a handed-out parcel taken back into the station, and the printer
     * settings page's print template settings per ship and its test label; a printer connected:
     * its model's commands, kept as the station's printer, or put in the place of the one it
     * replaces.
     */
    private static void installOutActions(final StationServer s) {
        // a parcel in the station marked as a problem, with its reason, remark and photos
        s.route("POST", "/api/orion/op/mark/problem", ex -> {
            Map<String, String> params = ex.params();
            JsonObject p = byId(s, String.valueOf(params.get("package_id")));
            if (p == null || !inStation(p)) {
                ex.json(200, StationServer.fail(40004, "未找到在库包裹"));
                return;
            }
            String reason = params.get("problem_reason");
            if (reason == null || Integer.parseInt(reason) < 1) {
                ex.json(200, StationServer.fail(40000, "请选择异常原因"));
                return;
            }
            synchronized (p) {
                p.addProperty("problem_reason", Integer.parseInt(reason));
                p.addProperty("problem_message", params.getOrDefault("problem_message", ""));
                p.add("problem_images", params.containsKey("problem_images")
                        ? JsonParser.parseString(params.get("problem_images")) : new JsonArray());
            }
            JsonObject r = new JsonObject();
            r.addProperty("mark_result", true);
            ex.json(200, StationServer.ok(r));
        });
        // handing out from the photo page: the parcel goes out with its signer; its photo is
        // kept under the image name given back (image/save/aio)
        s.route("POST", "/api/orion/op/cabinet/out/photo", ex -> {
            Map<String, String> params = ex.params();
            JsonObject p = byId(s, String.valueOf(params.get("package_id")));
            if (p == null) {
                ex.json(200, StationServer.fail(40004, "未找到包裹"));
                return;
            }
            String image = "pop_" + str(p, "package_id");
            synchronized (p) {
                if (!inStation(p)) {
                    ex.json(200, StationServer.fail(40005, "包裹已出库"));
                    return;
                }
                p.addProperty("status", "out");
                p.addProperty("out_time", System.currentTimeMillis());
                p.addProperty("signer", params.getOrDefault("signer", ""));
                p.addProperty("image_name", image);
            }
            JsonObject r = new JsonObject();
            r.addProperty("package_id", str(p, "package_id"));
            r.addProperty("scan_out_success", true);
            r.addProperty("image_name", image);
            ex.json(200, StationServer.ok(r));
        });
        // the pickup tasks: parcels still in the station that their addressees asked to collect,
        // one task per addressee
        s.route("POST", "/api/orion/op/package/pickup_task/query", ex -> {
            Map<String, JsonObject> tasks = new java.util.LinkedHashMap<>();
            java.util.List<JsonObject> asked = new java.util.ArrayList<>();
            for (JsonObject t : s.table("pickup_tasks").values()) {
                JsonObject p = s.table("packages").get(str(t, "package_id"));
                if (p != null && inStation(p)) {
                    asked.add(p);
                }
            }
            asked.sort(java.util.Comparator.comparingLong(OutboundEndpoints::time).thenComparing(p -> str(p, "waybill_code")));
            for (JsonObject p : asked) {
                JsonObject task = tasks.computeIfAbsent(str(p, "mobile"), mobile -> {
                    JsonObject t = new JsonObject();
                    t.addProperty("mobile", mobile);
                    t.add("package_data_list", new JsonArray());
                    return t;
                });
                JsonObject item = new JsonObject();
                for (String k : new String[]{"package_id", "waybill_code", "customer_name", "pickup_code", "wp_name"}) {
                    item.addProperty(k, str(p, k));
                }
                task.getAsJsonArray("package_data_list").add(item);
                task.addProperty("package_num", String.valueOf(task.getAsJsonArray("package_data_list").size()));
            }
            JsonArray list = new JsonArray();
            tasks.values().forEach(list::add);
            JsonObject r = new JsonObject();
            r.addProperty("click_time", ex.params().get("click_time"));
            r.addProperty("mobile_num", String.valueOf(tasks.size()));
            r.addProperty("package_num", String.valueOf(asked.size()));
            r.add("task_list", list);
            ex.json(200, StationServer.ok(r));
        });
        // parcels taken off the pickup tasks
        s.route("POST", "/api/orion/op/package/pickup_task/remove", ex -> {
            String ids = ex.params().get("package_ids");
            if (ids == null || ids.isEmpty()) {
                ex.json(200, StationServer.fail(40000, "package ids missing"));
                return;
            }
            for (JsonElement id : idList(ids)) {
                s.table("pickup_tasks").remove(id.getAsString());
            }
            ex.json(200, StationServer.ok(null));
        });
        // the hand-out page shown again for the code it last handed out: the addressee's parcels
        // still in the station
        s.route("POST", "/api/orion/op/package/query/out", ex -> {
            String code = ex.params().get("waybill_code");
            JsonObject p = null;
            for (JsonObject c : s.table("packages").values()) {
                if (named(c, code)) {
                    p = c;
                }
            }
            if (p == null) {
                ex.json(200, StationServer.fail(40004, "未找到包裹：" + (code == null ? "" : code)));
                return;
            }
            JsonArray codes = new JsonArray();
            for (JsonObject other : s.table("packages").values()) {
                if (inStation(other) && str(p, "mobile").equals(str(other, "mobile"))) {
                    codes.add(str(other, "pickup_code"));
                }
            }
            JsonObject r = new JsonObject();
            r.addProperty("package_id", str(p, "package_id"));
            r.addProperty("out_bound_result_type", codes.size() > 0 ? 1 : 0);
            if (codes.size() > 0) {
                JsonObject info = new JsonObject();
                info.addProperty("pkg_count_display", "该收件人还有" + codes.size() + "个包裹未取");
                info.addProperty("pkg_count", codes.size());
                info.addProperty("query_content", str(p, "mobile"));
                info.add("pickup_code_list", codes);
                r.add("display_info", info);
            }
            ex.json(200, StationServer.ok(r));
        });
        // a handed-out parcel taken back into the station (the send-home page posts the form, the
        // parcel labels put JSON)
        s.route("*", "/api/orion/op/package/change", ex -> {
            Map<String, String> params = ex.params();
            JsonObject p = byId(s, String.valueOf(params.get("package_id")));
            if (p == null || !"out".equals(str(p, "status"))) {
                ex.json(200, StationServer.fail(40004, "包裹未出库"));
                return;
            }
            synchronized (p) {
                p.addProperty("status", "in");
                p.remove("out_time");
                p.remove("out_device");
                p.addProperty("change_device", params.get("device"));
            }
            ex.json(200, StationServer.ok(null));
        });
        // a ship's print template settings (table "print_templates": ship_id to the settings the
        // page shows; a ship not set yet has template 3 with everything else off)
        s.route("POST", "/api/logistics_roubaix/waybill/print/template/info", ex -> {
            String ship = ex.params().getOrDefault("ship_id", "");
            JsonObject row = s.table("print_templates").get(ship);
            if (row == null) {
                row = new JsonObject();
                row.addProperty("ship_id", ship);
                row.addProperty("print_template", 3);
                for (String k : new String[]{"print_logo", "horizontal_offset", "vertical_offset", "custom_offset", "print_reverse"}) {
                    row.addProperty(k, 0);
                }
            }
            JsonObject r = new JsonObject();
            r.addProperty("success", true);
            r.addProperty("error_code", 0);
            r.add("data", row.deepCopy());
            ex.json(200, r);
        });
        // the settings saved for the ship they name
        s.route("POST", "/api/logistics_roubaix/waybill/print_template/set", ex -> {
            String body = ex.bodyText().trim();
            JsonObject row = body.startsWith("{") ? JsonParser.parseString(body).getAsJsonObject() : null;
            if (row == null || str(row, "ship_id").isEmpty()) {
                ex.json(200, StationServer.fail(40000, "ship_id needed"));
                return;
            }
            s.table("print_templates").put(str(row, "ship_id"), row);
            JsonObject r = new JsonObject();
            r.addProperty("success", true);
            r.addProperty("error_code", 0);
            ex.json(200, r);
        });
        // a test label for the settings on the page and the printer named: TSPL commands (label
        // size by template, direction by reverse, the offset in dots at 8 a mm), gzipped, Base64
        s.route("POST", "/api/logistics_roubaix/print/test", ex -> {
            String body = ex.bodyText().trim();
            JsonObject info = body.startsWith("{") ? JsonParser.parseString(body).getAsJsonObject() : new JsonObject();
            String template = str(info, "print_template");
            if (!"1".equals(template) && !"3".equals(template)) {
                ex.json(200, StationServer.fail(40000, "不支持的模板"));
                return;
            }
            boolean offset = "1".equals(str(info, "custom_offset"));
            String tspl = "SIZE " + ("1".equals(template) ? "76 mm,130 mm" : "100 mm,180 mm") + "\r\n"
                    + "DIRECTION " + ("1".equals(str(info, "print_reverse")) ? 1 : 0) + "\r\n"
                    + "REFERENCE " + (offset ? Integer.parseInt(str(info, "horizontal_offset")) * 8 : 0) + ","
                    + (offset ? Integer.parseInt(str(info, "vertical_offset")) * 8 : 0) + "\r\nCLS\r\n"
                    + ("1".equals(str(info, "print_logo")) ? "TEXT 10,10,\"3\",0,1,1,\"LOGO\"\r\n" : "")
                    + "TEXT 10,60,\"3\",0,1,1,\"TEST " + str(info, "printer_name") + "\"\r\nPRINT 1\r\n";
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            try (java.util.zip.GZIPOutputStream gzip = new java.util.zip.GZIPOutputStream(out)) {
                gzip.write(tspl.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            JsonObject data = new JsonObject();
            data.addProperty("print_instruct", java.util.Base64.getEncoder().encodeToString(out.toByteArray()));
            JsonObject r = new JsonObject();
            r.addProperty("success", true);
            r.addProperty("error_code", 0);
            r.add("data", data);
            ex.json(200, r);
        });
        // a printer's model commands as a connect asks for them (table "printer_models": printer
        // name to its commands): whether it wants a verification code first, and the command
        // that asks it for its random string; a model's query commands ("commands": type,
        // command, joint_count) come with the device's identifier, its mac, to report under
        s.route("POST", "/api/orion/post-orion/printer/command/list", ex -> {
            JsonObject model = s.table("printer_models").get(ex.params().getOrDefault("printer_name", ""));
            JsonObject r = new JsonObject();
            r.addProperty("need_verification_code", model != null && !str(model, "random_command").isEmpty());
            if (model != null && !str(model, "random_command").isEmpty()) {
                r.addProperty("random_command", str(model, "random_command"));
            }
            if (model != null && model.has("commands")) {
                r.add("commands", model.get("commands"));
                r.addProperty("device_identifier", ex.params().getOrDefault("mac", ""));
            }
            ex.json(200, StationServer.ok(r));
        });
        // a connected printer kept as the station's (table "printers": mac to {mac, printer_name,
        // sync_time}); a printer transferred out of the station is refused
        s.route("POST", "/api/orion/basic/printer/sync", ex -> {
            Map<String, String> params = ex.params();
            String mac = params.getOrDefault("mac", "");
            if (mac.isEmpty()) {
                ex.json(200, StationServer.fail(40000, "mac needed"));
                return;
            }
            JsonObject row = s.table("printers").computeIfAbsent(mac, m -> new JsonObject());
            synchronized (row) {
                if (!str(row, "transferred_to").isEmpty()) {
                    ex.json(200, StationServer.fail(40010, "该打印机已转出，请连接新打印机"));
                    return;
                }
                row.addProperty("mac", mac);
                row.addProperty("printer_name", params.getOrDefault("printer_name", ""));
                row.addProperty("sync_time", System.currentTimeMillis());
            }
            ex.json(200, StationServer.ok(null));
        });
        // the station's printer replaced by the one just connected: the old one (origin_mac, as
        // the page was opened with it) is marked transferred to the new one
        s.route("POST", "/api/orion/post_helper/device/transfer/connect", ex -> {
            Map<String, String> params = ex.params();
            String origin = params.getOrDefault("origin_mac", "").replace(":", "").toLowerCase(java.util.Locale.ROOT);
            String mac = params.getOrDefault("mac", "");
            JsonObject old = s.table("printers").get(origin);
            if (old == null || !str(old, "transferred_to").isEmpty() || origin.equals(mac)) {
                ex.json(200, StationServer.fail(40004, "原打印机不存在或已转出"));
                return;
            }
            synchronized (old) {
                old.addProperty("transferred_to", mac);
            }
            JsonObject row = s.table("printers").computeIfAbsent(mac, m -> new JsonObject());
            synchronized (row) {
                row.addProperty("mac", mac);
                row.addProperty("printer_name", params.getOrDefault("printer_name", ""));
                row.addProperty("transferred_from", origin);
            }
            ex.json(200, StationServer.ok(null));
        });
        // the operate dialog's self-check and label-learning commands of the printer's model,
        // with the buttons shown for the commands it has
        s.route("POST", "/api/orion/post_helper/device/commands/check_command", ex -> {
            JsonObject model = s.table("printer_models").get(ex.params().getOrDefault("printer_name", ""));
            JsonObject r = new JsonObject();
            String check = model == null ? "" : str(model, "check_code");
            String learn = model == null ? "" : str(model, "label_learn_code");
            r.addProperty("check_code", check);
            r.addProperty("label_learn_code", learn);
            r.addProperty("display_check_button", !check.isEmpty());
            r.addProperty("display_label_learn_button", !learn.isEmpty());
            ex.json(200, StationServer.ok(r));
        });
    }

    /**
     * A printer's own side of a connect (see PrinterStandIn): the auth code for the random string
     * a printer gave (table "printer_codes": mac to {code}, the printer's code as hex; the answer is
     * the string's bytes XOR the code's in turn, hex), and a connected printer's report of its
     * answers to its model's query commands, kept in "printer_reports" by mac, answered with the
     * newest firmware of its model ("printer_roms": printer name to {version, download_url, md5,
     * note, force_install}), new when the firmware the printer reported (its answer to the
     * "firmware_version" command, ASCII) is older.
     */
    private static void installPrinterDevice(final StationServer s) {
        s.route("POST", "/api/orion/post-orion/printer/verification/code", ex -> {
            Map<String, String> params = ex.params();
            JsonObject printer = s.table("printer_codes").get(params.getOrDefault("mac", ""));
            String random = params.getOrDefault("random_string", "");
            String code = printer == null ? "" : str(printer, "code");
            if (code.isEmpty() || random.isEmpty() || random.length() % 2 != 0) {
                ex.json(200, StationServer.fail(40004, "未登记的打印机"));
                return;
            }
            StringBuilder auth = new StringBuilder();
            int n = code.length() / 2;
            for (int i = 0; i < random.length() / 2; i++) {
                int c = Integer.parseInt(code.substring(2 * (i % n), 2 * (i % n) + 2), 16);
                auth.append(String.format("%02x", Integer.parseInt(random.substring(2 * i, 2 * i + 2), 16) ^ c));
            }
            ex.json(200, StationServer.ok(auth.toString()));
        });
        s.route("POST", "/api/orion/post-orion/device/printer/report", ex -> {
            String body = ex.bodyText().trim();
            JsonObject report = body.startsWith("{") ? JsonParser.parseString(body).getAsJsonObject() : null;
            if (report == null || str(report, "mac").isEmpty()) {
                ex.json(200, StationServer.fail(40000, "mac needed"));
                return;
            }
            String firmware = "";
            JsonArray infos = report.has("printer_infos") && report.get("printer_infos").isJsonArray()
                    ? report.getAsJsonArray("printer_infos") : new JsonArray();
            for (JsonElement e : infos) {
                JsonObject info = e.getAsJsonObject();
                if ("firmware_version".equals(str(info, "command_type")) && info.has("command_values")
                        && info.getAsJsonArray("command_values").size() > 0) {
                    String hex = info.getAsJsonArray("command_values").get(0).getAsString();
                    byte[] b = new byte[hex.length() / 2];
                    for (int i = 0; i < b.length; i++) {
                        b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                    }
                    firmware = new String(b, java.nio.charset.StandardCharsets.US_ASCII).trim();
                }
            }
            report.addProperty("firmware_version", firmware);
            report.addProperty("report_time", System.currentTimeMillis());
            s.table("printer_reports").put(str(report, "mac"), report);
            JsonObject r = new JsonObject();
            JsonObject newest = s.table("printer_roms").get(str(report, "printer_name"));
            if (newest != null) {
                JsonObject rom = new JsonObject();
                rom.addProperty("new_version", !firmware.isEmpty() && olderThan(firmware, str(newest, "version")));
                rom.addProperty("force_install", newest.has("force_install") ? newest.get("force_install").getAsInt() : 0);
                rom.addProperty("download_url", str(newest, "download_url"));
                rom.addProperty("md5", str(newest, "md5"));
                rom.addProperty("note", str(newest, "note"));
                r.add("rom", rom);
            }
            ex.json(200, StationServer.ok(r));
        });
    }

    /** Whether a dotted version ("2.0.3", letters left out) comes before another. */
    private static boolean olderThan(String version, String other) {
        String[] a = version.replaceAll("[^0-9.]", "").split("\\.");
        String[] b = other.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length && !a[i].isEmpty() ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length && !b[i].isEmpty() ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }
}
