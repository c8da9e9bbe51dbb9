/*
 * Caches one courier entity per key in a concurrent map and loads entries that are missing from
 * the courier list endpoint. getCourier answers from the cache when the key is present. Otherwise
 * it calls queryCouriers, and onCouriersLoaded stores and returns the first element of the
 * returned list. Entries leave the cache one at a time through removeCourier, which the push
 * handler triggers, or all at once when a login status change message arrives. The shared instance
 * is created eagerly and registers itself as a message receiver in its constructor.
 */
package com.valdanor.station.push_repo.service;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.push_repo.entity.CourierResponse;
import com.valdanor.station.push_repo.entity.CouriersEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CourierManager implements MessageReceiver {

    private static CourierManager instance = new CourierManager();

    /**
     * Keyed by the same string that queryCouriers sends as wp_code. It is read and written from
     * callers, request callbacks and message receipt.
     */
    private ConcurrentHashMap<String, CouriersEntity> couriers;

    /**
     * The constructor is public, and each instance registers its own receiver and keeps its own
     * cache, separate from the one returned by getInstance.
     */
    public CourierManager() {
        couriers = new ConcurrentHashMap<>();
        MessageCenter2.getInstance().registerReceiver(this, "message_login_status_changed");
    }

    public static CourierManager getInstance() {
        return instance;
    }

    /**
     * 切换账号及用户登出
     */
    private void clearCache() {
        couriers.clear();
    }

    private void onCouriersLoaded(ResultCallback<CouriersEntity> callback, String key, List<CouriersEntity> result) {
        // A null or empty list yields null to the callback and caches nothing, so a later
        // getCourier for the same key queries the server again.
        if (result == null || SafeCalls.size(result) == 0) {
            callback.accept(null);
            return;
        }

        // Only element 0 is kept, and any further couriers in the list are dropped.
        SafeCalls.putConcurrent(couriers, key, (CouriersEntity) SafeCalls.getAt(result, 0));

        callback.accept((CouriersEntity) SafeCalls.getAt(result, 0));
    }

    public void putCourier(String key, CouriersEntity entity) {
        SafeCalls.putConcurrent(couriers, key, entity);
    }

    public void getCourier(String key, ResultCallback<CouriersEntity> callback, FragmentActivity fragmentActivity) {
        // On a cache hit the callback runs immediately on the caller's thread. On a miss it runs
        // only once the request reports success.
        if (couriers.containsKey(key)) {
            callback.accept((CouriersEntity) SafeCalls.getConcurrent(couriers, key));
        } else {
            queryCouriers(key, result -> onCouriersLoaded(callback, key, result), fragmentActivity);
        }
    }

    public void queryCouriers(String wpCode, ResultCallback<List<CouriersEntity>> callback, FragmentActivity activity) {
        HashMap<String, String> info = new HashMap<>();
        SafeCalls.putHash(info, "wp_code", wpCode);
        RequestUtil.postWithParams("/api/orion/op/courier/list/query", "", info, new JsonCallback<CourierResponse>() {
            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
            }

            @Override
            public void onSuccess(int httpCode, CourierResponse response) {
                handleResponse(httpCode, response);
            }

            public void handleResponse(int httpCode, CourierResponse response) {
                super.onSuccess(httpCode, response);
                // With a null response, or on failure, the callback is never called, so getCourier
                // callers receive no answer in those cases.
                if (response == null) {
                    return;
                }
                // The response is passed to the toast helper together with the activity before the
                // result list is delivered.
                GlobalToastUtils.show(response, activity);
                callback.accept(response.result);
            }
        });
    }

    public void removeCourier(String key) {
        PLog.i("CourierManager", "remove key = " + key);
        couriers.remove(key);
    }

    @Override
    public void onReceive(JsonMessage jsonMessage) {
        // Only the login status message clears the cache; other message names are ignored.
        if (TextUtils.equals(jsonMessage.name, "message_login_status_changed")) {
            PLog.i("CourierManager", "login change");
            clearCache();
        }
    }
}
