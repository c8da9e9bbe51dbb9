/*
 * Loads the list of ships that can deliver from the server and keeps it for lookups. fetchShipList
 * posts an empty form, and on a successful reply that carries a list it replaces the held list.
 * getShipList and getShipName read whatever list is held at the time they are called, which is
 * empty until a fetch succeeds.
 */
package com.valdanor.station.personal.ship;

import android.content.Context;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShipPresenter {

    private List<ShipListResponse.ShipInfo> shipList;

    public ShipPresenter() {
        shipList = new ArrayList<>();
    }

    /**
     * Returns the held reference; a reference taken before a fetch finishes keeps pointing at the
     * older list.
     */
    public  List<ShipListResponse.ShipInfo> getShipList() {
        return shipList;
    }


    /**
     * Linear scan that returns the name of the first ship with a matching id, or "" when no ship
     * has that id or none are loaded.
     */
    public String getShipName(int shipId) {
        for (int i = 0; i < NullSafeOps.safeListSize(shipList); i++) {
            if (NullSafeOps.safeListGet(shipList, i) != null) {
                if (NullSafeOps.safeListGet(shipList, i).shipId == shipId) {
                    return NullSafeOps.safeListGet(shipList, i).shipName;
                }
            }
        }
        return "";
    }

    public void fetchShipList(Context context) {
        RequestUtil.postForm("/api/orion/express_common/ship_service/get_can_delivery_ship_list", "ship_list", new HashMap<>(), new JsonCallback<ShipListResponse> (){

            @Override
            public void onFailure(int code, String msg) {
                super.onFailure(code, msg);
                ToastUtil.showWithContext(context, msg);
            }

            @Override
            public void onSuccess(int i, ShipListResponse shipListResponse) {
                super.onSuccess(i, shipListResponse);
                // A null reply does nothing. A reply with success false shows the server's
                // errorMsg as a toast. A successful reply without a list is only logged and keeps
                // the previous list.
                if (shipListResponse != null) {
                    if (shipListResponse.success) {
                        if (shipListResponse.result != null && shipListResponse.result.shipList != null) {
                            shipList = shipListResponse.result.shipList;
                        } else {
                            PLog.e("ShipPresenter", "ship list is none");
                        }
                    } else {
                        ToastUtil.showWithContext(context, shipListResponse.errorMsg);
                    }
                }
            }
        });
    }
}
