/*
 * Fetches the rural station configuration for a site code, keeps the raw response JSON in a named
 * key-value store, and answers feature-flag questions from that stored copy. queryRuralSetting is
 * the only path that writes the config string: it parses the response, stores it through
 * syncSettingData only when a result is present, and reports the outcome to an optional callback.
 * Every config reader goes through getCachedSetting, which parses the stored string again on each
 * call, so flags reflect the last valid response even after a restart. Per-user toggles share the
 * store under keys suffixed with the session uid.
 */
package com.valdanor.station.biztools.baseSetting;

import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.kv.StoreFactory.Store;
import com.valdanor.core.kv.StoreManager;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.functional.BooleanCallback;
import com.valdanor.station.functional.JsonUtil;

import java.util.HashMap;

public class RuralBaseSettingManager {

    /**
     * Opened once per instance in the constructor; holds both the config string and the per-user
     * toggles.
     */
    private Store ruralSettingStore;

    public RuralBaseSettingManager() {
        // The constructor is public, so instances can exist beside the singleton; each one asks
        // StoreManager for the same store name.
        ruralSettingStore = StoreManager.getInstance().getStore("station_rural_base_setting", true);
    }

    /**
     * Volatile, so the double-checked locking below guarantees other threads see a
     * fully built instance.
     */
    private static volatile RuralBaseSettingManager instance;

    /**
     * Builds the instance lazily; the inner null check under the class lock stops two threads that
     * both saw null from each creating one.
     */
    public static RuralBaseSettingManager getInstance() {
        if (null == instance) {
            synchronized (RuralBaseSettingManager.class) {
                if (null == instance) {
                    instance = new RuralBaseSettingManager();
                }
            }
        }
        return instance;
    }

    /**
     * 从服务端同步基础配置最新数据
     *
     * @param data 服务端返回的基础配置数据
     */
    private void syncSettingData(String data) {
        // Empty input is dropped, so an empty body can never replace a stored config.
        if (TextUtils.isEmpty(data)) {
            return;
        }
        PLog.i("RuralBaseSettingManager", "syncSettingData :" + data);
        if (null != ruralSettingStore) {
            // Saves the raw text, not a re-serialized object; readers parse it again later.
            ruralSettingStore.putString("rural_base_setting_string", data);
        }
    }

    /**
     * 请求基础配置
     */
    public void queryRuralSetting(String siteCode, BooleanCallback<Boolean> callback) {
        HashMap<String, Object> params = new HashMap<>();
        // site_code is the only request parameter. The response is requested as a plain String so
        // it can be both checked and stored verbatim.
        NullSafeOps.safeHashMapPut(params, "site_code", siteCode);
        RequestUtil.postJsonMap("/logistics/codelivery/common/station/config/query", null, params, new JsonCallback<String>() {
            @Override
            public void onSuccess(int code, String response) {
                super.onSuccess(code, response);
                RuralBaseSettingResponse parsed = TextUtils.isEmpty(response) ? null : JsonUtil.fromJson(response, RuralBaseSettingResponse.class);
                // Valid means the body was non-empty, parsed, and carried a result object. A body
                // such as {"result":{}} therefore counts as valid and is stored, with every flag
                // in it reading false or 0.
                boolean valid = null != parsed && null != parsed.result;
                if (valid) {
                    // An invalid response leaves the previously stored config in place.
                    syncSettingData(response);
                }
                if (null != callback) {
                    // The callback reports whether the body parsed and carried a result.
                    if (valid) {
                        callback.onCallback(true);
                    } else {
                        callback.onCallback(false);
                    }
                }
            }

            @Override
            public void onFailure(int code, String errMsg) {
                super.onFailure(code, errMsg);
                // A failure never touches the stored config; only the callback learns of it.
                PLog.i("RuralBaseSettingManager", "sitecode=%s,basesetting request failed", siteCode);
                if(null != callback){
                    callback.onCallback(false);
                }
            }

        });
    }

    /**
     * No in-memory cache: each call reads and parses the stored string, and an absent or empty
     * entry yields null.
     */
    public RuralBaseSettingResponse getCachedSetting() {
        String data = ruralSettingStore.getString("rural_base_setting_string", "");
        if (!TextUtils.isEmpty(data)) {
            return JsonUtil.fromJson(data, RuralBaseSettingResponse.class);
        }
        return null;
    }

    /**
     * Null when nothing is stored, or when the response lacks a result or this section.
     */
    public RuralBaseSettingResult.SignImgGraySetting getSignImgGraySetting(){
        RuralBaseSettingResponse ruralBaseSettingResponse = getCachedSetting();
        if(null != ruralBaseSettingResponse && null != ruralBaseSettingResponse.result && null != ruralBaseSettingResponse.result.signImgGraySetting) {
            return ruralBaseSettingResponse.result.signImgGraySetting;
        }
        return null;
    }

    /**
     * Like the other config flag getters below, this answers false when nothing is stored or the
     * stored response has no result, so a device that never synced sees every config flag off.
     */
    public boolean isSupportCustomerSearchInEdit() {
        RuralBaseSettingResponse ruralBaseSettingResponse = getCachedSetting();
        boolean supportCustomerSearchInEdit = false;
        if (ruralBaseSettingResponse != null && ruralBaseSettingResponse.result != null) {
            supportCustomerSearchInEdit = ruralBaseSettingResponse.result.supportCustomerSearchInEdit;
        }
        return supportCustomerSearchInEdit;
    }
    public boolean isAriesOcrExtraPositionGray() {
        RuralBaseSettingResponse ruralBaseSettingResponse = getCachedSetting();
        boolean isAriesOcrExtraPositionGray = false;
        if (ruralBaseSettingResponse != null && ruralBaseSettingResponse.result != null) {
            isAriesOcrExtraPositionGray = ruralBaseSettingResponse.result.ariesOcrExtraPositionGray;
        }
        return isAriesOcrExtraPositionGray;
    }

    public boolean isCompletePhoneMatch() {
        RuralBaseSettingResponse ruralBaseSettingResponse = getCachedSetting();
        boolean completePhoneMatch = false;
        if (ruralBaseSettingResponse != null && ruralBaseSettingResponse.result != null) {
            completePhoneMatch = ruralBaseSettingResponse.result.completePhoneMatch;
        }
        return completePhoneMatch;
    }

    public boolean isLightConfigResult() {
        RuralBaseSettingResponse ruralBaseSettingResponse = getCachedSetting();
        boolean lightConfigResult = false;
        if (ruralBaseSettingResponse != null && ruralBaseSettingResponse.result != null) {
            lightConfigResult = ruralBaseSettingResponse.result.lightConfigResult;
        }
        return lightConfigResult;
    }
    public boolean isLightMode() {
        RuralBaseSettingResponse ruralBaseSettingResponse = getCachedSetting();
        boolean lightMode = false;
        if (ruralBaseSettingResponse != null && ruralBaseSettingResponse.result != null) {
            lightMode = ruralBaseSettingResponse.result.lightMode;
        }
        return lightMode;
    }

    public boolean isBatchFlashGray() {
        RuralBaseSettingResponse ruralBaseSettingResponse = getCachedSetting();
        boolean batchFlashGray = false;
        if (ruralBaseSettingResponse != null && ruralBaseSettingResponse.result != null) {
            batchFlashGray = ruralBaseSettingResponse.result.batchFlashGray;
        }
        return batchFlashGray;
    }

    /**
     * 乡村：light_zone 为 1 时开启
     */
    public boolean isLightZoneEnabled() {
        RuralBaseSettingResponse ruralBaseSettingResponse = getCachedSetting();
        boolean lightZone = false;
        if (ruralBaseSettingResponse != null && ruralBaseSettingResponse.result != null) {
            // light_zone is an integer, and only exactly 1 enables it; 0, 2, or a field absent
            // from the JSON all read as disabled.
            lightZone = ruralBaseSettingResponse.result.lightZone == 1;
        }
        return lightZone;
    }

    public boolean isLightHeavyPackageModeGray() {
        RuralBaseSettingResponse ruralBaseSettingResponse = getCachedSetting();
        boolean lightHeavyPackageModeGray = false;
        if (ruralBaseSettingResponse != null && ruralBaseSettingResponse.result != null) {
            lightHeavyPackageModeGray = ruralBaseSettingResponse.result.lightHeavyPackageModeGray;
        }
        return lightHeavyPackageModeGray;
    }

    /**
     * 乡村：批量闪光灯关闭灰度
     */
    public boolean isBatchFlashTurnOffGray() {
        RuralBaseSettingResponse ruralBaseSettingResponse = getCachedSetting();
        boolean batchFlashTurnOffGray = false;
        if (ruralBaseSettingResponse != null && ruralBaseSettingResponse.result != null) {
            batchFlashTurnOffGray = ruralBaseSettingResponse.result.batchFlashTurnOffGray;
        }
        return batchFlashTurnOffGray;
    }

    public void setRuralBigContinueOpen(boolean open) {
        if (null != ruralSettingStore) {
            // Per-user value keyed by uid in the rural store, separate from the store
            // BasicSettingManager writes.
            ruralSettingStore.putBoolean("isRuralBigContinueOpen_" + AppSession.getInstance().getUserInfo().getUid(), open);
        }
    }

    public boolean isRuralBigContinueOpen() {
        if (null != ruralSettingStore) {
            // Defaults to false when unset or when the store is missing.
            return ruralSettingStore.getBoolean("isRuralBigContinueOpen_"+ AppSession.getInstance().getUserInfo().getUid(), false);
        }
        return false;
    }

    public void setRuralLightBarOpen(boolean open) {
        if(null != ruralSettingStore){
            ruralSettingStore.putBoolean("isRuralLightBarOpen_"+ AppSession.getInstance().getUserInfo().getUid(), open);
        }
    }

    public boolean isRuralLightBarOpen() {
        if(null != ruralSettingStore){
            // Defaults to true for a user who never set it, but reads false if the store is
            // missing.
            return ruralSettingStore.getBoolean("isRuralLightBarOpen_"+ AppSession.getInstance().getUserInfo().getUid(), true);
        }
        return false;
    }
}
