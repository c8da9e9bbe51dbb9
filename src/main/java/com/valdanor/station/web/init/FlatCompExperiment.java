/*
 * Fills the inherited component settings from remote config as soon as it is constructed: it
 * parses a JSON object, picks the arm64 or arm32 entry of comp_id and vita_name by device bitness,
 * and enables the flat component only when both are found. A built-in JSON string is the default.
 */
package com.valdanor.station.web.init;

import android.text.TextUtils;

import com.melvetor.android.common.util.DeviceUtils;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从远程配置读取flat组件的comp_id与vita_name，按CPU架构选取。
 * 如果没有拿到vita_name，则不开启该功能
 */
public class FlatCompExperiment extends ComponentConfigBase {

    public FlatCompExperiment() {
        loadFlatExperiment();
    }

    public void loadFlatExperiment() {
        try {
            String key = "mc_meco_vita_flat_component_exp";
            String defaultValue = "{ \"comp_id\": { \"arm32\": \"com.valdanor.pinduoduo.meco.arm32flat\", \"arm64\": \"com.valdanor.pinduoduo.meco.arm64flat\" }, \"vita_name\": { \"arm32\": \"arm32flat\", \"arm64\": \"arm64flat\" }, \"enable_delete_old_component\": \"true\" }";
            String expValue = RemoteConfig.getInstance().getStringWithDefault(key, defaultValue);
            Logger.i("Uno.FlatCompRelease", "initFlatExp: value is %s", expValue);
            // Disabled up front so every early return, and any JSONException, leaves the feature
            // off.
            setFlatEnabled(false);
            if (TextUtils.isEmpty(expValue)) {
                return;
            }
            JSONObject jsonObject = new JSONObject(expValue);
            if (!jsonObject.has("comp_id")) {
                return;
            }
            // comp_id is read back as text and parsed again; a value that is not a JSON object
            // throws and lands in the catch.
            JSONObject compIdObject = new JSONObject(jsonObject.optString("comp_id"));
            // A missing arch key yields an empty id, and the id is set even when vita_name is
            // absent and the feature stays disabled.
            setComponentId(DeviceUtils.is64Bit() ? compIdObject.optString("arm64") : compIdObject.optString("arm32"));
            if (!jsonObject.has("vita_name")) {
                return;
            }
            JSONObject vitaNameObject = new JSONObject(jsonObject.optString("vita_name"));
            setVitaName(DeviceUtils.is64Bit() ? vitaNameObject.optString("arm64") : vitaNameObject.optString("arm32"));
            setFlatEnabled(true);
        } catch (JSONException e) {
            Logger.e("Uno.FlatCompRelease", "initFlatExp: exception ", e);
        }
    }
}
