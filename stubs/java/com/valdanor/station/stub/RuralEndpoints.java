package com.valdanor.station.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Rural endpoints of the backend stand-in: the rural station's delivery orders (the "rural_orders"
 * table, by site order number, each in a column such as "RETURN" for returned parcels) listed page
 * by page for one column, optionally for one carrier (shipping_code), newest first; signing orders
 * moves them to the "SIGNED" column with the signer's name.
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
                if (shipping != null && !shipping.equals(str(order, "shipping_code"))) {
                    continue;
                }
                rows.add(order);
            }
            rows.sort((a, b) -> Long.compare(longOf(b, "action_time"), longOf(a, "action_time")));
            JsonArray page = new JsonArray();
            for (int i = (pageNo - 1) * pageSize; i >= 0 && i < rows.size() && i < pageNo * pageSize; i++) {
                page.add(rows.get(i));
            }
            JsonObject result = new JsonObject();
            result.addProperty("total", String.valueOf(rows.size()));
            result.add("delivery_site_orders", page);
            ex.json(200, StationServer.ok(result));
        });
        s.route("POST", "/logistics/codelivery/package_manage/sign", ex -> sign(s, ex));
        s.route("POST", "/logistics/codelivery/action/package/scan_and_upload", ex -> scanAndUpload(s, ex));
    }

    /**
     * A scanned parcel (tracking_number) is looked up among the orders; its action (e.g. "arrive")
     * is recorded on it as last_action, a shipping_code sent with it (the carrier picked by hand)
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
                order.addProperty("column_name", "SIGNED");
                if (body.has("signer_name")) {
                    order.addProperty("signer_name", body.get("signer_name").getAsString());
                }
            }
        }
        JsonObject result = new JsonObject();
        result.add("intercept_list", new JsonArray());
        ex.json(200, StationServer.ok(result));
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
}
