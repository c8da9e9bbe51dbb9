/*
 * Builds request bodies for two inventory-check endpoints and posts them through RequestUtil,
 * handing the parsed InvStatusResponse to the caller's JsonCallback.
 */
package com.valdanor.station.rural_scan_component.inventory;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural_scan_component.entity.ShelfCodeEntity;
import com.valdanor.station.rural_scan_component.inventory.entity.InvStatusResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InventoryApi {
    public void fetchReInvck(final JsonCallback<InvStatusResponse> jsonCallback) {
        HashMap<String, String> map = new HashMap<>();
        // The form map is sent empty, so this request carries no parameters.
        RequestUtil.postForm("/logistics/codelivery/invck/v2/re_invck", null, map, jsonCallback);
    }

    public void fetchCurrentOrder(int invckType, ShelfCodeEntity shelfCodeEntity, final JsonCallback<InvStatusResponse> jsonCallback) {
        HashMap<String, Object> map = new HashMap<>();
        NullSafeOps.safeMapPut(map, "invck_type", invckType);
        // The pick-code part list is attached only when invckType is 20 and a shelf is given; any
        // other type sends invck_type alone.
        if (invckType == 20 && shelfCodeEntity != null) {
            List<String> paramList = new ArrayList<String>();
            // Null shelf or level numbers become empty strings, so the list always holds two
            // entries in shelf-then-level order; e.g. shelfNum "A3" with levelNum null gives
            // ["A3", ""].
            paramList.add(shelfCodeEntity.shelfNum == null ? "" : shelfCodeEntity.shelfNum);
            paramList.add(shelfCodeEntity.levelNum == null ? "" : shelfCodeEntity.levelNum);
            NullSafeOps.safeMapPut(map, "pick_code_part_list", paramList);
        }
        // Unlike fetchReInvck, this request posts its map as a JSON body rather than a form.
        RequestUtil.postJsonMap("/logistics/codelivery/invck/v2/query/cur_invck_order", null, map, jsonCallback);
    }
}
