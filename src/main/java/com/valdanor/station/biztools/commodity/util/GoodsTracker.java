/*
 * Reports a goods event through EventTracker, sending goods_id (and scene, for trackGoodsScene) as
 * event params alongside the caller's extras.
 */
package com.valdanor.station.biztools.commodity.util;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.functional.EventTracker;

import java.util.HashMap;
import java.util.Map;

public class GoodsTracker {

    public static void trackGoodsScene(String goodsId, String openScene, String eventName, Map<String, String> extras) {
        // Nothing is reported when the event name or goods id is null or empty; openScene is not
        // checked.
        if (TextUtils.isEmpty(eventName) || TextUtils.isEmpty(goodsId)) {
            return;
        }

        HashMap<String, String> trackParams = new HashMap<>();
        NullSafeOps.safeMapPut(trackParams, "goods_id", goodsId);
        NullSafeOps.safeMapPut(trackParams, "scene", openScene);

        // Same call as in trackGoods except for the scene entry and the last flag, which is true
        // here and false there.
        EventTracker.track(eventName, extras, trackParams, true);
    }

    public static void trackGoods(String goodsId, String eventName, Map<String, String> extras) {
        if (TextUtils.isEmpty(eventName) || TextUtils.isEmpty(goodsId)) {
            return;
        }

        HashMap<String, String> trackParams = new HashMap<>();
        NullSafeOps.safeMapPut(trackParams, "goods_id", goodsId);

        EventTracker.track(eventName, extras, trackParams, false);
    }
}
