package com.valdanor.station.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Rural endpoints of the backend stand-in: the rural station's delivery orders (the "rural_orders"
 * table, by site order number, each in a column such as "RETURN" for returned parcels) listed page
 * by page for one column, optionally for one carrier (shipping_code), newest first; signing orders
 * moves them to "SIGN" (out for delivery) or "OUT_CABINET" (at the station) with the signer's
 * name. Orders are also searched (by tracking
 * number, receiver mobile or name, pick code), shown in detail, listed when their tracking upload
 * is delayed (track_delay) or their return push failed (push_status, fail_reason); announced
 * parcels not yet in stand in the "CANDIDATE" column; orders an addressee asked to have taken
 * out (take_task) are listed as take tasks until signed or removed from the list. The shelf
 * inventory counts the parcels in the cabinet by the shelf and layer of their pick codes; a
 * finished inventory is kept in "rural_invck_orders", as is the station's open inventory check
 * with its uncounted and counted parcels. Orders are looked up by number with their status (their
 * column) and the buttons of that state; each sign records an operate log in "rural_operate_logs"
 * (with its photo for a photo sign), shown in the order's detail, its pictures with watermark
 * lines by image id or by the status the log left. A waybill typed by hand is looked up for the
 * action it is typed for (pre_action), one read by the camera for the action it is read for
 * (ocr_scan); scanned waybills are signed to a signer (scan_upload/sign) or moved to another shelf
 * (scan_upload/transfer, after the shelf is checked) or sent back with a reason
 * (scan_upload/return; the station's reasons in "rural_return_reasons"). The station's signers
 * are in "rural_signers", its home modules in "rural_home_modules", its settings (such as the
 * sign photo mode) in "rural_station_settings" by site code, its shelves (if it keeps a list)
 * in "rural_shelves", its pick-code rules in "rural_pick_code_rules". The orgs it works with
 * (delivery centers, co-delivery sites) are in "rural_orgs"; a parcel scanned out to a site keeps
 * its depart_site_code; its couriers are in "rural_couriers", the sender it picked in
 * "rural_senders", and parcels handed to a courier move to "SEND"; a photo-signed order keeps the
 * photo's address (sign_img_url); rural upload scenes get their bucket tag from "upload_configs".
 */
final class RuralEndpoints {

    private RuralEndpoints() {
    }

    static void install(final StationServer s) {
        s.route("POST", "/logistics/codelivery/package/page/query", ex -> {
            Map<String, String> params = ex.params();
            String column = params.get("column_name");
            String shipping = params.get("shipping_code");
            int pageNo = intOf(params.get("page_no"), 1);
            int pageSize = intOf(params.get("page_size"), 20);
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject order : s.table("rural_orders").values()) {
                if (column != null && !column.equals(str(order, "column_name"))) {
                    continue;
                }
                if (shipping != null && !shipping.equals(str(order, "shipping_code")) || !filtered(order, params)) {
                    continue;
                }
                if (!inRange(params, order)) {
                    continue;
                }
                rows.add(order);
            }
            rows.sort((a, b) -> Long.compare(longOf(b, "action_time"), longOf(a, "action_time")));
            JsonArray page = new JsonArray();
            for (int i = (pageNo - 1) * pageSize; i >= 0 && i < rows.size() && i < pageNo * pageSize; i++) {
                page.add(withButtons(s, rows.get(i)));
            }
            JsonObject result = new JsonObject();
            result.addProperty("total", String.valueOf(rows.size()));
            result.add("delivery_site_orders", page);
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/logistics/codelivery/package_manage/sign", ex -> sign(s, ex));
        s.route("POST", "/logistics/codelivery/common/init_page", ex -> initPage(s, ex));
        s.route("POST", "/logistics/codelivery/common/constant/condition/list", ex -> conditions(s, ex));
        s.route("POST", "/logistics/codelivery/package/search", ex -> {
            Map<String, String> params = ex.params();
            List<JsonObject> rows = matching(s, params, null, "tracking_number", "pick_code", "receiver_name");
            // the search box's own field: its key is a pick code, a waybill or a mobile's last digits
            String any = params.get("receiver_mobile");
            rows.removeIf(order -> any != null && !any.isEmpty() && !(contains(order, "receiver_mobile", any)
                    || contains(order, "tracking_number", any) || contains(order, "pick_code", any)));
            JsonObject result = page(s, params, rows, "delivery_site_orders");
            // digits found in several receivers' mobiles: one row a receiver to pick from, masked,
            // with an order of theirs to unmask by and their parcels in the cabinet
            Map<String, JsonObject> receivers = new java.util.LinkedHashMap<>();
            for (JsonObject order : rows) {
                if (any != null && !any.isEmpty() && contains(order, "receiver_mobile", any)) {
                    JsonObject receiver = receivers.computeIfAbsent(str(order, "receiver_mobile"), mobile -> {
                        JsonObject r = new JsonObject();
                        String name = str(order, "receiver_name") == null ? "" : str(order, "receiver_name");
                        r.addProperty("receiver_name", name);
                        r.addProperty("receiver_mobile", mobile);
                        r.addProperty("desensitize_name", name.isEmpty() ? "" : name.charAt(0) + "**");
                        r.addProperty("desensitize_mobile", mobile.length() == 11 ? mobile.substring(0, 3) + "****" + mobile.substring(7) : mobile);
                        r.addProperty("site_order_sn", str(order, "site_order_sn"));
                        r.addProperty("wait_stock_out_count", 0);
                        return r;
                    });
                    receiver.addProperty("wait_stock_out_count", receiver.get("wait_stock_out_count").getAsInt()
                            + ("IN_CABINET".equals(str(order, "column_name")) ? 1 : 0));
                }
            }
            if (receivers.size() > 1) {
                JsonArray layer = new JsonArray();
                receivers.values().forEach(layer::add);
                result.add("float_layer_list", layer);
            }
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/logistics/codelivery/candidate_package/page/query", ex -> {
            Map<String, String> params = ex.params();
            List<JsonObject> rows = matching(s, params, "CANDIDATE", "tracking_number");
            ex.json(200, StationServer.ok(page(s, params, rows, "candidate_package_list")));
        });
        s.route("POST", "/logistics/codelivery/package/page/detail", ex -> detail(s, ex, "site_order_sn", "delivery_site_order"));
        s.route("POST", "/logistics/codelivery/candidate_package/detail", ex -> detail(s, ex, "package_id", "candidate_package"));
        s.route("POST", "/logistics/codelivery/package/page/query_site_orders", ex -> {
            // the orders named (site_order_sn_list) as the lists show them, with their state and buttons
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            JsonArray sns = body.has("site_order_sn_list") ? body.getAsJsonArray("site_order_sn_list") : new JsonArray();
            JsonArray orders = new JsonArray();
            for (int i = 0; i < sns.size(); i++) {
                JsonObject order = s.table("rural_orders").get(sns.get(i).getAsString());
                if (order != null) {
                    orders.add(withButtons(s, order));
                }
            }
            JsonObject result = new JsonObject();
            result.addProperty("total", String.valueOf(orders.size()));
            result.add("delivery_site_orders", orders);
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/logistics/codelivery/package/watermark/detail", ex -> {
            // the pictures (image_id_list) of an order's operate logs, with their watermark lines
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            JsonArray ids = body.has("image_id_list") ? body.getAsJsonArray("image_id_list") : new JsonArray();
            JsonArray images = new JsonArray();
            String actionType = null;
            for (JsonObject log : operateLogs(s, str(body, "site_order_sn"))) {
                for (JsonElement image : log.getAsJsonArray("image_info_list")) {
                    if (ids.contains(image.getAsJsonObject().get("image_id"))) {
                        images.add(watermarkImage(log, image.getAsJsonObject()));
                        actionType = str(log, "action_type");
                    }
                }
            }
            watermarkAnswer(ex, images, actionType);
        });
        s.route("POST", "/logistics/codelivery/package/watermark/detail/status", ex -> {
            // the pictures of the order's newest operate log that left it in the given status
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            JsonArray images = new JsonArray();
            String actionType = null;
            for (JsonObject log : operateLogs(s, str(body, "site_order_sn"))) {
                if (images.size() == 0 && str(body, "status") != null && str(body, "status").equals(str(log, "site_order_status"))) {
                    for (JsonElement image : log.getAsJsonArray("image_info_list")) {
                        images.add(watermarkImage(log, image.getAsJsonObject()));
                    }
                    actionType = str(log, "action_type");
                }
            }
            watermarkAnswer(ex, images, actionType);
        });
        s.route("POST", "/logistics/codelivery/package/track_delay/page", ex -> {
            Map<String, String> params = ex.params();
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject order : newestFirst(s)) {
                if (Boolean.parseBoolean(str(order, "track_delay")) && sameOrUnset(params.get("shipping_code"), order, "shipping_code")) {
                    rows.add(order);
                }
            }
            JsonObject result = page(s, params, rows, "track_delay_package_item_list");
            for (JsonElement row : result.getAsJsonArray("track_delay_package_item_list")) {
                // the row's id for an immediate return: its order; its 操作时间 as the page shows it, a date and
                // time (the row is a copy: the stored order keeps the number the filters use)
                row.getAsJsonObject().addProperty("unique_id", str(row.getAsJsonObject(), "site_order_sn"));
                if (row.getAsJsonObject().has("action_time")) {
                    row.getAsJsonObject().addProperty("action_time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                            .format(new java.util.Date(longOf(row.getAsJsonObject(), "action_time"))));
                }
            }
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/logistics/codelivery/package/page/query/return_fail_new", ex -> {
            Map<String, String> params = ex.params();
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject order : newestFirst(s)) {
                if (!inRange(params, order)) {
                    continue;
                }
                if (sameOrUnset(params.get("push_status"), order, "push_status")
                        && order.has("push_status")
                        && sameOrUnset(params.get("track_status"), order, "track_status")
                        && sameOrUnset(params.get("shipping_code"), order, "shipping_code")) {
                    rows.add(order);
                }
            }
            JsonObject result = page(s, params, rows, "logs");
            for (JsonElement row : result.getAsJsonArray("logs")) {
                // the row's id for a retry or removal: its order
                row.getAsJsonObject().addProperty("detail_id", str(row.getAsJsonObject(), "site_order_sn"));
            }
            result.addProperty("total", rows.size());
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/logistics/codelivery/package/take_task/list", ex -> {
            Map<String, String> params = ex.params();
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject order : newestFirst(s)) {
                if (Boolean.parseBoolean(str(order, "take_task")) && !signed(order)) {
                    JsonObject task = order.deepCopy();
                    task.addProperty("mobile_unique_key", str(order, "receiver_mobile"));
                    rows.add(task);
                }
            }
            JsonObject result = page(s, params, rows, "take_task_list");
            result.addProperty("has_more", intOf(params.get("page_no"), 1) * intOf(params.get("page_size"), 20) < rows.size());
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/logistics/codelivery/package_manage/remove/take_task_list", ex -> {
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            JsonArray sns = body.has("site_order_sn_list") ? body.getAsJsonArray("site_order_sn_list") : new JsonArray();
            for (int i = 0; i < sns.size(); i++) {
                JsonObject order = s.table("rural_orders").get(sns.get(i).getAsString());
                if (order != null) {
                    synchronized (order) {
                        order.addProperty("take_task", false);
                    }
                }
            }
            ex.json(200, StationServer.ok(null));
        });
        s.route("POST", "/logistics/codelivery/action/pre_action/data", ex -> {
            // the order a waybill typed by hand names, for the action about to be done on it
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            if ("inCabinet".equals(str(body, "action"))) {
                scanIn(s, ex, body);
                return;
            }
            String trackingNumber = str(body, "tracking_number");
            for (JsonObject order : s.table("rural_orders").values()) {
                if (trackingNumber != null && trackingNumber.equals(str(order, "tracking_number"))) {
                    JsonObject result;
                    synchronized (order) {
                        result = order.deepCopy();
                    }
                    if (!result.has("label_list")) {
                        result.add("label_list", new JsonArray()); // the parcel's labels: none
                    }
                    // its customer, as ocr_scan gives it: the one typed with the waybill, else the addressee
                    boolean typed = str(body, "customer_mobile") != null;
                    JsonArray customers = new JsonArray();
                    if (typed || str(result, "receiver_mobile") != null) {
                        JsonObject customer = new JsonObject();
                        customer.addProperty("customer_mobile", typed ? str(body, "customer_mobile") : str(result, "receiver_mobile"));
                        customer.addProperty("customer_name", typed ? str(body, "customer_name") : str(result, "receiver_name"));
                        customers.add(customer);
                    }
                    result.add("customer_info_list", customers);
                    result.addProperty("action", str(body, "action"));
                    ex.json(200, StationServer.ok(result));
                    return;
                }
            }
            ex.json(200, StationServer.fail(40004, "运单号不存在"));
        });
        s.route("POST", "/logistics/codelivery/invck/v2/search", ex -> shelfLayers(s, ex));
        s.route("POST", "/logistics/codelivery/invck/v2/confirm/correct", ex -> {
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            JsonArray parts = body.has("pick_code_part_list") ? body.getAsJsonArray("pick_code_part_list") : new JsonArray();
            for (JsonObject order : s.table("rural_orders").values()) {
                if (parts.size() == 2 && onLayer(order, parts.get(0).getAsString(), parts.get(1).getAsString())) {
                    synchronized (order) {
                        order.addProperty("invck_checked", true);
                    }
                }
            }
            ex.json(200, StationServer.ok(null));
        });
        s.route("POST", "/logistics/codelivery/invck/v2/finish", ex -> {
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            String sn = str(body, "site_invck_order_sn");
            if (sn == null) {
                ex.json(200, StationServer.fail(40004, "inventory order not found"));
                return;
            }
            JsonObject invck = new JsonObject();
            invck.addProperty("invck_order_sn", sn);
            invck.addProperty("status", "FINISHED");
            s.table("rural_invck_orders").put(sn, invck);
            ex.json(200, StationServer.ok(invck));
        });
        s.route("POST", "/logistics/codelivery/invck/v2/init", ex -> ex.json(200, StationServer.ok(currentInvck(s, ex, null, null))));
        s.route("POST", "/logistics/codelivery/invck/v2/query/cur_invck_order", ex -> {
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            int type = body.has("invck_type") ? body.get("invck_type").getAsInt() : 10;
            JsonArray parts = body.has("pick_code_part_list") ? body.getAsJsonArray("pick_code_part_list") : new JsonArray();
            ex.json(200, StationServer.ok(currentInvck(s, ex, type, parts)));
        });
        s.route("POST", "/logistics/codelivery/setting/signer/list", ex -> {
            JsonArray names = new JsonArray();
            JsonArray infos = new JsonArray();
            for (JsonObject signer : s.table("rural_signers").values()) {
                names.add(str(signer, "signer"));
                infos.add(signer);
            }
            JsonObject result = new JsonObject();
            result.add("signer_list", names);
            result.add("signer_info_list", infos);
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/logistics/codelivery/action/package/scan_and_upload", ex -> scanAndUpload(s, ex));
        s.route("POST", "/logistics/codelivery/action/package/ocr_scan", ex -> ocrScan(s, ex));
        s.route("POST", "/logistics/codelivery/scan_upload/sign", ex -> scanSign(s, ex));
        s.route("POST", "/logistics/codelivery/transfer/shelf_code/check", ex -> {
            // a shelf to move parcels to: named, and one of the station's shelves if it keeps a list
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            JsonArray parts = body.has("pick_code_part_list") ? body.getAsJsonArray("pick_code_part_list") : new JsonArray();
            String shelf = parts.size() > 0 ? parts.get(0).getAsString() : "";
            if (shelf.isEmpty() || (!s.table("rural_shelves").isEmpty() && !s.table("rural_shelves").containsKey(shelf))) {
                ex.json(200, StationServer.fail(40005, "货架码不存在"));
                return;
            }
            ex.json(200, StationServer.ok(null));
        });
        s.route("POST", "/logistics/codelivery/transfer/pick_code/setting/list",
                ex -> ex.json(200, StationServer.ok(sequenceRuleList(s.table("rural_pick_code_rules").values()))));
        s.route("POST", "/logistics/codelivery/scan_upload/transfer", ex -> scanTransfer(s, ex));
        s.route("POST", "/logistics/codelivery/setting/return_reason/list", ex -> {
            JsonArray reasons = new JsonArray();
            for (JsonObject reason : inKeyOrder(s, "rural_return_reasons")) {
                reasons.add(str(reason, "reason"));
            }
            JsonObject result = new JsonObject();
            result.add("return_reason_list", reasons);
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/logistics/codelivery/scan_upload/return", ex -> scanReturn(s, ex));
        s.route("POST", "/logistics/codelivery/common/station/config/query", ex -> {
            // the station's settings row (its keys as the app reads them), none set: the defaults
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            String site = str(body, "site_code");
            JsonObject setting = site == null ? null : s.table("rural_station_settings").get(site);
            ex.json(200, StationServer.ok(setting == null ? new JsonObject() : setting.deepCopy()));
        });
        s.route("POST", "/logistics/codelivery/emp/org/list", ex -> orgList(s, ex));
        installDelivery(s);
        s.route("POST", "/logistics/codelivery/common/config/query", ex -> {
            // a rural upload scene's config: the bucket tag its pictures go to, kept per scene in
            // "upload_configs" as the station's own upload config is (with no endpoint)
            JsonObject config = NetworkEndpoints.sceneUploadConfig(s, ex, false);
            if (config == null) {
                return;
            }
            JsonObject result = new JsonObject();
            result.add("avi_config", config.deepCopy());
            ex.json(200, StationServer.ok(result));
        });
        installScanIn(s);
        installEditManual(s);
        installInventoryCheck(s);
        installPackageManage(s);
        installReturnLists(s);
        installOrderActions(s);
        installRuralMobile(s);
        installRuralMoreActions(s);
        installRuralMultiLights(s);
    }

    /**
     * The orgs the station may work with ("rural_orgs": {org_code, org_name, org_type, center_code}):
     * delivery centers (org_type 1) and co-delivery sites (org_type 2; those of grant_org_code's
     * center when it is sent); the default site is the signed-in station's own org.
     */
    private static void orgList(StationServer s, StationServer.Exchange ex) throws java.io.IOException {
        String center = ex.params().get("grant_org_code");
        JsonArray centers = new JsonArray();
        JsonArray sites = new JsonArray();
        for (JsonObject row : inKeyOrder(s, "rural_orgs")) {
            JsonObject org = row.deepCopy();
            if ("1".equals(str(org, "org_type"))) {
                centers.add(org);
            } else if (center == null || center.equals(str(org, "center_code"))) {
                sites.add(org);
            }
        }
        JsonObject account = account(s, ex);
        JsonObject result = new JsonObject();
        result.add("delivery_center_list", centers);
        result.add("delivery_site_list", sites);
        result.addProperty("default_center_org_code", centers.size() > 0 ? str(centers.get(0).getAsJsonObject(), "org_code") : null);
        result.addProperty("default_site_org_code", account == null ? null : str(account, "org_code"));
        ex.json(200, StationServer.ok(result));
    }

    /** The signed-in station's org as the pages show it: its account's org code and name. */
    private static JsonObject stationOrg(JsonObject account) {
        JsonObject org = new JsonObject();
        org.addProperty("org_code", str(account, "org_code"));
        org.addProperty("org_name", str(account, "name"));
        return org;
    }

    /** The signed-in account (by the request's AccessToken), or null. */
    private static JsonObject account(StationServer s, StationServer.Exchange ex) {
        JsonObject session = ex.header("AccessToken") == null ? null : s.table("sessions").get(ex.header("AccessToken"));
        return session == null ? null : s.table("accounts").get(str(session, "mobile"));
    }

    // ---- delivery scan (action "send"): the station's couriers are in "rural_couriers" ({emp_no,
    // emp_name, can_select, common_tip}); the sender the station picked (select_emp_no) is kept in
    // "rural_senders" by station; parcels handed to him move to the "SEND" column.

    private static void installDelivery(final StationServer s) {
        s.route("POST", "/logistics/codelivery/send/init", ex -> {
            JsonObject account = account(s, ex);
            if (account == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            String site = str(account, "org_code");
            JsonObject chosen = s.table("rural_senders").get(site);
            JsonArray emps = new JsonArray();
            for (JsonObject courier : inKeyOrder(s, "rural_couriers")) {
                boolean canSelect = !courier.has("can_select") || courier.get("can_select").getAsBoolean();
                JsonObject info = new JsonObject();
                info.addProperty("emp_no", str(courier, "emp_no"));
                info.addProperty("emp_name", str(courier, "emp_name"));
                JsonObject emp = new JsonObject();
                emp.add("emp_info", info);
                emp.addProperty("can_select", canSelect);
                emp.addProperty("common_tip", str(courier, "common_tip"));
                emp.addProperty("selected", canSelect && (chosen != null ? str(courier, "emp_no").equals(str(chosen, "emp_no")) : emps.size() == 0));
                emps.add(emp);
            }
            JsonObject together = new JsonObject();
            together.add("org_info", stationOrg(account));
            together.addProperty("selected", true);
            together.add("emp_info_list", emps);
            JsonArray orgs = new JsonArray();
            orgs.add(together);
            JsonObject result = new JsonObject();
            result.addProperty("allow_pre_query", false);
            result.add("org_infos", orgs);
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/logistics/codelivery/send/modify_sender", ex -> {
            JsonObject courier = s.table("rural_couriers").get(ex.params().get("select_emp_no"));
            if (courier == null) {
                ex.json(200, StationServer.fail(40004, "派件人不存在"));
                return;
            }
            JsonObject chosen = new JsonObject();
            chosen.addProperty("emp_no", str(courier, "emp_no"));
            chosen.addProperty("site_code", ex.params().get("select_site_code"));
            s.table("rural_senders").put(ex.params().get("select_site_code"), chosen);
            ex.json(200, StationServer.ok(new JsonObject()));
        });
        s.route("POST", "/logistics/codelivery/scan_upload/send", ex -> {
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            JsonObject courier = s.table("rural_couriers").get(str(body, "send_emp_no"));
            ex.json(200, StationServer.ok(eachScannedWaybill(s, body, false,
                    order -> courier == null ? "派件人不存在" : order == null ? "运单号不存在"
                            : signed(order) ? "已签收" : null,
                    (order, row) -> {
                        order.addProperty("column_name", "SEND");
                        order.addProperty("send_emp_no", str(courier, "emp_no"));
                        order.addProperty("send_site_code", str(body, "send_site_code"));
                    })));
        });
    }

    /**
     * A waybill read by the camera, for an action (e.g. "sign"): the order with that tracking
     * number (and shipping_code, if sent) that is not signed yet, with its addressee (if known) as
     * its customer, or the customer_mobile sent (the one chosen) alone; the same number under
     * several carriers comes back as their waybill_list to pick from. An unknown or signed number
     * fails.
     */
    private static void ocrScan(StationServer s, StationServer.Exchange ex) throws java.io.IOException {
        JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
        if ("inCabinet".equals(str(body, "action"))) {
            scanIn(s, ex, body);
            return;
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject order : s.table("rural_orders").values()) {
            if (str(body, "tracking_number") != null && str(body, "tracking_number").equals(str(order, "tracking_number"))
                    && sameOrUnset(str(body, "shipping_code"), order, "shipping_code") && !signed(order)) {
                found.add(order);
            }
        }
        if (found.isEmpty()) {
            ex.json(200, StationServer.fail(40004, "运单号不存在或已签收"));
            return;
        }
        JsonObject result;
        synchronized (found.get(0)) {
            result = found.get(0).deepCopy();
        }
        if (!result.has("label_list")) {
            result.add("label_list", new JsonArray()); // the parcel's labels: none
        }
        if (found.size() > 1) {
            JsonArray waybills = new JsonArray();
            for (JsonObject order : found) {
                waybills.add(order.deepCopy());
            }
            result.add("waybill_list", waybills);
        } else {
            // the mobile chosen (customer_mobile sent) alone; else the addressee and the other mobiles read
            boolean chosen = str(body, "customer_mobile") != null;
            JsonArray customers = new JsonArray();
            if (chosen || str(result, "receiver_mobile") != null && s.table("rural_ocr_deleted_mobiles")
                    .get(station(s, ex) + "/" + str(body, "action") + "/" + str(result, "receiver_mobile")) == null) {
                JsonObject customer = new JsonObject();
                customer.addProperty("customer_mobile", chosen ? str(body, "customer_mobile") : str(result, "receiver_mobile"));
                customer.addProperty("customer_name", chosen ? str(body, "customer_name") : str(result, "receiver_name"));
                customers.add(customer);
            }
            // the other mobiles read on the waybill (ocr_code), each offered (and deletable) unless deleted
            java.util.regex.Matcher read = java.util.regex.Pattern.compile("(?<!\\d)1[3-9]\\d{9}(?!\\d)")
                    .matcher(chosen || str(body, "ocr_code") == null ? "" : str(body, "ocr_code"));
            java.util.Set<String> offered = new java.util.HashSet<>();
            offered.add(String.valueOf(str(result, "receiver_mobile")));
            while (read.find()) {
                if (offered.add(read.group()) && s.table("rural_ocr_deleted_mobiles")
                        .get(station(s, ex) + "/" + str(body, "action") + "/" + read.group()) == null) {
                    JsonObject customer = new JsonObject();
                    customer.addProperty("customer_mobile", read.group());
                    customer.addProperty("allow_del", true);
                    customers.add(customer);
                }
            }
            result.add("customer_info_list", customers);
        }
        ex.json(200, StationServer.ok(result));
    }

    /**
     * The scanned waybills (waybill_list) sent back with return_reason: each order found that is
     * neither signed nor returned moves to the "RETURN" column with the reason and is in
     * success_list; the others are in fail_list with their fail_reason.
     */
    private static void scanReturn(StationServer s, StationServer.Exchange ex) throws java.io.IOException {
        JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
        ex.json(200, StationServer.ok(eachScannedWaybill(s, body, false, order -> {
            String column = order == null ? null : str(order, "column_name");
            return order == null ? "运单号不存在" : signed(order) ? "已签收" : "RETURN".equals(column) ? "已退件" : null;
        }, (order, row) -> {
            order.addProperty("column_name", "RETURN");
            order.addProperty("return_reason", str(body, "return_reason"));
        })));
    }

    /**
     * The scanned waybills (waybill_list) moved to the shelf and layer of pick_code_part_list:
     * each order found and not signed gets the next free pick code on that layer
     * ("shelf-layer-number") and is in success_list with it; the others are in fail_list.
     */
    private static void scanTransfer(StationServer s, StationServer.Exchange ex) throws java.io.IOException {
        JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
        JsonArray parts = body.has("pick_code_part_list") ? body.getAsJsonArray("pick_code_part_list") : new JsonArray();
        String shelf = parts.size() > 0 ? parts.get(0).getAsString() : "";
        String layer = parts.size() > 1 ? parts.get(1).getAsString() : "";
        String prefix = layer.isEmpty() ? shelf + "-" : shelf + "-" + layer + "-";
        JsonObject result;
        synchronized (RuralEndpoints.class) {
            int highest = 0;
            for (JsonObject o : s.table("rural_orders").values()) {
                String code = str(o, "pick_code");
                if (code != null && code.startsWith(prefix)) {
                    highest = Math.max(highest, intOf(code.substring(prefix.length()), 0));
                }
            }
            final int[] next = {highest};
            result = eachScannedWaybill(s, body, true,
                    order -> order == null ? "运单号不存在" : shelf.isEmpty() ? "请先设置货架" : null,
                    (order, row) -> {
                        order.addProperty("pick_code", prefix + (++next[0]));
                        row.addProperty("pick_code", str(order, "pick_code"));
                    });
        }
        ex.json(200, StationServer.ok(result));
    }

    /**
     * The scanned waybills (waybill_list of tracking_number and shipping_code) signed to
     * signer_name: each order found and not yet signed moves to its signed column and is in success_list;
     * the others are in fail_list with their fail_reason.
     */
    private static void scanSign(StationServer s, StationServer.Exchange ex) throws java.io.IOException {
        JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
        ex.json(200, StationServer.ok(eachScannedWaybill(s, body, false,
                order -> order == null ? "运单号不存在" : signed(order) ? "已签收" : null,
                (order, row) -> {
                    order.addProperty("column_name", signedColumn(order));
                    order.addProperty("signer_name", str(body, "signer_name"));
                    addOperateLog(s, ex, str(order, "site_order_sn"), "sign", "签收", str(order, "column_name"), "签收人：" + str(body, "signer_name"), null);
                })));
    }

    /**
     * The scanned waybills of a scan upload (body's waybill_list of tracking_number and
     * shipping_code), each looked up among the orders (the last one with that tracking number and,
     * if sent, shipping_code; with notSigned, among those not signed). An order that refusal
     * gives a reason for (it gets null when no order was found) is in fail_list with that
     * fail_reason; the others are changed by action (under the order's lock, with the waybill's
     * answer row) and are in success_list with their site_order_sn. Answers the two lists.
     */
    private static JsonObject eachScannedWaybill(StationServer s, JsonObject body, boolean notSigned,
            java.util.function.Function<JsonObject, String> refusal,
            java.util.function.BiConsumer<JsonObject, JsonObject> action) {
        JsonArray waybills = body.has("waybill_list") ? body.getAsJsonArray("waybill_list") : new JsonArray();
        JsonArray success = new JsonArray();
        JsonArray fail = new JsonArray();
        for (int i = 0; i < waybills.size(); i++) {
            JsonObject item = waybills.get(i).getAsJsonObject();
            JsonObject order = null;
            for (JsonObject o : s.table("rural_orders").values()) {
                if (str(item, "tracking_number") != null && str(item, "tracking_number").equals(str(o, "tracking_number"))
                        && sameOrUnset(str(item, "shipping_code"), o, "shipping_code")
                        && !(notSigned && signed(o))) {
                    order = o;
                }
            }
            JsonObject row = item.deepCopy();
            String reason = refusal.apply(order);
            if (reason != null) {
                row.addProperty("fail_reason", reason);
                fail.add(row);
                continue;
            }
            synchronized (order) {
                action.accept(order, row);
                row.addProperty("site_order_sn", str(order, "site_order_sn"));
            }
            success.add(row);
        }
        JsonObject result = new JsonObject();
        result.add("success_list", success);
        result.add("fail_list", fail);
        return result;
    }

    /**
     * A scanned parcel (tracking_number) is looked up among the orders; its action (e.g. "arrive")
     * is recorded on it as last_action, the co-delivery site it departs to (depart_site_code) kept,
     * a shipping_code sent with it (the carrier picked by hand)
     * replaces the order's, and the order comes back with upload_success. An unknown number fails.
     */
    private static void scanAndUpload(StationServer s, StationServer.Exchange ex) throws java.io.IOException {
        JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
        String trackingNumber = str(body, "tracking_number");
        for (JsonObject order : s.table("rural_orders").values()) {
            if (trackingNumber == null || !trackingNumber.equals(str(order, "tracking_number"))) {
                continue;
            }
            JsonObject result;
            synchronized (order) {
                order.addProperty("last_action", str(body, "action"));
                if (str(body, "depart_site_code") != null) {
                    order.addProperty("depart_site_code", str(body, "depart_site_code"));
                }
                if (str(body, "shipping_code") != null) {
                    order.addProperty("shipping_code", str(body, "shipping_code"));
                    order.addProperty("shipping_name", str(body, "shipping_name"));
                }
                result = order.deepCopy();
            }
            result.addProperty("upload_success", true);
            ex.json(200, StationServer.ok(result));
            return;
        }
        ex.json(200, StationServer.fail(40004, "order not found"));
    }

    private static void sign(StationServer s, StationServer.Exchange ex) throws java.io.IOException {
        JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
        JsonArray items = body.has("package_manage_item_list") ? body.getAsJsonArray("package_manage_item_list") : new JsonArray();
        for (int i = 0; i < items.size(); i++) {
            JsonObject order = s.table("rural_orders").get(str(items.get(i).getAsJsonObject(), "site_order_sn"));
            if (order == null) {
                ex.json(200, StationServer.fail(40004, "order not found"));
                return;
            }
        }
        for (int i = 0; i < items.size(); i++) {
            JsonObject order = s.table("rural_orders").get(str(items.get(i).getAsJsonObject(), "site_order_sn"));
            synchronized (order) {
                order.addProperty("column_name", signedColumn(order));
                if (body.has("signer_name")) {
                    order.addProperty("signer_name", body.get("signer_name").getAsString());
                }
                if (str(items.get(i).getAsJsonObject(), "img_url") != null) {
                    // a photo sign: the picture taken of the parcel handed out
                    order.addProperty("sign_img_url", str(items.get(i).getAsJsonObject(), "img_url"));
                }
            }
            JsonObject log = addOperateLog(s, ex, str(items.get(i).getAsJsonObject(), "site_order_sn"), "sign", "签收", str(order, "column_name"),
                    body.has("signer_name") ? "签收人：" + body.get("signer_name").getAsString() : null,
                    str(items.get(i).getAsJsonObject(), "img_url"));
            String mobile = str(order, "receiver_mobile");
            if (mobile != null && mobile.length() > 4) {
                // the addressee's mobile the parcel was handed out to (package/identity/info shows it in full)
                log.addProperty("out_mobile", mobile);
                log.addProperty("out_mobile_text", "手机尾号" + mobile.substring(mobile.length() - 4));
            }
        }
        JsonObject result = new JsonObject();
        result.add("intercept_list", new JsonArray());
        ex.json(200, StationServer.ok(result));
    }

    /**
     * The rural home (init_page): the signed-in station's org (the account's org code and name),
     * and its modules from "rural_home_modules" (rows {module: top, operate, todo or bottom,
     * scene, desc, link_url, icon}), in key order; a top or todo module counts the orders in the
     * column its scene names, but 工单处理 (scene pendingTicketCount) the station's tickets still
     * "open" (table "tickets", by station_code), as home/agg's 待处理工单 counts them.
     */
    private static void initPage(StationServer s, StationServer.Exchange ex) throws java.io.IOException {
        JsonObject account = account(s, ex);
        if (account == null) {
            ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
            return;
        }
        JsonObject modules = new JsonObject();
        String[][] kinds = {{"top", "top_statistics_modules_v2"}, {"operate", "operate_modules"},
                {"todo", "todo_statistics_modules"}, {"bottom", "bottom_modules"}};
        for (String[] kind : kinds) {
            modules.add(kind[1], new JsonArray());
        }
        for (JsonObject row : inKeyOrder(s, "rural_home_modules")) {
            JsonObject module = row.deepCopy();
            for (String[] kind : kinds) {
                if (!kind[0].equals(str(module, "module"))) {
                    continue;
                }
                if ("top".equals(kind[0]) || "todo".equals(kind[0])) {
                    int count = 0;
                    for (JsonObject order : s.table("rural_orders").values()) {
                        if (str(module, "scene") != null && str(module, "scene").equals(str(order, "column_name"))) {
                            count++;
                        }
                    }
                    if ("pendingTicketCount".equals(str(module, "scene"))) {
                        count = (int) s.table("tickets").values().stream().filter(t -> String.valueOf(str(account, "org_code"))
                                .equals(str(t, "station_code")) && "open".equals(str(t, "status"))).count();
                    }
                    module.addProperty("count", String.valueOf(count));
                }
                modules.getAsJsonArray(kind[1]).add(module);
            }
        }
        JsonObject result = new JsonObject();
        result.add("page_modules", modules);
        result.add("org_info", stationOrg(account));
        ex.json(200, StationServer.ok(result));
    }

    /**
     * The lists' filter conditions: the carriers of the station's orders (package_shipping_list),
     * and the default time range, the last 30 days up to the day's end (package_time_select, 23:59:59
     * GMT+8 as the picker's days end), within the window the station may query: from its oldest
     * order's last action (if older) up to now.
     */
    private static void conditions(StationServer s, StationServer.Exchange ex) throws java.io.IOException {
        // each list led by 全部 (-1), the code's no filter
        JsonArray shipping = keptOptions(s, "shipping_code", "shipping_name");
        long oldest = Long.MAX_VALUE;
        for (JsonObject order : s.table("rural_orders").values()) {
            oldest = order.has("action_time") ? Math.min(oldest, longOf(order, "action_time")) : oldest;
        }
        long now = System.currentTimeMillis();
        JsonArray time = new JsonArray();
        time.add(entry(String.valueOf(now - 30L * 24 * 3600 * 1000), "defaultStartTime"));
        time.add(entry(String.valueOf(now - Math.floorMod(now + 8 * 3600 * 1000L, 24 * 3600 * 1000L) + 24 * 3600 * 1000L - 1000), "defaultEndTime"));
        time.add(entry("30", "dayRange"));
        time.add(entry(String.valueOf(Math.min(oldest, now - 30L * 24 * 3600 * 1000)), "maxStartTime"));
        time.add(entry(String.valueOf(now), "maxEndTime"));
        // the fail types a parcel is marked with (package_manage/fail), kept in "rural_fail_reasons" {code, desc}
        JsonArray failReasons = new JsonArray();
        for (JsonObject reason : inKeyOrder(s, "rural_fail_reasons")) {
            failReasons.add(entry(str(reason, "code"), str(reason, "desc")));
        }
        JsonArray dicts = new JsonArray();
        dicts.add(dict("package_shipping_list", shipping));
        dicts.add(dict("package_time_select", time));
        dicts.add(dict("fail_reason_list", failReasons));
        // 异常件's 操作类型: the operate types (track_status) its parcels keep, with their return_type_desc
        dicts.add(dict("return_status_list", keptOptions(s, "track_status", "return_type_desc")));
        // 更多's groups of the values the orders keep under the key page/query tests
        String[][] kept = {{"package_track_order_type", "track_order_type"}, {"package_retention_days", "retention_days"},
                {"package_properties_list", "package_property"}};
        for (String[] group : kept) {
            dicts.add(dict(group[0], keptOptions(s, group[1], group[1])));
        }
        // 通知状态 and 更多's yes/no groups: 全部, then the order's flag 0 and 1 as page/query tests it (filtered)
        String[][] flags = {{"package_notify_status", "未通知", "已通知"}, {"pick_code_list", "无", "有"},
                {"mobile_query_condition_type", "有", "无"}, {"package_print_tag", "未打印", "已打印"},
                {"sms_transfer_tag", "否", "是"}, {"mixed_scan", "否", "是"}};
        for (String[] group : flags) {
            JsonArray options = new JsonArray();
            options.add(entry("-1", "全部"));
            options.add(entry("0", group[1]));
            options.add(entry("1", group[2]));
            dicts.add(dict(group[0], options));
        }
        JsonObject result = new JsonObject();
        result.add("constant_dicts", dicts);
        ex.json(200, StationServer.ok(result));
    }

    /**
     * The shelf layers that hold parcels (orders in the cabinet, by the shelf and layer of their
     * pick code "shelf-layer-number"), with their stock, optionally one shelf (and layer) of
     * pick_code_part_list, a page of page_size.
     */
    private static void shelfLayers(StationServer s, StationServer.Exchange ex) throws java.io.IOException {
        JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
        JsonArray parts = body.has("pick_code_part_list") ? body.getAsJsonArray("pick_code_part_list") : new JsonArray();
        java.util.TreeMap<String, Integer> stock = new java.util.TreeMap<>();
        for (JsonObject order : s.table("rural_orders").values()) {
            String[] code = str(order, "pick_code") == null ? new String[0] : str(order, "pick_code").split("-");
            if (!"IN_CABINET".equals(str(order, "column_name")) || code.length < 3) {
                continue;
            }
            if (parts.size() == 2 && !onLayer(order, parts.get(0).getAsString(), parts.get(1).getAsString())) {
                continue;
            }
            stock.merge(code[0] + "-" + code[1], 1, Integer::sum);
        }
        List<JsonObject> rows = new ArrayList<>();
        for (Map.Entry<String, Integer> layer : stock.entrySet()) {
            String[] code = layer.getKey().split("-");
            JsonObject row = new JsonObject();
            row.addProperty("shelf_code", code[0]);
            row.addProperty("layer_no", code[1]);
            row.addProperty("stock_num", String.valueOf(layer.getValue()));
            rows.add(row);
        }
        int pageNo = body.has("page_no") ? body.get("page_no").getAsInt() : 1;
        int pageSize = body.has("page_size") ? body.get("page_size").getAsInt() : 20;
        JsonArray page = new JsonArray();
        for (int i = (pageNo - 1) * pageSize; i >= 0 && i < rows.size() && i < pageNo * pageSize; i++) {
            page.add(rows.get(i));
        }
        JsonObject result = new JsonObject();
        result.add("shelf_layer_list", page);
        result.addProperty("total", rows.size());
        result.addProperty("has_next", pageNo * pageSize < rows.size());
        ex.json(200, StationServer.ok(result));
    }

    /** Whether the order's pick code lies on the shelf and, unless layer is empty, the layer. */
    private static boolean onLayer(JsonObject order, String shelf, String layer) {
        String[] code = str(order, "pick_code") == null ? new String[0] : str(order, "pick_code").split("-");
        return code.length >= 2 && code[0].equals(shelf) && (layer.isEmpty() || code[1].equals(layer));
    }

    /** 全部 (-1), then each value the station's orders keep under key, described by their descKey, in code order. */
    private static JsonArray keptOptions(StationServer s, String key, String descKey) {
        java.util.TreeMap<String, String> kept = new java.util.TreeMap<>();
        for (JsonObject order : s.table("rural_orders").values()) {
            if (str(order, key) != null) {
                kept.put(str(order, key), str(order, descKey));
            }
        }
        JsonArray options = new JsonArray();
        options.add(entry("-1", "全部"));
        kept.forEach((code, desc) -> options.add(entry(code, desc)));
        return options;
    }

    /**
     * Whether the order passes each filter of 通知状态 and 更多 that the list sends (none or -1 is
     * none; codes joined by commas pass any): its addressee told by SMS (notify_status 1) or not,
     * a pick code (pick_code_type 1) or none, no mobile (receiver_mobile_is_empty 1) or one, and
     * its own fields of the other keys' names (unset reads 0).
     */
    private static boolean filtered(JsonObject order, Map<String, String> params) {
        Map<String, String> has = new java.util.HashMap<>();
        has.put("notify_status", longOf(order, "sms_count") > 0 ? "1" : "0");
        has.put("pick_code_type", str(order, "pick_code") == null || str(order, "pick_code").isEmpty() ? "0" : "1");
        has.put("receiver_mobile_is_empty", str(order, "receiver_mobile") == null || str(order, "receiver_mobile").isEmpty() ? "1" : "0");
        for (String key : new String[] {"track_order_type", "retention_days", "print_tag", "package_property",
                "sms_transfer_tag", "mixed_scan"}) {
            has.put(key, str(order, key) == null ? "0" : str(order, key));
        }
        for (Map.Entry<String, String> key : has.entrySet()) {
            String wanted = params.get(key.getKey());
            if (wanted != null && !wanted.isEmpty() && !"-1".equals(wanted)
                    && !java.util.Arrays.asList(wanted.split(",")).contains(key.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static JsonObject entry(String code, String desc) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("desc", desc);
        return o;
    }

    private static JsonObject dict(String type, JsonArray items) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.add("constant_dict_info_list", items);
        return o;
    }

    /** An order by its site order number (the form field idKey), with its buttons and its operate logs, newest first. */
    private static void detail(StationServer s, StationServer.Exchange ex, String idKey, String field) throws java.io.IOException {
        JsonObject order = s.table("rural_orders").get(ex.params().get(idKey));
        if (order == null) {
            ex.json(200, StationServer.fail(40004, "order not found"));
            return;
        }
        JsonObject result = new JsonObject();
        synchronized (order) {
            result.add(field, withButtons(s, order));
            JsonObject light = str(order, "light_sn") == null ? null : s.table("rural_lights").get(str(order, "light_sn"));
            if (light != null) {
                result.addProperty("light_sn", str(order, "light_sn"));
                result.addProperty("light_content", str(light, "content"));
            }
        }
        JsonArray logs = new JsonArray();
        for (JsonObject log : operateLogs(s, ex.params().get(idKey))) {
            logs.add(log);
        }
        result.add("logs", logs);
        ex.json(200, StationServer.ok(result));
    }

    private static final java.util.concurrent.atomic.AtomicLong LOG_IDS = new java.util.concurrent.atomic.AtomicLong(100);

    /**
     * Records an operate log of the order ("rural_operate_logs", by log_id): the action done, the
     * status it left the order in, a content line, the station's site code, the time, and the
     * picture taken for it (imgUrl, if any; for a sign without one, its place) in image_info_list.
     */
    private static JsonObject addOperateLog(StationServer s, StationServer.Exchange ex, String siteOrderSn, String actionType,
            String actionTypeDesc, String status, String content, String imgUrl) {
        long id = LOG_IDS.incrementAndGet();
        JsonObject log = new JsonObject();
        log.addProperty("log_id", id);
        log.addProperty("unique_id", String.valueOf(id));
        log.addProperty("site_order_sn", siteOrderSn);
        log.addProperty("site_code", station(s, ex));
        log.addProperty("action_type", actionType);
        log.addProperty("action_type_desc", actionTypeDesc);
        log.addProperty("site_order_status", status);
        log.addProperty("content", content);
        log.addProperty("gmt_create", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
        JsonArray images = new JsonArray();
        if (imgUrl != null) {
            JsonObject image = new JsonObject();
            image.addProperty("image_id", "IMG" + id);
            image.addProperty("image_url", imgUrl);
            images.add(image);
        } else if ("sign".equals(actionType)) {
            // a sign without its photo keeps the photo's place (no image_url yet): the detail's
            // log offers to upload it (action/upload/img by this image_id)
            JsonObject image = new JsonObject();
            image.addProperty("image_id", "IMG" + id);
            images.add(image);
        }
        log.addProperty("show_img", images.size() > 0);
        log.add("image_info_list", images);
        s.table("rural_operate_logs").put(String.valueOf(id), log);
        return log;
    }

    /** Copies of the order's operate logs, newest first. */
    private static List<JsonObject> operateLogs(StationServer s, String siteOrderSn) {
        List<JsonObject> logs = new ArrayList<>();
        for (JsonObject log : s.table("rural_operate_logs").values()) {
            if (siteOrderSn != null && siteOrderSn.equals(str(log, "site_order_sn"))) {
                logs.add(log.deepCopy());
            }
        }
        logs.sort((a, b) -> Long.compare(longOf(b, "log_id"), longOf(a, "log_id")));
        return logs;
    }

    /** A log's picture as the image review shows it: its address and, as watermark lines, the log's time, action and content. */
    private static JsonObject watermarkImage(JsonObject log, JsonObject image) {
        JsonObject picture = new JsonObject();
        picture.addProperty("image_id", str(image, "image_id"));
        picture.addProperty("watermark_url", str(image, "image_url"));
        picture.addProperty("site_order_sn", str(log, "site_order_sn"));
        JsonArray lines = new JsonArray();
        lines.add(str(log, "gmt_create"));
        lines.add(str(log, "action_type_desc"));
        if (str(log, "content") != null) {
            lines.add(str(log, "content"));
        }
        picture.add("water_mark_content_list", lines);
        return picture;
    }

    private static void watermarkAnswer(StationServer.Exchange ex, JsonArray images, String actionType) throws java.io.IOException {
        if (images.size() == 0) {
            ex.json(200, StationServer.fail(40004, "暂无照片"));
            return;
        }
        JsonObject result = new JsonObject();
        result.add("image_info_list", images);
        result.addProperty("action_type", actionType);
        ex.json(200, StationServer.ok(result));
    }

    private static final java.util.concurrent.atomic.AtomicLong INVCK_IDS = new java.util.concurrent.atomic.AtomicLong(0);

    /**
     * The station's open inventory check ("rural_invck_orders", by site_invck_order_sn; one is
     * started when it has none open), switched to type (10 the whole stock, 20 one shelf and layer
     * of parts) when type is given, with its counts: the parcels in the cabinet in its range
     * (stock_num), those not counted yet (shelf_num, for a shelf), those counted (scan_num) and
     * those counted that are not in the cabinet there (outer_num).
     */
    private static JsonObject currentInvck(StationServer s, StationServer.Exchange ex, Integer type, JsonArray parts) {
        String station = station(s, ex);
        JsonObject invck = null;
        synchronized (RuralEndpoints.class) {
            for (JsonObject row : s.table("rural_invck_orders").values()) {
                if (station.equals(str(row, "site_code")) && "OPEN".equals(str(row, "status"))) {
                    invck = row;
                }
            }
            if (invck == null) {
                invck = new JsonObject();
                String sn = "SINV" + INVCK_IDS.incrementAndGet();
                invck.addProperty("site_invck_order_sn", sn);
                invck.addProperty("invck_order_sn", sn);
                invck.addProperty("site_code", station);
                invck.addProperty("status", "OPEN");
                invck.addProperty("invck_type", 10);
                s.table("rural_invck_orders").put(sn, invck);
            }
        }
        JsonObject result;
        synchronized (invck) {
            if (type != null) {
                invck.addProperty("invck_type", type);
                invck.addProperty("shelf_code", type == 20 && parts.size() > 0 ? parts.get(0).getAsString() : "");
                invck.addProperty("layer_no", type == 20 && parts.size() > 1 ? parts.get(1).getAsString() : "");
            }
            result = invck.deepCopy();
        }
        int uncounted = invckOrders(s, result, 20).size();
        result.addProperty("stock_num", invckOrders(s, result, 40).size());
        result.addProperty("scan_num", invckOrders(s, result, 10).size());
        result.addProperty("outer_num", invckOrders(s, result, 30).size());
        result.addProperty("shelf_num", result.get("invck_type").getAsInt() == 20 ? uncounted : 0);
        return result;
    }

    /**
     * The orders of an inventory check (whole stock, or its shelf and layer) in one of the detail
     * tabs' states: 10 counted, 20 in the cabinet not counted yet, 40 in the cabinet (its stock),
     * 30 counted but not in the cabinet (or, on a shelf, counted there but not on it: invck_place);
     * an order counted in a check (invck_order_sn) counts in that one only.
     */
    private static List<JsonObject> invckOrders(StationServer s, JsonObject invck, int state) {
        boolean shelf = invck.has("invck_type") && invck.get("invck_type").getAsInt() == 20;
        String shelfCode = String.valueOf(str(invck, "shelf_code"));
        String layerNo = String.valueOf(str(invck, "layer_no"));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject order : newestFirst(s)) {
            boolean inRange = !shelf || onLayer(order, shelfCode, layerNo);
            boolean inStock = inRange && "IN_CABINET".equals(str(order, "column_name"));
            boolean counted = Boolean.parseBoolean(str(order, "invck_checked"))
                    && sameOrUnset(str(order, "invck_order_sn"), invck, "invck_order_sn")
                    && (inRange || (shelfCode + "-" + layerNo).equals(str(order, "invck_place")));
            if (state == 10 ? counted : state == 20 ? inStock && !counted : state == 40 ? inStock : counted && !inStock) {
                rows.add(order);
            }
        }
        return rows;
    }

    /**
     * Orders (in the given column, if any), newest first, whose fields contain the value sent
     * under each of the given keys that the request holds.
     */
    private static List<JsonObject> matching(StationServer s, Map<String, String> params, String column, String... keys) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject order : newestFirst(s)) {
            if (column != null && !column.equals(str(order, "column_name"))) {
                continue;
            }
            boolean match = true;
            for (String key : keys) {
                String wanted = params.get(key);
                if (wanted != null && !wanted.isEmpty() && !contains(order, key, wanted)) {
                    match = false;
                }
            }
            if (match) {
                rows.add(order);
            }
        }
        return rows;
    }

    /**
     * A copy of the order with its status (its column) and the buttons of that state: one out for
     * delivery or held can be signed, also by photo, and one in the cabinet by scanning its pickup;
     * one signed by photo shows its photo. One in the cabinet can also have its light bound (or,
     * bound, flashed and unbound), be signed on behalf, marked failed, returned, its addressee
     * told, edited and its label printed; one out for delivery put in the cabinet or marked
     * failed; one returned, failed or signed on behalf put back in.
     */
    private static JsonObject withButtons(StationServer s, JsonObject order) {
        JsonObject copy;
        synchronized (order) {
            copy = order.deepCopy();
        }
        JsonArray buttons = new JsonArray();
        String column = str(copy, "column_name");
        copy.addProperty("site_order_status", column);
        // a failed order names its type: the fail_code package_manage/fail stored, by "rural_fail_reasons"
        if (failType(s, str(copy, "fail_code")) != null) {
            copy.addProperty("fail_tag_desc", failType(s, str(copy, "fail_code")));
        }
        boolean failed = column != null && column.startsWith("FAIL_");
        if ("SEND".equals(column) || "IN_CABINET".equals(column) || "SIGN_ON_BEHALF".equals(column) || failed) {
            JsonObject sign = new JsonObject();
            sign.addProperty("type", "sign");
            sign.addProperty("desc", "签收");
            buttons.add(sign);
            buttons.add(button("signByPhoto", "拍照签收"));
        }
        if ("IN_CABINET".equals(column) || "FAIL_IN_CABINET".equals(column)) {
            buttons.add(button("signScan", "扫码签收"));
        }
        if (signed(copy) && str(copy, "sign_img_url") != null) {
            buttons.add(button("watermarkImage", "查看照片"));
        }
        if ("IN_CABINET".equals(column) && str(copy, "fail_code") == null) {
            if (str(copy, "light_sn") == null) {
                buttons.add(button("bindLight", "绑定灯条"));
            } else {
                buttons.add(button("lightFlash", "亮灯"));
                buttons.add(button("unbindLight", "解绑灯条"));
            }
            buttons.add(button("signOnBehalf", "代签"));
            buttons.add(button("fail", "异常"));
            buttons.add(button("return", "退回"));
            buttons.add(button("sendNotice", "发送通知"));
            buttons.add(button("modify", "修改"));
            buttons.add(button("printLabel", "打印"));
        }
        if ("SEND".equals(column)) {
            buttons.add(button("inCabinet", "入库"));
            buttons.add(button("fail", "异常"));
        }
        if ("RETURN".equals(column) || "SIGN_ON_BEHALF".equals(column) || failed) {
            buttons.add(button("reInCabinet", "重新入库"));
        }
        // coloured as the app's buttons: the first (its main action, drawn rightmost) white on the rural blue, the others dark on white with a grey edge
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).getAsJsonObject().addProperty("text_color", i == 0 ? "#FFFFFFFF" : "#FF333333");
            buttons.get(i).getAsJsonObject().addProperty("bg_color", i == 0 ? "#FF2D72D9" : "#FFFFFFFF");
            buttons.get(i).getAsJsonObject().addProperty("border_color", i == 0 ? "#FF2D72D9" : "#FFCCCCCC");
        }
        copy.add("button_list", buttons);
        return copy;
    }

    private static JsonObject button(String type, String desc) {
        JsonObject button = new JsonObject();
        button.addProperty("type", type);
        button.addProperty("desc", desc);
        return button;
    }

    /** The rows of a table in the order of their keys. */
    private static java.util.Collection<JsonObject> inKeyOrder(StationServer s, String table) {
        return new java.util.TreeMap<>(s.table(table)).values();
    }

    /** The pick-code rules as the rule lists answer them: copies, in the order given, as sequence_rule_list. */
    private static JsonObject sequenceRuleList(Iterable<JsonObject> rules) {
        JsonArray list = new JsonArray();
        for (JsonObject rule : rules) {
            list.add(rule.deepCopy());
        }
        JsonObject result = new JsonObject();
        result.add("sequence_rule_list", list);
        return result;
    }

    private static boolean contains(JsonObject order, String key, String wanted) {
        return str(order, key) != null && str(order, key).contains(wanted);
    }

    private static List<JsonObject> newestFirst(StationServer s) {
        List<JsonObject> rows = new ArrayList<>(s.table("rural_orders").values());
        rows.sort((a, b) -> Long.compare(longOf(b, "action_time"), longOf(a, "action_time")));
        return rows;
    }

    /** Whether the order's last action (action_time) lies within the start_time..end_time sent, if any ("-1" or none: no bound). */
    private static boolean inRange(Map<String, String> params, JsonObject order) {
        return !order.has("action_time") || longOf(order, "action_time") >= timeOf(params.get("start_time"), Long.MIN_VALUE)
                && longOf(order, "action_time") <= timeOf(params.get("end_time"), Long.MAX_VALUE);
    }

    /** A time sent in milliseconds, or the fallback when none (or "-1") is sent. */
    private static long timeOf(String value, long fallback) {
        try {
            return value != null && Long.parseLong(value) >= 0 ? Long.parseLong(value) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean sameOrUnset(String wanted, JsonObject order, String key) {
        return wanted == null || wanted.isEmpty() || wanted.equals(str(order, key));
    }

    /** One page (page_no from 1, page_size) of rows under the given field, with the total. */
    private static JsonObject page(StationServer s, Map<String, String> params, List<JsonObject> rows, String field) {
        int pageNo = intOf(params.get("page_no"), 1);
        int pageSize = intOf(params.get("page_size"), 20);
        JsonArray page = new JsonArray();
        for (int i = (pageNo - 1) * pageSize; i >= 0 && i < rows.size() && i < pageNo * pageSize; i++) {
            page.add(withButtons(s, rows.get(i)));
        }
        JsonObject result = new JsonObject();
        result.addProperty("total", String.valueOf(rows.size()));
        result.add(field, page);
        return result;
    }

    /** A signed order stands in "SIGN" (signed on delivery, 派件管理's 已签收) or "OUT_CABINET" (signed at the station, 入库管理's 已出库). */
    private static boolean signed(JsonObject order) {
        return "SIGN".equals(str(order, "column_name")) || "OUT_CABINET".equals(str(order, "column_name"));
    }

    /** The column an order moves to when signed: "SIGN" if it was out for delivery (also failed so), else "OUT_CABINET". */
    private static String signedColumn(JsonObject order) {
        return String.valueOf(str(order, "column_name")).endsWith("SEND") ? "SIGN" : "OUT_CABINET";
    }

    /** The name of a fail type (its desc in "rural_fail_reasons"), or null for a code not listed there. */
    private static String failType(StationServer s, String code) {
        for (JsonObject reason : s.table("rural_fail_reasons").values()) {
            if (code != null && code.equals(str(reason, "code"))) {
                return str(reason, "desc");
            }
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static long longOf(JsonObject o, String key) {
        try {
            return o.has(key) ? o.get(key).getAsLong() : 0L;
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    private static int intOf(String value, int fallback) {
        try {
            return value != null ? Integer.parseInt(value) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // ---- inventory check (tile 盘点): a waybill counted in the station's open check is marked
    // invck_checked on its order with the check's invck_order_sn (and invck_place, the shelf-layer
    // counted in shelf mode, "" for the whole stock); its delete takes the mark off; the check's details list its orders by tab
    // state; a batch sign signs the chosen uncounted parcels; a re-check starts the count anew.

    private static void installInventoryCheck(final StationServer s) {
        s.route("POST", "/logistics/codelivery/invck/v2/upload", ex -> countWaybill(s, ex, true));
        s.route("POST", "/logistics/codelivery/invck/v2/del", ex -> countWaybill(s, ex, false));
        s.route("POST", "/logistics/codelivery/invck/v2/detail", ex -> {
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            JsonObject invck = str(body, "invck_order_sn") == null || str(body, "invck_order_sn").isEmpty()
                    ? currentInvck(s, ex, null, null) : s.table("rural_invck_orders").get(str(body, "invck_order_sn"));
            if (invck == null) {
                ex.json(200, StationServer.fail(40004, "盘点单不存在"));
                return;
            }
            synchronized (invck) {
                invck = invck.deepCopy();
            }
            JsonArray parts = body.has("pick_code_part_list") ? body.getAsJsonArray("pick_code_part_list") : new JsonArray();
            List<JsonObject> rows = invckOrders(s, invck, body.has("invck_status") ? body.get("invck_status").getAsInt() : 10);
            // a shelf (and layer) searched on the page narrows the list
            rows.removeIf(order -> parts.size() > 0 && !onLayer(order, parts.get(0).getAsString(),
                    parts.size() > 1 && !parts.get(1).isJsonNull() ? parts.get(1).getAsString() : ""));
            int pageNo = body.has("page_no") ? body.get("page_no").getAsInt() : 1;
            int pageSize = body.has("page_size") ? body.get("page_size").getAsInt() : 20;
            JsonArray page = new JsonArray();
            for (int i = (pageNo - 1) * pageSize; i >= 0 && i < rows.size() && i < pageNo * pageSize; i++) {
                JsonObject order = rows.get(i);
                JsonObject item = new JsonObject();
                synchronized (order) {
                    for (String key : new String[] {"site_order_sn", "tracking_number", "shipping_code", "shipping_name", "pick_code"}) {
                        item.addProperty(key, str(order, key));
                    }
                }
                page.add(item);
            }
            JsonObject info = new JsonObject();
            info.addProperty("invck_order_sn", str(invck, "invck_order_sn"));
            info.addProperty("invck_order_status", "OPEN".equals(str(invck, "status")) ? 10 : 20);
            info.addProperty("invck_type", invck.has("invck_type") ? invck.get("invck_type").getAsInt() : 10);
            info.addProperty("shelf_code", str(invck, "shelf_code"));
            info.addProperty("stock_num", String.valueOf(invckOrders(s, invck, 40).size()));
            info.addProperty("scan_num", String.valueOf(invckOrders(s, invck, 10).size()));
            info.addProperty("outer_num", String.valueOf(invckOrders(s, invck, 30).size()));
            JsonObject result = new JsonObject();
            result.add("invck_order", info);
            result.add("detail_list", page);
            result.addProperty("has_next", pageNo * pageSize < rows.size());
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/logistics/codelivery/invck/v2/batch_sign", ex -> {
            // the chosen parcels not found in the count are signed as handed out
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            JsonArray items = body.has("package_manage_item_list") ? body.getAsJsonArray("package_manage_item_list") : new JsonArray();
            for (int i = 0; i < items.size(); i++) {
                JsonObject order = s.table("rural_orders").get(str(items.get(i).getAsJsonObject(), "site_order_sn"));
                if (order == null || signed(order)) {
                    ex.json(200, StationServer.fail(40004, "包裹不存在或已签收"));
                    return;
                }
            }
            for (int i = 0; i < items.size(); i++) {
                String sn = str(items.get(i).getAsJsonObject(), "site_order_sn");
                JsonObject order = s.table("rural_orders").get(sn);
                synchronized (order) {
                    order.addProperty("column_name", signedColumn(order));
                }
                addOperateLog(s, ex, sn, "sign", "签收", str(order, "column_name"), "盘点批量签收", null);
            }
            ex.json(200, StationServer.ok(null));
        });
        s.route("POST", "/logistics/codelivery/invck/v2/re_invck", ex -> {
            // the open check is closed (its counts stay with it); a new one starts in the same mode
            String station = station(s, ex);
            Integer type = null;
            JsonArray parts = new JsonArray();
            synchronized (RuralEndpoints.class) {
                for (JsonObject row : s.table("rural_invck_orders").values()) {
                    if (station.equals(str(row, "site_code")) && "OPEN".equals(str(row, "status"))) {
                        row.addProperty("status", "FINISHED");
                        type = row.get("invck_type").getAsInt();
                        parts.add(String.valueOf(str(row, "shelf_code")));
                        parts.add(String.valueOf(str(row, "layer_no")));
                    }
                }
            }
            ex.json(200, StationServer.ok(currentInvck(s, ex, type, parts)));
        });
    }

    /**
     * A waybill (tracking_number, shipping_code) counted in the station's open check (or, with
     * counted false, its count taken back): its order is marked, in shelf mode (invck_type 20)
     * with the shelf-layer of pick_code_part_list; the answer is the check with its counts. An
     * unknown waybill is refused.
     */
    private static void countWaybill(StationServer s, StationServer.Exchange ex, boolean counted) throws java.io.IOException {
        JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
        JsonObject order = null;
        for (JsonObject o : s.table("rural_orders").values()) {
            if (str(body, "tracking_number") != null && str(body, "tracking_number").equals(str(o, "tracking_number"))
                    && sameOrUnset(str(body, "shipping_code"), o, "shipping_code")
                    && (order == null || signed(order))) {
                order = o;
            }
        }
        if (order == null) {
            ex.json(200, StationServer.fail(40004, "运单号不存在"));
            return;
        }
        JsonArray parts = body.has("pick_code_part_list") ? body.getAsJsonArray("pick_code_part_list") : new JsonArray();
        boolean shelf = body.has("invck_type") && body.get("invck_type").getAsInt() == 20 && parts.size() > 1;
        String sn = str(currentInvck(s, ex, null, null), "invck_order_sn");
        synchronized (order) {
            if (counted) {
                order.addProperty("invck_checked", true);
                order.addProperty("invck_order_sn", sn);
                order.addProperty("invck_place", shelf ? parts.get(0).getAsString() + "-" + parts.get(1).getAsString() : "");
            } else {
                order.remove("invck_checked");
                order.remove("invck_order_sn");
                order.remove("invck_place");
            }
        }
        ex.json(200, StationServer.ok(currentInvck(s, ex, null, null)));
    }

    // ---- a card's or a detail's buttons on the station's orders (package_manage_item_list of
    // site_order_sn): returned with a reason, marked failed with a fail code, signed on behalf,
    // put (back) in the cabinet, their labels printed, their addressees told by SMS; each change
    // records an operate log. An order edit starts from the order's editable fields.

    private static void installPackageManage(final StationServer s) {
        s.route("POST", "/logistics/codelivery/package_manage/return", ex -> {
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            manageOrders(s, ex, body, order -> signed(order) ? "已签收" : "RETURN".equals(str(order, "column_name")) ? "已退件" : null,
                    order -> {
                        order.addProperty("column_name", "RETURN");
                        order.addProperty("return_reason", str(body, "return_reason"));
                        return new String[] {"return", "退回", "RETURN", "退回原因：" + str(body, "return_reason")};
                    });
        });
        s.route("POST", "/logistics/codelivery/package_manage/fail", ex -> {
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            // a failed parcel leaves its column for the failed one (FAIL_IN_SEND, FAIL_IN_CABINET); the log names the type
            manageOrders(s, ex, body, order -> signed(order) ? "已签收"
                    : String.valueOf(str(order, "column_name")).startsWith("FAIL_") ? "已标记异常" : null, order -> {
                order.addProperty("fail_code", str(body, "fail_code"));
                order.addProperty("column_name", "SEND".equals(str(order, "column_name")) ? "FAIL_IN_SEND" : "FAIL_IN_CABINET");
                String code = str(body, "fail_code");
                String type = failType(s, code) == null ? code : failType(s, code);
                return new String[] {"fail", "异常", str(order, "column_name"), "异常类型：" + type};
            });
        });
        s.route("POST", "/logistics/codelivery/package_manage/sign_on_behalf", ex -> {
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            manageOrders(s, ex, body, order -> signed(order) ? "已签收" : null, order -> {
                order.addProperty("column_name", "SIGN_ON_BEHALF");
                if (str(body, "signer_name") != null) {
                    order.addProperty("signer_name", str(body, "signer_name"));
                }
                return new String[] {"signOnBehalf", "代签", "SIGN_ON_BEHALF", str(body, "signer_name") == null ? null : "代签人：" + str(body, "signer_name")};
            });
        });
        s.route("POST", "/logistics/codelivery/package_manage/in_cabinet", ex -> {
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            manageOrders(s, ex, body, order -> signed(order) ? "已签收"
                    : "IN_CABINET".equals(str(order, "column_name")) ? "已入库" : null, order -> {
                        order.addProperty("column_name", "IN_CABINET");
                        if (str(body, "operate_org_code") != null) {
                            order.addProperty("site_code", str(body, "operate_org_code"));
                        }
                        return new String[] {"inCabinet", "入库", "IN_CABINET", null};
                    });
        });
        s.route("POST", "/logistics/codelivery/package_manage/re_in_cabinet", ex -> {
            // a parcel out of the cabinet (returned, failed, signed on behalf) goes back in
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            JsonObject item = new JsonObject();
            item.addProperty("site_order_sn", str(body, "site_order_sn"));
            JsonArray items = new JsonArray();
            items.add(item);
            body.add("package_manage_item_list", items);
            manageOrders(s, ex, body, order -> "IN_CABINET".equals(str(order, "column_name")) ? "已在库中" : null, order -> {
                order.addProperty("column_name", "IN_CABINET");
                order.remove("fail_code");
                return new String[] {"reInCabinet", "重新入库", "IN_CABINET", null};
            });
        });
        s.route("POST", "/logistics/codelivery/package_manage/print", ex -> {
            // each order's label as the printer path unpacks it (PrintUtils.gunzipBase64): TSPL commands, gzipped, Base64
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            JsonArray items = body.has("package_manage_item_list") ? body.getAsJsonArray("package_manage_item_list") : new JsonArray();
            JsonArray data = new JsonArray();
            for (int i = 0; i < items.size(); i++) {
                JsonObject order = s.table("rural_orders").get(str(items.get(i).getAsJsonObject(), "site_order_sn"));
                if (order == null) {
                    ex.json(200, StationServer.fail(40004, "包裹不存在"));
                    return;
                }
                String label;
                synchronized (order) {
                    label = "SIZE 60 mm,40 mm\r\nCLS\r\nTEXT 20,20,\"3\",0,2,2,\"" + String.valueOf(str(order, "pick_code"))
                            + "\"\r\nBARCODE 20,110,\"128\",80,1,0,2,2,\"" + str(order, "tracking_number") + "\"\r\nPRINT 1\r\n";
                }
                java.io.ByteArrayOutputStream packed = new java.io.ByteArrayOutputStream();
                try (java.util.zip.GZIPOutputStream gzip = new java.util.zip.GZIPOutputStream(packed)) {
                    gzip.write(label.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
                JsonObject row = new JsonObject();
                row.addProperty("site_order_sn", str(order, "site_order_sn"));
                row.addProperty("print_data", java.util.Base64.getEncoder().encodeToString(packed.toByteArray()));
                data.add(row);
            }
            JsonObject result = new JsonObject();
            result.add("data_list", data);
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/logistics/codelivery/sms/send", ex -> {
            // the addressees of the orders named (site_order_sns) are told their parcels wait
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            JsonArray sns = body.has("site_order_sns") ? body.getAsJsonArray("site_order_sns") : new JsonArray();
            JsonArray items = new JsonArray();
            for (int i = 0; i < sns.size(); i++) {
                JsonObject item = new JsonObject();
                item.add("site_order_sn", sns.get(i));
                items.add(item);
            }
            body.add("package_manage_item_list", items);
            manageOrders(s, ex, body, order -> str(order, "receiver_mobile") == null ? "收件人手机号为空" : null, order -> {
                order.addProperty("sms_count", longOf(order, "sms_count") + 1);
                return new String[] {"sendNotice", "发送通知", str(order, "column_name"), "短信已发送至" + str(order, "receiver_mobile")};
            });
        });
        s.route("POST", "/logistics/codelivery/package/modify/detail", ex -> {
            JsonObject order = s.table("rural_orders").get(ex.params().get("site_order_sn"));
            if (order == null) {
                ex.json(200, StationServer.fail(40004, "包裹不存在"));
                return;
            }
            JsonObject result = new JsonObject();
            synchronized (order) {
                result.addProperty("site_order_sn", str(order, "site_order_sn"));
                result.addProperty("way_bill_code", str(order, "tracking_number"));
                result.addProperty("wp_code", str(order, "shipping_code"));
                result.addProperty("wp_name", str(order, "shipping_name"));
                result.addProperty("customer_name", str(order, "receiver_name"));
                result.addProperty("mobile", str(order, "receiver_mobile"));
                result.addProperty("remark", str(order, "remark"));
                result.addProperty("new_package_type", order.has("new_package_type") ? order.get("new_package_type").getAsInt() : 1);
                // the carrier can be changed until the parcel is signed
                result.addProperty("can_modify_sp", !signed(order));
            }
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/logistics/codelivery/setting/shipping/list", ex -> {
            // the edit's carriers to pick from: the station's carriers ("rural_shippings"), by code
            JsonArray list = new JsonArray();
            for (JsonObject carrier : inKeyOrder(s, "rural_shippings")) {
                JsonObject wp = new JsonObject();
                wp.addProperty("wp_code", str(carrier, "shipping_code"));
                wp.addProperty("wp_name", str(carrier, "shipping_name"));
                wp.addProperty("icon", str(carrier, "icon"));
                list.add(wp);
            }
            ex.json(200, StationServer.ok(list));
        });
    }

    /** An order's edit (package_manage/modify by site_order_sn): its receiver, mobile, carrier and remark as sent. */
    static void modifyOrder(StationServer s, StationServer.Exchange ex, Map<String, String> params) throws java.io.IOException {
        JsonObject order = s.table("rural_orders").get(params.get("site_order_sn"));
        String[][] fields = {{"user_name", "receiver_name"}, {"mobile", "receiver_mobile"}, {"wp_code", "shipping_code"},
                {"wp_name", "shipping_name"}, {"remark", "remark"}};
        synchronized (order) {
            for (String[] f : fields) {
                if (params.containsKey(f[0])) {
                    order.addProperty(f[1], params.get(f[0]));
                }
            }
        }
        addOperateLog(s, ex, str(order, "site_order_sn"), "modify", "修改", str(order, "column_name"), null, null);
        ex.json(200, StationServer.ok(null));
    }

    /**
     * The orders of package_manage_item_list, all found and none refused (refusal's reason, the
     * first one answered), each changed by action (under its lock), which answers the operate
     * log to record: action type, its text, the status left and a content line.
     */
    private static void manageOrders(StationServer s, StationServer.Exchange ex, JsonObject body,
            java.util.function.Function<JsonObject, String> refusal,
            java.util.function.Function<JsonObject, String[]> action) throws java.io.IOException {
        JsonArray items = body.has("package_manage_item_list") ? body.getAsJsonArray("package_manage_item_list") : new JsonArray();
        List<JsonObject> orders = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            JsonObject order = s.table("rural_orders").get(str(items.get(i).getAsJsonObject(), "site_order_sn"));
            String reason = order == null ? "包裹不存在" : refusal.apply(order);
            if (reason != null) {
                ex.json(200, StationServer.fail(40004, reason));
                return;
            }
            orders.add(order);
        }
        if (orders.isEmpty()) {
            ex.json(200, StationServer.fail(40000, "请选择包裹"));
            return;
        }
        for (JsonObject order : orders) {
            String[] log;
            synchronized (order) {
                log = action.apply(order);
                order.addProperty("action_time", System.currentTimeMillis());
            }
            addOperateLog(s, ex, str(order, "site_order_sn"), log[0], log[1], log[2], log[3], null);
        }
        ex.json(200, StationServer.ok(new JsonObject()));
    }

    // ---- the return lists: delayed-tracking parcels returned at once (moved to "RETURN", no
    // longer delayed); failed return pushes pushed again (push_status 10, the failure cleared)
    // or removed from the list (no push_status).

    private static void installReturnLists(final StationServer s) {
        s.route("POST", "/logistics/codelivery/action/track_delay/immediate_return", ex -> {
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            JsonArray ids = body.has("unique_id_list") ? body.getAsJsonArray("unique_id_list") : new JsonArray();
            JsonArray items = new JsonArray();
            for (JsonElement id : ids) {
                JsonObject item = new JsonObject();
                item.add("site_order_sn", id);
                items.add(item);
            }
            body.add("package_manage_item_list", items);
            manageOrders(s, ex, body, order -> Boolean.parseBoolean(str(order, "track_delay")) ? null : "包裹不在延迟列表中", order -> {
                order.addProperty("column_name", "RETURN");
                order.addProperty("track_delay", false);
                return new String[] {"return", "退回", "RETURN", "轨迹延迟，立即退回"};
            });
        });
        s.route("POST", "/logistics/codelivery/action/return_fail/retry", ex -> {
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            JsonArray ids = body.has("retry_list") ? body.getAsJsonArray("retry_list") : new JsonArray();
            boolean retry = "10".equals(str(body, "operate_type"));
            JsonArray items = new JsonArray();
            for (JsonElement id : ids) {
                JsonObject item = new JsonObject();
                item.add("site_order_sn", id);
                items.add(item);
            }
            body.add("package_manage_item_list", items);
            manageOrders(s, ex, body, order -> order.has("push_status") ? null : "包裹不在退回失败列表中", order -> {
                if (retry) {
                    order.addProperty("push_status", 10);
                } else {
                    order.remove("push_status");
                }
                order.remove("fail_reason");
                return new String[] {"returnRetry", retry ? "重新推送" : "移除", str(order, "column_name"), null};
            });
        });
    }

    // ---- a card's or a detail's light and order actions: a parcel's light bar (light_sn, one
    // parcel a light; the lights the station has in "rural_lights" by light_sn, with their text)
    // bound, flashed and unbound; an other site's delivery order (delivery_order_sn) in detail; the
    // mobile an operate log's pickup was checked with; a carrier changed on a scanned waybill; an
    // OCR mobile no longer offered for a waybill ("rural_ocr_deleted_mobiles"); photos uploaded
    // for an order's operate log (by image_id) or as a new log of the action.

    private static void installOrderActions(final StationServer s) {
        s.route("POST", "/logistics/codelivery/light/bind", ex -> {
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            String lightSn = str(body, "light_sn");
            JsonObject order = s.table("rural_orders").get(str(body, "site_order_sn"));
            if (order == null) {
                ex.json(200, StationServer.fail(40004, "包裹不存在"));
                return;
            }
            if (lightSn == null || lightSn.isEmpty() || s.table("rural_lights").get(lightSn) == null) {
                ex.json(200, StationServer.fail(40004, "灯条不存在"));
                return;
            }
            for (JsonObject other : s.table("rural_orders").values()) {
                if (other != order && lightSn.equals(str(other, "light_sn"))) {
                    ex.json(200, StationServer.fail(40009, "该灯条已绑定包裹" + str(other, "tracking_number")));
                    return;
                }
            }
            synchronized (order) {
                order.addProperty("light_sn", lightSn);
            }
            addOperateLog(s, ex, str(order, "site_order_sn"), "bindLight", "绑定灯条", str(order, "column_name"), "灯条：" + lightSn, null);
            ex.json(200, StationServer.ok(new JsonObject()));
        });
        s.route("POST", "/logistics/codelivery/light/unbind", ex -> {
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            JsonObject order = s.table("rural_orders").get(str(body, "site_order_sn"));
            if (order == null) {
                ex.json(200, StationServer.fail(40004, "包裹不存在"));
                return;
            }
            String lightSn;
            synchronized (order) {
                lightSn = str(order, "light_sn");
                order.remove("light_sn");
            }
            if (lightSn == null) {
                ex.json(200, StationServer.fail(40004, "包裹未绑定灯条"));
                return;
            }
            addOperateLog(s, ex, str(order, "site_order_sn"), "unbindLight", "解绑灯条", str(order, "column_name"), "灯条：" + lightSn, null);
            ex.json(200, StationServer.ok(new JsonObject()));
        });
        s.route("POST", "/logistics/codelivery/light/flash", ex -> {
            // the parcel's light lights up for the light's time with the parcel's pick code and the light's text
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            JsonObject order = s.table("rural_orders").get(str(body, "site_order_sn"));
            if (order == null) {
                ex.json(200, StationServer.fail(40004, "包裹不存在"));
                return;
            }
            JsonObject light = str(order, "light_sn") == null ? null : s.table("rural_lights").get(str(order, "light_sn"));
            if (light == null) {
                ex.json(200, StationServer.fail(40004, "包裹未绑定灯条"));
                return;
            }
            JsonArray texts = new JsonArray();
            texts.add(String.valueOf(str(order, "pick_code")));
            texts.add(String.valueOf(str(light, "content")));
            JsonObject result = new JsonObject();
            result.addProperty("light_time", light.has("light_time") ? light.get("light_time").getAsInt() : 30);
            result.add("text_list", texts);
            synchronized (light) {
                light.addProperty("lit_until", System.currentTimeMillis() + 1000L * result.get("light_time").getAsInt());
                light.addProperty("lit_site_order_sn", str(order, "site_order_sn"));
            }
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/logistics/codelivery/light/scan", ex -> {
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            JsonObject light = str(body, "light_sn") == null ? null : s.table("rural_lights").get(str(body, "light_sn"));
            if (light == null) {
                ex.json(200, StationServer.fail(40004, "灯条不存在"));
                return;
            }
            JsonObject result = new JsonObject();
            result.addProperty("light_sn", str(body, "light_sn"));
            result.addProperty("content", str(light, "content"));
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/logistics/codelivery/delivery/order/detail", ex -> {
            // an order found at another site, by its delivery order number, with its operate logs
            String sn = ex.params().get("delivery_order_sn");
            JsonObject order = null;
            for (JsonObject row : s.table("rural_orders").values()) {
                if (sn != null && (sn.equals(str(row, "delivery_order_sn")) || sn.equals(str(row, "site_order_sn")))) {
                    order = row;
                }
            }
            if (order == null) {
                ex.json(200, StationServer.fail(40004, "order not found"));
                return;
            }
            JsonObject result = new JsonObject();
            result.add("delivery_order", withButtons(s, order));
            JsonArray logs = new JsonArray();
            for (JsonObject log : operateLogs(s, str(order, "site_order_sn"))) {
                logs.add(log);
            }
            result.add("logs", logs);
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/logistics/codelivery/package/identity/info", ex -> {
            // the mobile the log's pickup was checked with (its out_mobile)
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            JsonObject found = null;
            for (JsonObject log : operateLogs(s, str(body, "site_order_sn"))) {
                if (String.valueOf(str(log, "unique_id")).equals(str(body, "unique_id"))
                        || str(body, "unique_id") == null && String.valueOf(str(log, "action_type")).equals(str(body, "action_type"))) {
                    found = log;
                }
            }
            if (found == null) {
                ex.json(200, StationServer.fail(40004, "记录不存在"));
                return;
            }
            String mobile = str(found, "out_mobile") == null ? "" : str(found, "out_mobile");
            JsonObject result = new JsonObject();
            result.addProperty("mobile", mobile);
            result.addProperty("display_mobile", mobile.length() == 11 ? mobile.substring(0, 3) + "****" + mobile.substring(7) : mobile);
            result.addProperty("identity_out_type_text", str(found, "action_type_desc"));
            // the picker can be reported as not reachable (1, a link), or has been (2, its text)
            boolean reported = found.has("identity_feedback");
            result.addProperty("identity_feedback_status", reported ? 2 : 1);
            result.addProperty("identity_feedback_text", reported ? "已反馈无法联系取件人" : "无法联系取件人？");
            result.addProperty("identity_feedback_button", "反馈");
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/logistics/codelivery/action/package/modify_base_info", ex -> {
            // a scanned waybill's carrier changed (new_shipping_code, new_shipping_name)
            Map<String, String> params = ex.params();
            JsonObject order = null;
            for (JsonObject row : s.table("rural_orders").values()) {
                if (params.get("tracking_number") != null && params.get("tracking_number").equals(str(row, "tracking_number"))) {
                    order = row;
                }
            }
            if (order == null) {
                ex.json(200, StationServer.fail(40004, "运单号不存在"));
                return;
            }
            synchronized (order) {
                if (params.get("new_shipping_code") != null) {
                    order.addProperty("shipping_code", params.get("new_shipping_code"));
                }
                order.addProperty("shipping_name", params.get("new_shipping_name"));
            }
            addOperateLog(s, ex, str(order, "site_order_sn"), "modify", "修改快递公司", str(order, "column_name"),
                    "快递公司：" + params.get("new_shipping_name"), null);
            ex.json(200, StationServer.ok(new JsonObject()));
        });
        s.route("POST", "/logistics/codelivery/action/ocr/delete/mobile", ex -> {
            // the mobile read from waybills is no longer offered to this station for the action
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            String mobile = str(body, "customer_mobile");
            if (mobile == null || mobile.isEmpty()) {
                ex.json(200, StationServer.fail(40000, "手机号为空"));
                return;
            }
            JsonObject row = new JsonObject();
            row.addProperty("station", station(s, ex));
            row.addProperty("customer_mobile", mobile);
            row.addProperty("mobile_type", str(body, "mobile_type"));
            row.addProperty("action", str(body, "action"));
            s.table("rural_ocr_deleted_mobiles").put(station(s, ex) + "/" + str(body, "action") + "/" + mobile, row);
            ex.json(200, StationServer.ok(new JsonObject()));
        });
        s.route("POST", "/logistics/codelivery/action/upload/img", ex -> {
            // each photo (img_list) goes to its order's log with that image_id, else to a new log of the action
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            JsonArray images = body.has("img_list") ? body.getAsJsonArray("img_list") : new JsonArray();
            if (images.size() == 0) {
                ex.json(200, StationServer.fail(40000, "请上传照片"));
                return;
            }
            for (JsonElement element : images) {
                JsonObject image = element.getAsJsonObject();
                String sn = str(image, "site_order_sn");
                if (sn == null || s.table("rural_orders").get(sn) == null) {
                    ex.json(200, StationServer.fail(40004, "包裹不存在"));
                    return;
                }
                if (str(image, "img_url") == null || str(image, "img_url").isEmpty()) {
                    // a photo whose upload failed has no address
                    ex.json(200, StationServer.fail(40000, "请上传照片"));
                    return;
                }
            }
            for (JsonElement element : images) {
                JsonObject image = element.getAsJsonObject();
                String sn = str(image, "site_order_sn");
                JsonObject target = null;
                for (JsonObject log : s.table("rural_operate_logs").values()) {
                    if (!sn.equals(str(log, "site_order_sn")) || str(image, "image_id") == null) {
                        continue;
                    }
                    for (JsonElement known : log.getAsJsonArray("image_info_list")) {
                        if (str(image, "image_id").equals(str(known.getAsJsonObject(), "image_id"))) {
                            target = known.getAsJsonObject();
                        }
                    }
                    if (target == null && str(image, "image_id").equals("IMG" + str(log, "log_id"))) {
                        target = new JsonObject();
                        target.addProperty("image_id", str(image, "image_id"));
                        log.getAsJsonArray("image_info_list").add(target);
                    }
                    if (target != null) {
                        log.addProperty("show_img", true);
                        break;
                    }
                }
                if (target != null) {
                    target.addProperty("image_url", str(image, "img_url"));
                } else {
                    JsonObject order = s.table("rural_orders").get(sn);
                    addOperateLog(s, ex, sn, str(body, "action"), "上传照片", str(order, "column_name"), null, str(image, "img_url"));
                }
            }
            ex.json(200, StationServer.ok(new JsonObject()));
        });
    }

    // ---- scan-in (action "inCabinet"): parcels scanned in wait in "rural_scan_in" (by package_id,
    // per station) with the pick code their rule gives until the list is put in the cabinet; the
    // station's chosen pick-code rule and its parts are kept in "rural_pick_code_saved" by station.

    private static final java.util.concurrent.atomic.AtomicLong PACKAGE_IDS = new java.util.concurrent.atomic.AtomicLong(5000);

    private static void installScanIn(final StationServer s) {
        s.route("POST", "/logistics/codelivery/action/incabinet/init", ex -> {
            String station = station(s, ex);
            JsonObject result = scanInList(s, station);
            JsonObject saved = s.table("rural_pick_code_saved").get(station);
            if (saved != null) {
                result.add("sequence_rule", savedRule(s, saved));
            }
            result.addProperty("allow_pre_query", false);
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/logistics/codelivery/cadidate_package/list", ex -> ex.json(200, StationServer.ok(scanInList(s, station(s, ex)))));
        s.route("POST", "/logistics/codelivery/setting/pick_code/setting/list",
                ex -> ex.json(200, StationServer.ok(sequenceRuleList(inKeyOrder(s, "rural_pick_code_rules")))));
        s.route("POST", "/logistics/codelivery/setting/pick_code/setting/init", ex -> {
            JsonObject saved = s.table("rural_pick_code_saved").get(station(s, ex));
            JsonObject result = new JsonObject();
            if (saved != null) {
                result.add("sequence_rule", savedRule(s, saved));
            }
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/logistics/codelivery/setting/pick_code/setting/save", ex -> {
            // a known rule with its parts, none empty and none holding the code's "-"; answered
            // with the shelf codes the rule takes
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            int ruleCode = body.has("sequence_rule") ? body.get("sequence_rule").getAsInt() : -1;
            JsonArray parts = body.has("pick_code_part_list") ? body.getAsJsonArray("pick_code_part_list") : new JsonArray();
            if (ruleCode != -1 && rule(s, ruleCode) == null) {
                ex.json(200, StationServer.fail(40000, "取件码规则不存在"));
                return;
            }
            JsonObject saved = savePickCodeRule(s, ex, body, ruleCode, parts);
            if (saved == null) {
                ex.json(200, StationServer.fail(40000, "请填写取件码规则"));
                return;
            }
            JsonObject result = new JsonObject();
            result.addProperty("rule_regex", shelfRegex(s, ruleCode, parts));
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/logistics/codelivery/action/ocr_scan/change/shelf_number", ex -> {
            // a shelf code scanned on the scan-in: the rule's shelf parts become the scanned
            // ones, its running number the next free one there; the rule is saved and answered
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            int ruleCode = body.has("sequence_rule") ? body.get("sequence_rule").getAsInt() : -1;
            JsonArray parts = body.has("pick_code_part_list") ? body.getAsJsonArray("pick_code_part_list").deepCopy() : new JsonArray();
            int seq = sequenceIndex(s, ruleCode);
            if (rule(s, ruleCode) == null) {
                ex.json(200, StationServer.fail(40000, "取件码规则不存在"));
                return;
            }
            if (seq >= 0 && seq < parts.size()) {
                parts.set(seq, new com.google.gson.JsonPrimitive(String.valueOf(nextSequence(s, parts, seq, 1))));
            }
            JsonObject saved = savePickCodeRule(s, ex, body, ruleCode, parts);
            if (saved == null) {
                ex.json(200, StationServer.fail(40000, "货架码不符合取件码规则"));
                return;
            }
            JsonObject rule = savedRule(s, saved);
            rule.addProperty("rule_regex", shelfRegex(s, ruleCode, parts));
            JsonObject result = new JsonObject();
            result.add("sequence_rule", rule);
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/logistics/codelivery/action/pick_start_value", ex -> {
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            int ruleCode = body.has("sequence_rule") ? body.get("sequence_rule").getAsInt() : -1;
            JsonArray parts = body.has("pick_code_part_list") ? body.getAsJsonArray("pick_code_part_list") : new JsonArray();
            JsonObject result = new JsonObject();
            result.addProperty("startValue", String.valueOf(nextSequence(s, parts, sequenceIndex(s, ruleCode), 1)));
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/logistics/codelivery/cadidate_package/delete", ex -> {
            String station = station(s, ex);
            JsonObject row = s.table("rural_scan_in").get(String.valueOf(ex.params().get("package_id")));
            if (row == null || !station.equals(str(row, "station"))) {
                ex.json(200, StationServer.fail(40004, "包裹不在入库列表中"));
                return;
            }
            s.table("rural_scan_in").remove(str(row, "package_id"));
            JsonObject result = new JsonObject();
            result.addProperty("result", true);
            result.addProperty("total", scanInRows(s, station).size());
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/logistics/codelivery/cadidate_package/modify", ex -> {
            // a listed parcel's mobile, name, courier or type changed; its pick code stays
            Map<String, String> params = ex.params();
            JsonObject row = s.table("rural_scan_in").get(String.valueOf(params.get("package_id")));
            if (row == null || !station(s, ex).equals(str(row, "station"))) {
                ex.json(200, StationServer.fail(40004, "包裹不在入库列表中"));
                return;
            }
            String mobile = params.get("new_mobile");
            if (mobile != null && !mobile.isEmpty() && !mobile.matches("1\\d{10}")) {
                ex.json(200, StationServer.fail(40000, "手机号必须为11位"));
                return;
            }
            synchronized (row) {
                row.addProperty("receiver_mobile", mobile);
                row.addProperty("receiver_name", params.get("customer_name"));
                if (params.get("new_shipping_code") != null) {
                    row.addProperty("shipping_code", params.get("new_shipping_code"));
                }
                row.addProperty("new_package_type", intOf(params.get("new_package_type"), 1));
            }
            JsonObject result = new JsonObject();
            result.addProperty("result", true);
            result.add("candidate_package", row.deepCopy());
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/logistics/codelivery/scan_upload/in_cabinet", ex -> {
            // every listed parcel goes in the cabinet: its order takes the pick code and addressee
            String station = station(s, ex);
            List<JsonObject> rows = scanInRows(s, station);
            if (rows.isEmpty()) {
                ex.json(200, StationServer.fail(40000, "入库扫描列表为空"));
                return;
            }
            JsonArray success = new JsonArray();
            for (JsonObject row : rows) {
                JsonObject order = s.table("rural_orders").get(str(row, "site_order_sn"));
                if (order != null) {
                    synchronized (order) {
                        order.addProperty("column_name", "IN_CABINET");
                        order.addProperty("pick_code", str(row, "pick_code"));
                        order.addProperty("receiver_mobile", str(row, "receiver_mobile"));
                        order.addProperty("receiver_name", str(row, "receiver_name"));
                        order.addProperty("shipping_code", str(row, "shipping_code"));
                        order.addProperty("shipping_name", str(row, "shipping_name"));
                        order.addProperty("action_time", System.currentTimeMillis());
                    }
                    success.add(row.deepCopy());
                }
                s.table("rural_scan_in").remove(str(row, "package_id"));
            }
            JsonObject result = scanInList(s, station);
            result.add("success_list", success);
            result.add("fail_list", new JsonArray());
            result.addProperty("batch_in_has_remain", false);
            ex.json(200, StationServer.ok(result));
        });
    }

    /**
     * A waybill scanned or typed in for the cabinet: its order (not signed) is listed with the
     * addressee sent (else the one it has) and, when pick codes are given by a rule, the next code
     * of the rule's parts. An unknown waybill, one already in the cabinet or already listed is
     * refused; with pick codes and no mobile known, the waybill comes back unlisted, with no
     * customer, for the mobile to be asked.
     */
    private static void scanIn(StationServer s, StationServer.Exchange ex, JsonObject body) throws java.io.IOException {
        String station = station(s, ex);
        String trackingNumber = str(body, "tracking_number");
        JsonObject order = null;
        for (JsonObject o : s.table("rural_orders").values()) {
            if (trackingNumber != null && trackingNumber.equals(str(o, "tracking_number")) && !signed(o)) {
                order = o;
            }
        }
        if (order == null) {
            ex.json(200, StationServer.fail(40004, "运单号不存在"));
            return;
        }
        if ("IN_CABINET".equals(str(order, "column_name"))) {
            ex.json(200, StationServer.fail(40009, "该包裹已入库，取件码" + str(order, "pick_code")));
            return;
        }
        for (JsonObject row : s.table("rural_scan_in").values()) {
            if (trackingNumber.equals(str(row, "tracking_number"))) {
                ex.json(200, StationServer.fail(40009, "该包裹已在入库列表中"));
                return;
            }
        }
        String mobile = str(body, "customer_mobile") != null ? str(body, "customer_mobile") : str(order, "receiver_mobile");
        String name = str(body, "customer_name") != null ? str(body, "customer_name") : str(order, "receiver_name");
        if (mobile != null && !mobile.isEmpty() && !mobile.matches("1\\d{10}")) {
            ex.json(200, StationServer.fail(40000, "手机号必须为11位"));
            return;
        }
        int ruleCode = body.has("sequence_rule") ? body.get("sequence_rule").getAsInt() : -1;
        boolean genPickCode = body.has("gen_pick_code") && body.get("gen_pick_code").getAsBoolean() && ruleCode != -1;
        JsonObject result = new JsonObject();
        result.addProperty("tracking_number", trackingNumber);
        result.addProperty("site_order_sn", str(order, "site_order_sn"));
        result.addProperty("shipping_code", str(body, "shipping_code") != null ? str(body, "shipping_code") : str(order, "shipping_code"));
        result.addProperty("shipping_name", str(order, "shipping_name"));
        JsonArray customers = new JsonArray();
        if (mobile != null && !mobile.isEmpty()) {
            JsonObject customer = new JsonObject();
            customer.addProperty("customer_mobile", mobile);
            customer.addProperty("customer_name", name);
            customers.add(customer);
        }
        result.add("customer_info_list", customers);
        if (genPickCode && customers.size() == 0) {
            // a station that uses a temporary mobile (temp_mobile_setting in its settings row) is
            // asked for the one to put the parcel in under, its own offered
            JsonObject setting = s.table("rural_station_settings").get(station);
            JsonObject temp = setting == null || !setting.has("temp_mobile_setting") ? null : setting.getAsJsonObject("temp_mobile_setting");
            if (temp != null && temp.has("used") && temp.get("used").getAsBoolean()) {
                result.addProperty("show_temp_mobile_window", true);
                result.addProperty("temp_mobile_window_title", "该包裹无手机号，请使用临时手机号入库");
                result.addProperty("advice_temp_mobile", str(temp, "temp_mobile"));
                result.addProperty("temp_mobile_cancel_toast_msg", "请填写收件人手机号");
            }
            result.addProperty("candidate_package", false);
            ex.json(200, StationServer.ok(result));
            return;
        }
        JsonObject row = new JsonObject();
        long packageId = PACKAGE_IDS.incrementAndGet();
        row.addProperty("package_id", packageId);
        row.addProperty("station", station);
        row.addProperty("site_order_sn", str(order, "site_order_sn"));
        row.addProperty("tracking_number", trackingNumber);
        row.addProperty("shipping_code", str(result, "shipping_code"));
        row.addProperty("shipping_name", str(result, "shipping_name"));
        row.addProperty("receiver_mobile", mobile);
        row.addProperty("receiver_name", name);
        row.addProperty("sequence_rule", genPickCode ? ruleCode : 0);
        row.addProperty("new_package_type", body.has("new_package_type") ? body.get("new_package_type").getAsInt() : 1);
        row.addProperty("action_time", System.nanoTime());
        if (genPickCode) {
            JsonArray parts = body.has("pick_code_part_list") ? body.getAsJsonArray("pick_code_part_list").deepCopy() : new JsonArray();
            int seq = sequenceIndex(s, ruleCode);
            if (seq >= 0 && seq < parts.size()) {
                int start = intOf(parts.get(seq).isJsonNull() ? null : parts.get(seq).getAsString(), 1);
                parts.set(seq, new com.google.gson.JsonPrimitive(String.valueOf(nextSequence(s, parts, seq, start))));
            }
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < parts.size(); i++) {
                code.append(i > 0 ? "-" : "").append(parts.get(i).isJsonNull() ? "" : parts.get(i).getAsString());
            }
            row.addProperty("pick_code", code.toString());
        }
        s.table("rural_scan_in").put(String.valueOf(packageId), row);
        JsonObject list = scanInList(s, station);
        for (Map.Entry<String, com.google.gson.JsonElement> e : list.entrySet()) {
            result.add(e.getKey(), e.getValue());
        }
        result.addProperty("candidate_package", true);
        result.addProperty("package_id", packageId);
        result.addProperty("pick_code", str(row, "pick_code"));
        ex.json(200, StationServer.ok(result));
    }

    /** The station's listed parcels, newest first, as the scan-in list answers them. */
    private static JsonObject scanInList(StationServer s, String station) {
        JsonArray list = new JsonArray();
        for (JsonObject row : scanInRows(s, station)) {
            list.add(row.deepCopy());
        }
        JsonObject result = new JsonObject();
        result.add("candidate_package_list", list);
        result.addProperty("total", list.size());
        result.addProperty("has_next", false);
        return result;
    }

    private static List<JsonObject> scanInRows(StationServer s, String station) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : s.table("rural_scan_in").values()) {
            if (station.equals(str(row, "station"))) {
                rows.add(row);
            }
        }
        rows.sort((a, b) -> Long.compare(longOf(b, "action_time"), longOf(a, "action_time")));
        return rows;
    }

    /** The signed-in station (its account's org code, else its mobile), or "" when signed out. */
    private static String station(StationServer s, StationServer.Exchange ex) {
        JsonObject account = account(s, ex);
        if (account == null) {
            return "";
        }
        return str(account, "org_code") != null ? str(account, "org_code") : str(account, "mobile");
    }

    /**
     * Keeps the station's pick-code rule (rural_pick_code_saved) with its parts, none empty and
     * none holding the code's "-"; null (nothing kept) when a part is so.
     */
    private static JsonObject savePickCodeRule(StationServer s, StationServer.Exchange ex, JsonObject body, int ruleCode, JsonArray parts) {
        for (int i = 0; i < parts.size(); i++) {
            String part = parts.get(i).isJsonNull() ? "" : parts.get(i).getAsString();
            if (part.isEmpty() || part.contains("-")) {
                return null;
            }
        }
        JsonObject saved = new JsonObject();
        saved.addProperty("rule_code", ruleCode);
        saved.add("pick_code_part_list", parts.deepCopy());
        if (body.has("seq_extra_setting_code")) {
            saved.add("seq_extra_setting_code", body.get("seq_extra_setting_code"));
        }
        s.table("rural_pick_code_saved").put(station(s, ex), saved);
        return saved;
    }

    /** The shelf codes the rule takes (its parts other than the running number, letters and digits each, joined by "-"). */
    private static String shelfRegex(StationServer s, int ruleCode, JsonArray parts) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i != sequenceIndex(s, ruleCode)) {
                regex.append(regex.length() > 0 ? "-" : "").append("[A-Za-z0-9]+");
            }
        }
        return "^" + regex + "$";
    }

    private static JsonObject rule(StationServer s, int ruleCode) {
        for (JsonObject rule : s.table("rural_pick_code_rules").values()) {
            if (rule.has("rule_code") && rule.get("rule_code").getAsInt() == ruleCode) {
                return rule;
            }
        }
        return null;
    }

    /** The place of the rule's running number (its input_type 1) among the parts sent, or -1. */
    private static int sequenceIndex(StationServer s, int ruleCode) {
        JsonObject rule = rule(s, ruleCode);
        JsonArray inputs = rule != null && rule.has("inputs") ? rule.getAsJsonArray("inputs") : new JsonArray();
        int index = 0;
        for (int i = 0; i < inputs.size(); i++) {
            JsonObject input = inputs.get(i).getAsJsonObject();
            int type = input.has("input_type") ? input.get("input_type").getAsInt() : 0;
            if (type == 1) {
                return index;
            }
            if (type != 2) {
                index++;
            }
        }
        return -1;
    }

    /**
     * The next free running number for the parts (the other parts equal), at least start: one past
     * the highest among the pick codes of the orders not signed and of the listed parcels.
     */
    private static int nextSequence(StationServer s, JsonArray parts, int seq, int start) {
        int next = start;
        List<JsonObject> rows = new ArrayList<>(s.table("rural_orders").values());
        rows.addAll(s.table("rural_scan_in").values());
        for (JsonObject row : rows) {
            String code = str(row, "pick_code");
            String[] given = code == null ? new String[0] : code.split("-");
            if (seq < 0 || given.length != parts.size() || signed(row)) {
                continue;
            }
            boolean same = true;
            for (int i = 0; i < given.length; i++) {
                if (i != seq && !given[i].equals(parts.get(i).isJsonNull() ? "" : parts.get(i).getAsString())) {
                    same = false;
                }
            }
            if (same) {
                next = Math.max(next, intOf(given[seq], 0) + 1);
            }
        }
        return next;
    }

    /** The saved rule as the app reads it: the rule with the saved parts as its default values. */
    private static JsonObject savedRule(StationServer s, JsonObject saved) {
        int ruleCode = saved.get("rule_code").getAsInt();
        JsonObject rule = rule(s, ruleCode);
        rule = rule == null ? new JsonObject() : rule.deepCopy();
        rule.addProperty("rule_code", ruleCode);
        JsonArray parts = saved.getAsJsonArray("pick_code_part_list");
        JsonArray inputs = rule.has("inputs") ? rule.getAsJsonArray("inputs") : new JsonArray();
        for (int i = 0, p = 0; i < inputs.size(); i++) {
            JsonObject input = inputs.get(i).getAsJsonObject();
            if ((input.has("input_type") ? input.get("input_type").getAsInt() : 0) != 2 && p < parts.size()) {
                input.add("default_value", parts.get(p++));
            }
        }
        return rule;
    }

    /**
     * Hand entry of a parcel: the carriers to pick from (those in "rural_shippings",
     * {shipping_code, shipping_name, icon}, and those the orders name), and the carrier a typed
     * waybill belongs to (its order's, none for an unknown waybill).
     */
    private static void installEditManual(final StationServer s) {
        s.route("POST", "/logistics/codelivery/common/shipping/list", ex -> {
            java.util.TreeMap<String, JsonObject> carriers = new java.util.TreeMap<>();
            for (JsonObject carrier : s.table("rural_shippings").values()) {
                carriers.put(str(carrier, "shipping_code"), carrier.deepCopy());
            }
            for (JsonObject order : s.table("rural_orders").values()) {
                String code = str(order, "shipping_code");
                if (code != null && !carriers.containsKey(code)) {
                    JsonObject carrier = new JsonObject();
                    carrier.addProperty("shipping_code", code);
                    carrier.addProperty("shipping_name", str(order, "shipping_name"));
                    carriers.put(code, carrier);
                }
            }
            JsonArray list = new JsonArray();
            for (JsonObject carrier : carriers.values()) {
                JsonObject wp = new JsonObject();
                wp.addProperty("code", str(carrier, "shipping_code"));
                wp.addProperty("name", str(carrier, "shipping_name"));
                wp.addProperty("icon", str(carrier, "icon"));
                list.add(wp);
            }
            JsonObject result = new JsonObject();
            result.add("shipping_info_list", list);
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/logistics/codelivery/action/forecast/tracking_number", ex -> {
            String trackingNumber = ex.params().get("tracking_number");
            JsonObject result = null;
            for (JsonObject order : s.table("rural_orders").values()) {
                if (trackingNumber != null && trackingNumber.equals(str(order, "tracking_number"))) {
                    result = new JsonObject();
                    result.addProperty("tracking_number", trackingNumber);
                    result.addProperty("shipping_code", str(order, "shipping_code"));
                    result.addProperty("shipping_name", str(order, "shipping_name"));
                }
            }
            ex.json(200, StationServer.ok(result));
        });
    }

    /**
     * The village mine page, other-site search, batch lights, delayed and failed returns and the
     * sender org of a courier's code. The mine page (mine/init_page) shows the signed-in account
     * (name, balance, the wallet and sms links of its "personal" object) and its entries, the
     * "rural_home_modules" rows of module "mine" (its top entry: "mine_top"); the tips
     * (tip/list) give a mine entry whose scene names an order column the count of its orders,
     * and the send tab ("sendPackage") the count of send tasks waiting (task_status 1); the
     * station's account manager is its "station_bd" row. An order bound to a light strip keeps
     * its light_sn; batch lights set its light_status (FLASH or OFF). Orders of other sites (their
     * site_code not the station's) are searched by tracking number. A delayed track upload
     * (unique_id, else site_order_sn) returned now leaves the delay list; a failed return push
     * (detail_id, else site_order_sn) is pushed again (push_status 10) or removed from the list.
     * A courier's code ("rural_couriers", with his org_code, else the station's) names his org.
     */
    /**
     * An order's receiver in full (the detail's and the lists' mobile, the search's addressee rows,
     * by site_order_sn), and the report that the picker an operate log's pickup was checked with
     * can't be reached, kept on that log (identity_feedback).
     */
    private static void installRuralMobile(final StationServer s) {
        StationServer.Handler receiver = ex -> {
            JsonObject order = s.table("rural_orders").get(String.valueOf(ex.params().get("site_order_sn")));
            if (order == null) {
                ex.json(200, StationServer.fail(40004, "包裹不存在"));
                return;
            }
            JsonObject result = new JsonObject();
            synchronized (order) {
                result.addProperty("mobile", str(order, "receiver_mobile"));
                result.addProperty("receiver_name", str(order, "receiver_name"));
            }
            ex.json(200, StationServer.ok(result));
        };
        s.route("POST", "/logistics/codelivery/package/complete/receiver/mobile", receiver);
        s.route("POST", "/logistics/codelivery/package/float_layer/complete/receiver/mobile", receiver);
        s.route("POST", "/logistics/codelivery/package/identity/feedback", ex -> {
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            JsonObject log = s.table("rural_operate_logs").get(String.valueOf(str(body, "unique_id")));
            if (log == null || !String.valueOf(str(body, "site_order_sn")).equals(str(log, "site_order_sn"))) {
                ex.json(200, StationServer.fail(40004, "记录不存在"));
                return;
            }
            synchronized (log) {
                log.addProperty("identity_feedback", System.currentTimeMillis());
            }
            JsonObject result = new JsonObject();
            result.addProperty("result", true);
            result.addProperty("identity_feedback_text", "已反馈无法联系取件人");
            ex.json(200, StationServer.ok(result));
        });
    }

    private static void installRuralMoreActions(final StationServer s) {
        s.route("POST", "/logistics/codelivery/common/mine/init_page", ex -> {
            JsonObject account = account(s, ex);
            if (account == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            JsonObject personal = account.has("personal") ? account.getAsJsonObject("personal") : new JsonObject();
            JsonArray modules = new JsonArray();
            JsonArray top = new JsonArray();
            for (JsonObject row : inKeyOrder(s, "rural_home_modules")) {
                if ("mine".equals(str(row, "module"))) {
                    modules.add(row.deepCopy());
                } else if ("mine_top".equals(str(row, "module"))) {
                    top.add(row.deepCopy());
                }
            }
            JsonObject result = new JsonObject();
            result.addProperty("amount", account.has("balance") ? str(account, "balance") : "0.00");
            result.addProperty("user_name", str(account, "name"));
            result.addProperty("wallet_show_name", "钱包");
            result.addProperty("wallet_link", str(personal, "my_wallet_url"));
            result.addProperty("sms_show_name", "短信");
            result.addProperty("sms_link", str(personal, "sms_url"));
            result.addProperty("remain_sms_count", str(account, "remain_sms_count"));
            result.add("mine_modules", modules);
            result.add("mine_top_module", top);
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/logistics/codelivery/common/tip/list", ex -> {
            JsonArray tips = new JsonArray();
            for (JsonObject row : inKeyOrder(s, "rural_home_modules")) {
                if (!"mine".equals(str(row, "module")) || str(row, "scene") == null) {
                    continue;
                }
                int count = 0;
                for (JsonObject order : s.table("rural_orders").values()) {
                    count += str(row, "scene").equals(str(order, "column_name")) ? 1 : 0;
                }
                JsonObject tip = new JsonObject();
                tip.addProperty("scene", str(row, "scene"));
                tip.addProperty("show", count > 0);
                tip.addProperty("red_point", count);
                tip.addProperty("red_point_show", false);
                tip.addProperty("text_red_point", String.valueOf(count));
                tips.add(tip);
            }
            int waiting = 0;
            for (JsonObject task : s.table("send_tasks").values()) {
                waiting += "1".equals(str(task, "task_status")) ? 1 : 0;
            }
            JsonObject send = new JsonObject();
            send.addProperty("scene", "sendPackage");
            send.addProperty("show", waiting > 0);
            send.addProperty("red_point", waiting);
            tips.add(send);
            JsonObject result = new JsonObject();
            result.add("tip_list", tips);
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/api/aries/botein/station/bd/get", ex -> {
            JsonObject account = account(s, ex);
            if (account == null) {
                ex.json(200, StationServer.fail(40003, "登录已失效，请重新登录"));
                return;
            }
            JsonObject bd = s.table("station_bd").get(String.valueOf(str(account, "org_code")));
            JsonObject result = new JsonObject();
            result.addProperty("virtual_phone", bd == null ? null : str(bd, "virtual_phone"));
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/logistics/codelivery/delivery/order/search", ex -> {
            JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
            String station = station(s, ex);
            String key = str(body, "tracking_number");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject order : newestFirst(s)) {
                String site = str(order, "site_code");
                if (site != null && !site.equals(station) && key != null && !key.isEmpty() && contains(order, "tracking_number", key)) {
                    JsonObject row = withButtons(s, order);
                    if (!row.has("delivery_order_sn")) { // the detail (delivery/order/detail) opens by it
                        row.addProperty("delivery_order_sn", str(order, "site_order_sn"));
                    }
                    JsonObject org = s.table("rural_orgs").get(site);
                    row.addProperty("site_name", org == null ? null : str(org, "org_name"));
                    rows.add(row);
                }
            }
            int pageNo = body.has("page_no") ? body.get("page_no").getAsInt() : 1;
            int pageSize = body.has("page_size") ? body.get("page_size").getAsInt() : 10;
            JsonArray page = new JsonArray();
            for (int i = (pageNo - 1) * pageSize; i >= 0 && i < rows.size() && i < pageNo * pageSize; i++) {
                page.add(rows.get(i));
            }
            JsonObject result = new JsonObject();
            result.addProperty("total", rows.size());
            result.add("delivery_orders", page);
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/logistics/codelivery/light/batch_flash", ex -> batchLight(s, ex, true));
        s.route("POST", "/logistics/codelivery/light/batch_turn_off", ex -> batchLight(s, ex, false));
        s.route("POST", "/logistics/codelivery/send/query_sender_org", ex -> {
            JsonObject account = account(s, ex);
            JsonObject courier = s.table("rural_couriers").get(ex.params().get("sender_emp_no"));
            if (account == null || courier == null) {
                ex.json(200, StationServer.fail(40004, "派件人不存在"));
                return;
            }
            JsonObject org = stationOrg(account);
            JsonObject own = str(courier, "org_code") == null ? null : s.table("rural_orgs").get(str(courier, "org_code"));
            if (own != null) {
                org.addProperty("org_code", str(own, "org_code"));
                org.addProperty("org_name", str(own, "org_name"));
            }
            JsonObject info = new JsonObject();
            info.addProperty("emp_no", str(courier, "emp_no"));
            info.addProperty("emp_name", str(courier, "emp_name"));
            JsonObject emp = new JsonObject();
            emp.add("emp_info", info);
            emp.addProperty("can_select", true);
            emp.addProperty("selected", true);
            emp.addProperty("common_tip", str(courier, "common_tip"));
            JsonArray emps = new JsonArray();
            emps.add(emp);
            JsonObject together = new JsonObject();
            together.add("org_info", org);
            together.addProperty("selected", true);
            together.add("emp_info_list", emps);
            JsonArray orgs = new JsonArray();
            orgs.add(together);
            JsonObject result = new JsonObject();
            result.addProperty("allow_pre_query", false);
            result.add("org_infos", orgs);
            ex.json(200, StationServer.ok(result));
        });
    }

    /**
     * The named orders' (site_order_sn_list) light strips flashed or turned off: each order bound
     * to a light (light_sn) takes the light_status; told in a toast, and, when flashed, line by
     * line (text_list). None bound fails.
     */
    private static void batchLight(StationServer s, StationServer.Exchange ex, boolean flash) throws java.io.IOException {
        JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
        JsonArray sns = body.has("site_order_sn_list") ? body.getAsJsonArray("site_order_sn_list") : new JsonArray();
        JsonArray lines = new JsonArray();
        int lit = 0;
        for (int i = 0; i < sns.size(); i++) {
            JsonObject order = sns.get(i).isJsonNull() ? null : s.table("rural_orders").get(sns.get(i).getAsString());
            if (order == null || str(order, "light_sn") == null) {
                continue;
            }
            synchronized (order) {
                order.addProperty("light_status", flash ? "FLASH" : "OFF");
            }
            lines.add("取件码" + str(order, "pick_code") + "：灯条" + str(order, "light_sn") + (flash ? "已亮灯" : "已关灯"));
            lit++;
        }
        if (lit == 0) {
            ex.json(200, StationServer.fail(40004, "所选包裹未绑定灯条"));
            return;
        }
        JsonObject toast = new JsonObject();
        toast.addProperty("type", "3");
        toast.addProperty("message", (flash ? "已亮灯" : "已关灯") + lit + "个");
        JsonObject result = new JsonObject();
        if (flash) {
            result.add("text_list", lines);
        }
        JsonObject answer = StationServer.ok(result);
        answer.add("toast", toast);
        ex.json(200, answer);
    }

    /**
     * The multi-parcel page of a rural station: all of an addressee's orders in the cabinet (by the
     * receiver mobile of the order named, site_order_sn) lit on their light strips or turned off
     * (their light_status), as batch_flash does for a picked list.
     */
    private static void installRuralMultiLights(final StationServer s) {
        s.route("POST", "/logistics/codelivery/light/multi_package_flash", ex -> multiLight(s, ex, true));
        s.route("POST", "/logistics/codelivery/light/multi_package_turn_off", ex -> multiLight(s, ex, false));
    }

    /**
     * A rural station's addressees on the multi-parcel page (one row each, keyed by one of their
     * orders, with their count of orders in the cabinet and, when one is on a light strip, the
     * light button 27): those the code finds (mobile, its last four digits, tracking number, pick
     * code), else those with more than one order in the cabinet.
     */
    static JsonArray multiOrders(StationServer s, String code) {
        boolean all = code == null || code.isEmpty();
        JsonArray rows = new JsonArray();
        java.util.Set<String> listed = new java.util.HashSet<>();
        for (JsonObject order : newestFirst(s)) {
            String mobile = str(order, "receiver_mobile");
            if (mobile == null || !"IN_CABINET".equals(str(order, "column_name")) || listed.contains(mobile)) {
                continue;
            }
            List<JsonObject> orders = addresseeOrders(s, order);
            if (all ? orders.size() < 2 : !(code.equals(mobile) || (code.length() == 4 && mobile.endsWith(code))
                    || code.equals(str(order, "tracking_number")) || code.equals(str(order, "pick_code")))) {
                continue;
            }
            listed.add(mobile);
            JsonObject row = new JsonObject();
            row.addProperty("site_order_sn", str(order, "site_order_sn"));
            row.addProperty("mobile", mobile.length() == 11 ? mobile.substring(0, 3) + "****" + mobile.substring(7) : mobile);
            row.addProperty("customer_name", str(order, "receiver_name"));
            row.addProperty("package_count", orders.size());
            JsonArray buttons = new JsonArray();
            if (orders.stream().anyMatch(o -> str(o, "light_sn") != null)) {
                buttons.add(InboundEndpoints.shelfButton(27, "亮灯", "#FF000000", "#FFFFFFFF"));
            }
            row.add("btn_list", buttons);
            rows.add(row);
        }
        return rows;
    }

    /** The orders in the cabinet of the receiver (mobile) of an order. */
    private static List<JsonObject> addresseeOrders(StationServer s, JsonObject one) {
        List<JsonObject> orders = new ArrayList<>();
        for (JsonObject order : s.table("rural_orders").values()) {
            if ("IN_CABINET".equals(str(order, "column_name")) && str(one, "receiver_mobile").equals(str(order, "receiver_mobile"))) {
                orders.add(order);
            }
        }
        return orders;
    }

    /**
     * The addressee's orders on a light strip flashed (for the strip's light time, each line its
     * pick code) or turned off; none on a strip fails.
     */
    private static void multiLight(StationServer s, StationServer.Exchange ex, boolean flash) throws java.io.IOException {
        JsonObject body = JsonParser.parseString(ex.bodyText()).getAsJsonObject();
        JsonObject one = str(body, "site_order_sn") == null ? null : s.table("rural_orders").get(str(body, "site_order_sn"));
        if (one == null || str(one, "receiver_mobile") == null) {
            ex.json(200, StationServer.fail(40004, "包裹不存在"));
            return;
        }
        JsonArray lines = new JsonArray();
        int lightTime = 30;
        for (JsonObject order : addresseeOrders(s, one)) {
            JsonObject light = str(order, "light_sn") == null ? null : s.table("rural_lights").get(str(order, "light_sn"));
            if (light == null) {
                continue;
            }
            synchronized (order) {
                order.addProperty("light_status", flash ? "FLASH" : "OFF");
            }
            lightTime = light.has("light_time") ? light.get("light_time").getAsInt() : lightTime;
            lines.add("取件码" + str(order, "pick_code") + "：灯条" + str(order, "light_sn") + (flash ? "已亮灯" : "已关灯"));
        }
        if (lines.size() == 0) {
            ex.json(200, StationServer.fail(40004, "该收件人的包裹未绑定灯条"));
            return;
        }
        JsonObject result = new JsonObject();
        if (flash) {
            result.addProperty("light_time", lightTime);
            result.add("text_list", lines);
            ex.json(200, StationServer.ok(result));
            return;
        }
        JsonObject toast = new JsonObject();
        toast.addProperty("type", "3");
        toast.addProperty("message", "已关灯" + lines.size() + "个");
        JsonObject answer = StationServer.ok(result);
        answer.add("toast", toast);
        ex.json(200, answer);
    }
}
