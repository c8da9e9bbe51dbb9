/*
 * Gives web pages checks, reads and writes of string values in key-value stores of the Lego
 * business module. Each call parses module, key and an optional process_mode from the JSON params,
 * then builds a store for that module name and mode. It answers through StationBridgeUtil. No
 * store is kept between calls.
 */
package com.valdanor.station.web.module;

import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.pinduoduo.module.BizModule;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.StationBridgeUtil;
import com.valdanor.station.web.JsApiContext;
import com.valdanor.station.web.annotation.JsInterface;

import org.json.JSONObject;

public class JSStorage implements JsApiModule {
    public static final String TAG = "JSStorage";
    private JsApiContext mJsApiContext;

    @Override
    public void setContext(JsApiContext context) {
        mJsApiContext = context;
    }

    /**
     * The page's module name becomes the store's space name.
     */
    private KvStore getMMKV(String spaceName, int processMode) {
        KvStoreFactory.MmkvStoreBuilder builder = new KvStoreFactory.MmkvStoreBuilder(
                BizModule.Lego, spaceName);
        builder.setProcessMode(getProcessMode(processMode));
        return builder.build();
    }

    /**
     * 1 maps to singleProcess, 2 to appendProcessName and 3 to onlyMainProcess. 0, the default
     * when process_mode is absent, and any other value use multiProcess.
     */
    private KvStoreFactory.ProcessMode getProcessMode(int processModeValue) {
        if (processModeValue == 1) {
            return KvStoreFactory.ProcessMode.singleProcess;
        }
        if (processModeValue == 2) {
            return KvStoreFactory.ProcessMode.appendProcessName;
        }
        if (processModeValue == 3) {
            return KvStoreFactory.ProcessMode.onlyMainProcess;
        } else {
            return KvStoreFactory.ProcessMode.multiProcess;
        }
    }

    @JsInterface
    public void kvContains(String params, JsApiCallback callback) {
        PLog.i(TAG, "kvContains: " + params);
        try {
            if (TextUtils.isEmpty(params)) {
                StationBridgeUtil.sendFailure(callback, 60003, "params empty");
                return;
            }
            JSONObject paramJson = new JSONObject(params);
            String moduleName = paramJson.optString("module");
            String key = paramJson.optString("key");
            int processMode = paramJson.optInt("process_mode", 0);
            if (TextUtils.isEmpty(moduleName) || TextUtils.isEmpty(key)) {
                StationBridgeUtil.sendFailure(callback, 60003, "module or key empty");
                return;
            }
            KvStore kvStore = getMMKV(moduleName, processMode);
            // Lets a page tell an absent key from one that holds "", which getKvString cannot.
            boolean contains = kvStore.contains(key);
            JSONObject response = new JSONObject();
            response.put("result", contains);
            StationBridgeUtil.sendSuccess(callback, response);
        } catch (Exception e) {
            Logger.e(TAG, e);
            StationBridgeUtil.sendFailure(callback, 60000, "check key failed");
        }
    }

    @JsInterface
    public void setKvString(String params, JsApiCallback callback) {
        PLog.i(TAG, "setKvString: " + params);
        try {
            if (TextUtils.isEmpty(params)) {
                StationBridgeUtil.sendFailure(callback, 60003, "params empty");
                return;
            }
            JSONObject paramJson = new JSONObject(params);
            String moduleName = paramJson.optString("module");
            String key = paramJson.optString("key");
            // A missing value reads as "" through optString, so the key is stored with an empty
            // string instead of being rejected.
            String value = paramJson.optString("value");
            int processMode = paramJson.optInt("process_mode", 0);
            if (TextUtils.isEmpty(moduleName) || TextUtils.isEmpty(key)) {
                StationBridgeUtil.sendFailure(callback, 60003, "module or key empty");
                return;
            }
            KvStore kvStore = getMMKV(moduleName, processMode);
            kvStore.putString(key, value);
            JSONObject response = new JSONObject();
            response.put("result", true);
            StationBridgeUtil.sendSuccess(callback, response);
        } catch (Exception e) {
            Logger.e(TAG, e);
            // This method reports the exception's message on failure, while kvContains and
            // getKvString send fixed texts.
            StationBridgeUtil.sendFailure(callback, 60000, NullSafeOps.safeExceptionMessage(e));
        }
    }

    @JsInterface
    public void getKvString(String params, JsApiCallback callback) {
        // Unlike kvContains and setKvString, this method does not log its params on entry.
        try {
            if (TextUtils.isEmpty(params)) {
                StationBridgeUtil.sendFailure(callback, 60003, "params empty");
                return;
            }
            JSONObject paramJson = new JSONObject(params);
            String moduleName = paramJson.optString("module");
            String key = paramJson.optString("key");
            int processMode = paramJson.optInt("process_mode", 0);
            if (TextUtils.isEmpty(moduleName) || TextUtils.isEmpty(key)) {
                StationBridgeUtil.sendFailure(callback, 60003, "module or key empty");
                return;
            }
            KvStore kvStore = getMMKV(moduleName, processMode);
            // An absent key returns "", the same result as a stored empty string.
            String value = kvStore.getString(key, "");
            JSONObject response = new JSONObject();
            response.put("value", value);
            StationBridgeUtil.sendSuccess(callback, response);
        } catch (Exception e) {
            Logger.e(TAG, e);
            StationBridgeUtil.sendFailure(callback, 60000, "get value failed");
        }
    }
}
