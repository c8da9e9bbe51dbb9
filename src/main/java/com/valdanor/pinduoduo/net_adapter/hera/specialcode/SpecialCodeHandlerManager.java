/*
 * Static registry mapping an "httpStatus#errorCode" key to the handler for that response code. The
 * map is filled once during class initialization, so lookups through getHandler only read it. One
 * Login40001Handler instance is shared by the three 40001 keys.
 */
package com.valdanor.pinduoduo.net_adapter.hera.specialcode;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.net_adapter.hera.specialcode.login.Login40001Handler;
import com.valdanor.pinduoduo.net_adapter.hera.specialcode.riskcontrol.VerifyAuthHandler;

import java.util.HashMap;

/**
 * 特殊code处理汇总入口
 */
public class SpecialCodeHandlerManager {

    /**
     * Keys join the HTTP status and the business error code with '#', e.g. "200#54001" for an HTTP
     * 200 whose body carries error 54001.
     */
    private static HashMap<String, SpecialCodeHandler> handlers = new HashMap<>();

    private static String TAG = "SpecialCodeHandlerManager";

    static {
        SpecialCodeHandler verifyAuth = new VerifyAuthHandler();
        NullSafeOps.safeHashMapPut(handlers, "200#54001", verifyAuth);

        SpecialCodeHandler future = new Login40001Handler();
        NullSafeOps.safeHashMapPut(handlers, "403#40001", future);
        NullSafeOps.safeHashMapPut(handlers, "409#40001", future);
        NullSafeOps.safeHashMapPut(handlers, "424#40001", future);
    }

    public static SpecialCodeHandler getHandler(String key) {
        // An empty or null key returns null without touching the map.
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        synchronized (SpecialCodeHandlerManager.class) {
            return (SpecialCodeHandler) NullSafeOps.safeHashMapGet(handlers, key);
        }
    }
}
