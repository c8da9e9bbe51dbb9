package com.valdanor.station.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Endpoints of the imaging part: the goods list under the personal page (biztools commodity).
 * <p>
 * Goods live in the table "goods" by goods_id: {goods_id, goods_name, price, price_info, sales_tip,
 * thumb_url, ...} (the item as the list shows it). The list is answered in goods_id order, one page
 * of page_size items from offset; has_more while goods are left after the page.
 */
final class ImagingEndpoints {

    private ImagingEndpoints() {
    }

    static void install(final StationServer s) {
        s.route("POST", "/api/orion/monet/station/sale/page/goods/list", ex -> {
            Map<String, String> params = ex.params();
            int offset = toInt(params.get("offset"));
            int pageSize = toInt(params.get("page_size"));
            if (offset < 0 || pageSize <= 0) {
                ex.json(200, StationServer.fail(40000, "offset or page_size invalid"));
                return;
            }
            List<JsonObject> goods = new ArrayList<>(s.table("goods").values());
            goods.sort((a, b) -> Long.compare(a.get("goods_id").getAsLong(), b.get("goods_id").getAsLong()));
            JsonArray page = new JsonArray();
            for (int i = offset; i < goods.size() && i < offset + pageSize; i++) {
                page.add(goods.get(i));
            }
            JsonObject result = new JsonObject();
            result.add("goods_list", page);
            result.addProperty("has_more", offset + pageSize < goods.size());
            ex.json(200, StationServer.ok(result));
        });
    }

    private static int toInt(String value) {
        try {
            return value == null ? -1 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
