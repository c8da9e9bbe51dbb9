/*
 * Loads seven camera settings from the remote configuration store into static fields, parses each
 * from JSON into a typed object, and keeps them current by registering one change listener per
 * key. The private constructor, run once through getInstance, does every initial load and then
 * registers the listeners, so callers only read the current objects through the getters. The model
 * and fps settings fall back to bundled assets when the store has no value, and the texture cache
 * list falls back to a built-in default. The other settings start from an empty value. A listener
 * swaps in a freshly parsed object and keeps the previous one only when its parser returns null.
 */
package com.valdanor.pdd_av_foundation.androidcamera.config;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.AVCommonShell;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Double-checked singleton whose parsed settings live in static fields, so every getter returns
 * whichever object the last load or listener callback stored.
 */
public class CameraDynamicConfigManager {
    private static final String TAG = "CameraDynamicConfigManager";

    /**
     * Marked volatile so that, once another thread has published the instance, the unsynchronized
     * first null check in getInstance sees it fully constructed.
     */
    private static volatile  CameraDynamicConfigManager instance;

    /**
     * Each of these static fields is first set by the constructor and later reassigned wholesale
     * by the matching listener; this class never mutates the stored objects in place.
     */
    private static CameraInnerConfig cameraInnerConfig;
    private static CameraExpConfig expConfig;
    private static CameraOptConfig optConfig;
    private static CameraFlags fpsConfig;
    private static RecordConfig recordConfig;
    private static List<String> textureCacheBusinessList;
    private static NameListHolder grayConfig;
    /**
     * Listeners are registered last, after every field has its initial value, so a change
     * delivered by a callback is not later overwritten by the constructor's own load.
     */
    private CameraDynamicConfigManager(){
        cameraInnerConfig = loadCameraInnerConfig();
        expConfig = loadExpConfig();
        optConfig = loadOptConfig();
        fpsConfig = loadFpsConfig();
        recordConfig = loadRecordConfig();
        textureCacheBusinessList = loadTextureCacheBusinessList();
        grayConfig = loadGrayConfig();
        registerConfigListeners();
    }

    /**
     * Lazily creates the single instance. The second null check inside the class lock stops two
     * threads that both passed the first check from running the constructor, and so the loads and
     * listener registration, twice.
     */
    public static CameraDynamicConfigManager getInstance(){
        if (instance == null){
            synchronized(CameraDynamicConfigManager.class) {
                if (instance == null) {
                    instance = new CameraDynamicConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * Reads camera.model_configs and, when it is empty, the bundled raw/camera_model_configs.json
     * asset. A null parse result from a missing DEFAULT section, bad JSON, or a null asset string
     * when no Context exists is replaced by an empty CameraInnerConfig, so this never returns
     * null.
     */
    private CameraInnerConfig loadCameraInnerConfig() {
        String initValue = "";
        initValue = Configuration.getInstance().getConfiguration("camera.model_configs", "");
        // Only an empty or absent store value triggers the asset read. A store value that is
        // present but invalid skips the asset and ends as an empty CameraInnerConfig.
        if (TextUtils.isEmpty(initValue)) {
            Context context = AVCommonShell.getInstance().getContext();
            String configJson = readAssetString(context, "raw/camera_model_configs.json");
            initValue = configJson;
        }
        Logger.i(TAG, "camera config string is " + initValue);
        CameraInnerConfig cameraInnerConfig = parseCameraInnerConfig(initValue);
        if (cameraInnerConfig == null) {
            cameraInnerConfig = new CameraInnerConfig();
        }
        return cameraInnerConfig;
    }
    /**
     * Same store-then-asset lookup for camera.fps_configs. parseFpsConfig already returns a
     * default CameraFlags on any failure, so the null fallback below is a second guard.
     */
    private CameraFlags loadFpsConfig() {
        String initValue = "";
        initValue = Configuration.getInstance().getConfiguration("camera.fps_configs", "");
        if (TextUtils.isEmpty(initValue)) {
            Context context = AVCommonShell.getInstance().getContext();
            String configJson = readAssetString(context, "raw/camera_fps_configs.json");
            initValue = configJson;
        }
        Logger.i(TAG, "camera fps string is " + initValue);
        CameraFlags cameraInnerConfig = parseFpsConfig(initValue);
        if (cameraInnerConfig == null) {
            cameraInnerConfig = new CameraFlags();
        }
        return cameraInnerConfig;
    }

    /**
     * Builds one listener per key. Each logs the new value, parses it with the parser used at
     * startup, and assigns the result only when the parser returns non-null, so malformed model,
     * exp or opt values leave the old object in place.
     */
    private void registerConfigListeners() {
        ConfigChangeListener modelListener = new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                Logger.i(TAG, "[onConfigChanged]key: " + key + " newValue: " + newValue);
                // A new value without a DEFAULT section parses to null and is ignored, and unlike
                // startup no asset fallback is tried for an empty value.
                CameraInnerConfig cameraInnerConfig = parseCameraInnerConfig(newValue);
                if (cameraInnerConfig != null) {
                    CameraDynamicConfigManager.cameraInnerConfig = cameraInnerConfig;
                }
            }
        };

        ConfigChangeListener expListener = new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                Logger.i(TAG, "[onConfigChanged]key: " + key + " newValue: " + newValue);
                // Both an empty string and a malformed table make parseExpConfig return null,
                // which keeps the previous expConfig.
                CameraExpConfig cameraExpConfig = parseExpConfig(newValue);
                if (cameraExpConfig != null) {
                    expConfig = cameraExpConfig;
                }
            }
        };

        ConfigChangeListener optListener = new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                Logger.i(TAG, "[onConfigChanged]key: " + key + " newValue: " + newValue);
                CameraOptConfig cameraOptConfig = parseOptConfig(newValue);
                if (cameraOptConfig != null) {
                    optConfig = cameraOptConfig;
                }
            }
        };

        ConfigChangeListener fpsListener = new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                Logger.i(TAG, "[onConfigChanged]key: " + key + " newValue: " + newValue);
                // parseFpsConfig never returns null, so an empty or malformed value here replaces
                // fpsConfig with a default CameraFlags rather than keeping the previous one.
                CameraFlags cameraFpsConfig = parseFpsConfig(newValue);
                if (cameraFpsConfig != null) {
                    fpsConfig = cameraFpsConfig;
                }
            }
        };

        ConfigChangeListener recordListener = new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                Logger.i(TAG, "[onConfigChanged]key: " + key + " newValue: " + newValue);
                // parseRecordConfig never returns null either, so a bad value installs a fresh
                // RecordConfig.
                RecordConfig cameraInnerConfig = parseRecordConfig(newValue);
                if (cameraInnerConfig != null) {
                    recordConfig = cameraInnerConfig;
                }
            }
        };

        ConfigChangeListener textureCacheListener = new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                Logger.i(TAG, "[onConfigChanged]key: " + key + " newValue: " + newValue);
                // An empty or unparseable value yields an empty list, which replaces the current
                // one; the built-in default list used at startup is not reapplied.
                List<String> bs = parseTextureCacheBusinessList(newValue);
                if (bs != null) {
                    textureCacheBusinessList = bs;
                }
            }
        };
        ConfigChangeListener grayListener = new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                Logger.i(TAG, "[onConfigChanged]key: " + key + " newValue: " + newValue);
                // parseGrayConfig always returns a holder, so a malformed array resets the gray
                // list to empty instead of being ignored.
                NameListHolder grayConfig = parseGrayConfig(newValue);
                if (grayConfig != null) {
                    CameraDynamicConfigManager.grayConfig = grayConfig;
                }
            }
        };

        // Each registration result is only logged. After a failed registration nothing else in
        // this class updates that field, so it stays at its startup value.
        boolean result = Configuration.getInstance().registerListener("camera.model_configs", modelListener);
        if (result) {
            Logger.i(TAG, "[registerConfigListener]key: camera.model_configs" + "success");
        } else {
            Logger.i(TAG, "[registerConfigListener]key: camera.model_configs" + "fail");
        }

        result = Configuration.getInstance().registerListener("camera.exp_configs", expListener);
        if (result) {
            Logger.i(TAG, "[registerConfigListener]key: camera.exp_configs" + "success");
        } else {
            Logger.i(TAG, "[registerConfigListener]key: camera.exp_configs" + "fail");
        }

        result = Configuration.getInstance().registerListener("camera.opt_configs", optListener);
        if (result) {
            Logger.i(TAG, "[registerConfigListener]key: camera.opt_configs" + "success");
        } else {
            Logger.i(TAG, "[registerConfigListener]key: camera.opt_configs" + "fail");
        }

        result = Configuration.getInstance().registerListener("camera.fps_configs", fpsListener);
        if (result) {
            Logger.i(TAG, "[registerConfigListener]key: camera.fps_configs" + "success");
        } else {
            Logger.i(TAG, "[registerConfigListener]key: camera.fps_configs" + "fail");
        }

        result = Configuration.getInstance().registerListener("camera.record_configs", recordListener);
        if (result) {
            Logger.i(TAG, "[registerConfigListener]key: camera.record_configs" + "success");
        } else {
            Logger.i(TAG, "[registerConfigListener]key: camera.record_configs" + "fail");
        }

        result = Configuration.getInstance().registerListener("camera.texture_cache_configs", textureCacheListener);
        if (result) {
            Logger.i(TAG, "[registerConfigListener]key: camera.texture_cache_configs" + "success");
        } else {
            Logger.i(TAG, "[registerConfigListener]key: camera.texture_cache_configs" + "fail");
        }
        result = Configuration.getInstance().registerListener("camera.gray_configs", grayListener);
        if (result) {
            Logger.i(TAG, "[registerConfigListener]key: camera.gray_configs" + "success");
        } else {
            Logger.i(TAG, "[registerConfigListener]key: camera.gray_configs" + "fail");
        }

    }


    /**
     * Merges up to three JSON sections into one CameraInnerConfig: the DEFAULT object, then the
     * object keyed by the device brand, then the one keyed by the device model. Returns null for
     * empty input, for JSON without DEFAULT, or on any error, including a brand or model section
     * whose value is not itself a JSON object.
     */
    private CameraInnerConfig parseCameraInnerConfig(String newValue) {
        if (!TextUtils.isEmpty(newValue)) {
            try {
                String defaultKeyJson = null;
                String brandKeyJson = null;
                String modelKeyJson = null;
                JSONObject innerConfig = new JSONObject(newValue);
                JSONObject defaultKeyObject = null;
                JSONObject brandKeyObject = null;
                JSONObject modelKeyObject = null;
                if (innerConfig.has("DEFAULT")) {
                    defaultKeyJson = innerConfig.getString("DEFAULT");
                    defaultKeyObject = new JSONObject(defaultKeyJson);
                    Logger.i(TAG, "default key json : " + defaultKeyJson);
                }
                // Example: with Build.BRAND "AbC" the lookup tries "AbC", then "abc", then "ABC"
                // and takes the first one present; the outer check guarantees one branch assigns
                // brandKeyJson before it is parsed.
                if (innerConfig.has(Build.BRAND) || innerConfig.has(Build.BRAND.toLowerCase()) || innerConfig.has(Build.BRAND.toUpperCase())) {
                    if (innerConfig.has(Build.BRAND)) {
                        brandKeyJson = innerConfig.getString(Build.BRAND);
                    } else if (innerConfig.has(Build.BRAND.toLowerCase())) {
                        brandKeyJson = innerConfig.getString(Build.BRAND.toLowerCase());
                    } else if (innerConfig.has(Build.BRAND.toUpperCase())) {
                        brandKeyJson = innerConfig.getString(Build.BRAND.toUpperCase());
                    }
                    brandKeyObject = new JSONObject(brandKeyJson);
                    Logger.i(TAG, "brand:%s ,key json:%s", Build.BRAND.toLowerCase(), brandKeyJson);
                }
                // Model lookup mirrors the brand lookup with the same case order; its values are
                // applied after the brand values in the merge below, so the model wins any
                // conflict.
                if (innerConfig.has(Build.MODEL) || innerConfig.has(Build.MODEL.toLowerCase()) || innerConfig.has(Build.MODEL.toUpperCase())) {
                    if (innerConfig.has(Build.MODEL)) {
                        modelKeyJson = innerConfig.getString(Build.MODEL);
                    } else if (innerConfig.has(Build.MODEL.toLowerCase())) {
                        modelKeyJson = innerConfig.getString(Build.MODEL.toLowerCase());
                    } else if (innerConfig.has(Build.MODEL.toUpperCase())) {
                        modelKeyJson = innerConfig.getString(Build.MODEL.toUpperCase());
                    }
                    modelKeyObject = new JSONObject(modelKeyJson);
                    Logger.i(TAG, "model:%s ,key json:%s", Build.MODEL, modelKeyJson);
                }

                // brand and model entries override keys already present in DEFAULT
                if (defaultKeyObject != null) {
                    // Keys absent from DEFAULT are dropped. Example: DEFAULT {"a":1,"b":2}, brand
                    // {"b":3,"c":4}, model {"b":5} gives {"a":1,"b":5}, because the model pass
                    // runs after the brand pass and "c" has no DEFAULT entry.
                    if (brandKeyObject != null) {
                        Iterator<String> keys = brandKeyObject.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (!TextUtils.isEmpty(key) && defaultKeyObject.has(key)) {
                                defaultKeyObject.put(key, brandKeyObject.get(key));
                                Logger.i(TAG, "brand change key:" + key + " to value:" + brandKeyObject.get(key));
                            }
                        }
                    }
                    if (modelKeyObject != null) {
                        Iterator<String> keys = modelKeyObject.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (!TextUtils.isEmpty(key) && defaultKeyObject.has(key)) {
                                defaultKeyObject.put(key, modelKeyObject.get(key));
                                Logger.i(TAG, "model change key:" + key + " to value:" + modelKeyObject.get(key));
                            }
                        }
                    }
                    Logger.i(TAG, "final cameraInnerConfig:" + defaultKeyObject.toString());
                    // The merged object is serialized back to a string and mapped onto
                    // CameraInnerConfig by JSONFormatUtils; a mapping exception is caught below
                    // and turns into null.
                    return JSONFormatUtils.fromJson(defaultKeyObject.toString(), CameraInnerConfig.class);
                }
            } catch (Exception e) {
                Logger.w(TAG, "parse config error " + e);
                return null;
            }
        }
        // Reached for empty input and for JSON that has no DEFAULT section, even when brand or
        // model entries exist.
        return null;
    }

    /**
     * Builds CameraFlags from the section keyed by the device model only, with no DEFAULT or brand
     * level, trying the key as reported, lower-cased and upper-cased. It starts from a new
     * CameraFlags and sets only the flags present. A missing model section, empty input or a parse
     * error therefore return that untouched default. An error partway through keeps the flags
     * already set.
     */
    private CameraFlags parseFpsConfig(String newValue) {
        String modelKeyJson = null;
        CameraFlags cameraFlags = new CameraFlags();
        if (!TextUtils.isEmpty(newValue)) {
            try {
                JSONObject cameraFlagsConfig = new JSONObject(newValue);
                JSONObject modelKeyObject = null;
                if (cameraFlagsConfig.has(Build.MODEL) || cameraFlagsConfig.has(Build.MODEL.toLowerCase()) || cameraFlagsConfig.has(Build.MODEL.toUpperCase())) {
                    if (cameraFlagsConfig.has(Build.MODEL)) {
                        modelKeyJson = cameraFlagsConfig.getString(Build.MODEL);
                    } else if (cameraFlagsConfig.has(Build.MODEL.toLowerCase())) {
                        modelKeyJson = cameraFlagsConfig.getString(Build.MODEL.toLowerCase());
                    } else if (cameraFlagsConfig.has(Build.MODEL.toUpperCase())) {
                        modelKeyJson = cameraFlagsConfig.getString(Build.MODEL.toUpperCase());
                    }
                    modelKeyObject = new JSONObject(modelKeyJson);
                    Logger.i(TAG, "model:%s ,key json:%s", Build.MODEL, modelKeyJson);
                }
                if (modelKeyObject != null) {
                    // live_force_auto_fps feeds setEnabled, live_force_fix_fps_30 feeds
                    // setPreloadEnabled, record_force_auto_fps feeds setHdrEnabled and
                    // record_force_fix_fps_30 feeds setSafeOpenEnabled. getBoolean also accepts
                    // the strings "true" and "false" and throws on anything else.
                    if (modelKeyObject.has("live_force_auto_fps")) {
                        boolean force_auto_fps = modelKeyObject.getBoolean("live_force_auto_fps");
                        cameraFlags.setEnabled(force_auto_fps);
                    }
                    if (modelKeyObject.has("live_force_fix_fps_30")) {
                        boolean force_fix_fps_30 = modelKeyObject.getBoolean("live_force_fix_fps_30");
                        cameraFlags.setPreloadEnabled(force_fix_fps_30);
                    }
                    if (modelKeyObject.has("record_force_auto_fps")) {
                        boolean record_force_auto_fps = modelKeyObject.getBoolean("record_force_auto_fps");
                        cameraFlags.setHdrEnabled(record_force_auto_fps);
                    }
                    if (modelKeyObject.has("record_force_fix_fps_30")) {
                        boolean record_force_fix_fps_30 = modelKeyObject.getBoolean("record_force_fix_fps_30");
                        cameraFlags.setSafeOpenEnabled(record_force_fix_fps_30);
                    }
                }
            } catch (Exception e) {
                Logger.w(TAG, "parse config error " + e);
            }
        }
        return cameraFlags;
    }

    /**
     * Reads a bundled asset as one string. readLine drops line breaks and the lines are appended
     * directly; JSON still parses because newlines between tokens are only whitespace. Returns
     * null when context or name is missing. On a read failure it returns whatever was read before
     * the error, possibly an empty string, which callers treat as empty.
     */
    private String readAssetString(Context context, String assetName) {
        if (context == null || TextUtils.isEmpty(assetName)) {
            return null;
        }

        BufferedReader bufferedReader = null;
        InputStream is = null;
        InputStreamReader isr = null;
        StringBuilder sb = null;
        try {
            sb = new StringBuilder();

            is = context.getAssets().open(assetName);
            isr = new InputStreamReader(is);
            bufferedReader = new BufferedReader(isr);
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }

        } catch (Exception e) {
            Logger.e(TAG, "getStringFromAsset: ", e);
        } finally {
            // The stream and its reader are closed separately, each in its own try, so a failure
            // closing one does not stop the other from being closed.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.e(TAG, "getStringFromAsset1: ", e);
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    Logger.e(TAG, e);
                }
            }
        }
        return sb.toString();
    }

    /**
     * No asset fallback here: an absent value parses to null, so getExpConfig returns null until a
     * valid value arrives through the listener.
     */
    private CameraExpConfig loadExpConfig(){
        String expConfigStr = Configuration.getInstance().getConfiguration("camera.exp_configs", "");
        return parseExpConfig(expConfigStr);
    }

    /**
     * Parses the exp_table array into named match rules; top-level JSON without exp_table gives an
     * empty CameraExpConfig rather than null. Any exception aborts the whole table and returns
     * null, for example exp_table not being an array, a non-object entry or a non-integer camera
     * type.
     */
    private CameraExpConfig parseExpConfig(String expConfigStr) {
        if (!TextUtils.isEmpty(expConfigStr)){
            try {
                CameraExpConfig cameraExpConfig = new CameraExpConfig();
                // 读入 config
                JSONObject pipersConfig = new JSONObject(expConfigStr);
                // 尝试读入实验表的表项
                if (pipersConfig.has("exp_table")) {
                    JSONArray expConfigArray = (JSONArray) pipersConfig.get("exp_table");
                    for (int i= 0; i < expConfigArray.length(); ++i) {
                        JSONObject expConfigTableEntry = expConfigArray.getJSONObject(i);
                        if (expConfigTableEntry == null) continue;
                        // Entries without exp_name are skipped. Each remaining entry becomes one
                        // MatchCondition, and each of its lists is set only when the matching JSON
                        // key is present.
                        if (!expConfigTableEntry.has("exp_name")) continue;
                        String expName = expConfigTableEntry.getString("exp_name");
                        if (expName == null) continue;

                        CameraExpConfig.MatchCondition rule = new CameraExpConfig.MatchCondition();

                        // JSON keys map to rule fields as follows: business_id_list to keys,
                        // camera_type_list to types, brand_list to brands, model_list to models,
                        // and soc_list to platforms. Strings keep their original case here, unlike
                        // in parseOptConfig.
                        if (expConfigTableEntry.has("business_id_list")) {
                            List<String> businessIdList = new ArrayList<>();
                            JSONArray array = expConfigTableEntry.getJSONArray("business_id_list");
                            for (int j = 0; j < array.length(); ++j) {
                                String businessId = array.getString(j);
                                if (businessId != null) {
                                    businessIdList.add(businessId);
                                }
                            }
                            rule.keys = businessIdList;
                        }

                        if (expConfigTableEntry.has("camera_type_list")) {
                            List<Integer> expList = new ArrayList<>();
                            JSONArray expListInConfig = expConfigTableEntry.getJSONArray("camera_type_list");
                            for (int k = 0; k < expListInConfig.length(); ++k) {
                                // getInt accepts numbers and numeric strings but throws for other
                                // values, which ends the whole parse with null.
                                expList.add(expListInConfig.getInt(k));
                            }
                            rule.types = expList;
                        }
                        if (expConfigTableEntry.has("brand_list")) {
                            List<String> brands = new ArrayList<>();
                            JSONArray allBrands = expConfigTableEntry.getJSONArray("brand_list");
                            for (int k = 0; k < allBrands.length(); ++k) {
                                String brand = allBrands.getString(k);
                                if (brand != null) {
                                    brands.add(brand);
                                }
                            }
                            rule.brands = brands;
                        }
                        if (expConfigTableEntry.has("model_list")) {
                            List<String> models = new ArrayList<>();
                            JSONArray allModels = expConfigTableEntry.getJSONArray("model_list");
                            for (int k = 0; k < allModels.length(); ++k) {
                                String model = allModels.getString(k);
                                if (model != null) {
                                    models.add(model);
                                }
                            }
                            rule.models = models;
                        }
                        if (expConfigTableEntry.has("soc_list")) {
                            List<String> socList = new ArrayList<>();
                            JSONArray allsocList = expConfigTableEntry.getJSONArray("soc_list");
                            for (int k = 0; k < allsocList.length(); ++k) {
                                String platform = allsocList.getString(k);
                                if (platform != null) {
                                    socList.add(platform);
                                }
                            }
                            rule.platforms = socList;
                        }
                        cameraExpConfig.putRule(expName, rule);
                    }
                }
                return cameraExpConfig;
            } catch (Exception e) {
                Logger.w(TAG, "parse" +" ExpConfig" + " error " + e);
                return null;
            }
        }else {
            Logger.i(TAG, "parse ExpConfig null");
        }
        return null;
    }

    /**
     * Like the exp config there is no fallback, so getOptConfig returns null while the key is
     * empty or its top-level JSON is invalid.
     */
    private CameraOptConfig loadOptConfig(){
        String optConfigStr = Configuration.getInstance().getConfiguration("camera.opt_configs", "");
        return parseOptConfig(optConfigStr);
    }

    /**
     * Every top-level key is a condition name whose value must be an array of entries. Each entry
     * has an opt_map of overrides and optional brand, model and soc filters, and becomes one
     * OptRule tagged with that key. An error inside one key's array skips only the rest of that
     * key, and rules already added from its earlier entries stay. Invalid top-level JSON returns
     * null.
     */
    private CameraOptConfig parseOptConfig(String optConfigStr) {
        if (!TextUtils.isEmpty(optConfigStr)) {
            try {
                CameraOptConfig cameraOptConfig = new CameraOptConfig();

                JSONObject allOptsJson = new JSONObject(optConfigStr);
                Iterator<String> itor = allOptsJson.keys();
                String knob = null;
                while (itor.hasNext()) { // itor.hasNext(): 枚举 json 对象中所有 key
                    knob = itor.next();
                    String errLog = "[" + knob + "]";
                    try {
                        JSONArray optsTable = allOptsJson.getJSONArray(knob);
                        for (int idxOpt = 0; idxOpt < optsTable.length(); idxOpt++) {
                            JSONObject optEntry = optsTable.getJSONObject(idxOpt);
                            if (optEntry == null) continue;
                            if (!optEntry.has("opt_map")) continue;

                            JSONObject optMap = optEntry.getJSONObject("opt_map");
                            if (optMap == null) continue;

                            CameraOptConfig.OptRule rule = new CameraOptConfig.OptRule();
                            rule.conditionKey = knob;
                            // 枚举全部 opt 重载值, 加入 rule
                            Iterator<String> overrideRuleItor = optMap.keys();
                            while (overrideRuleItor.hasNext()) {
                                String key = overrideRuleItor.next();
                                // Integer.MIN_VALUE is the not-an-int sentinel. Example:
                                // {"fps":30} and {"fps":"30"} both store int 30, {"mode":"fast"}
                                // stores the string "fast", and a boolean true falls through and
                                // is stored as the string "true". A literal value equal to
                                // Integer.MIN_VALUE also falls through and is kept as a string.
                                int intValue = optMap.optInt(key, Integer.MIN_VALUE);
                                if (Integer.MIN_VALUE != intValue) { // 重载值为 int 型
                                    rule.intOverrides.put(key, intValue);
                                } else { // 作为 string 型读入
                                    String strValue = optMap.optString(key);
                                    // An empty string produces no override at all, so the key is
                                    // left unset in both maps.
                                    if (!TextUtils.isEmpty(strValue)) {
                                        rule.stringOverrides.put(key, strValue);
                                    }
                                }
                            }

                            // 枚举 optEntry 设置的 rule 条件, 加入 rule
                            // 尝试添加品牌信息
                            if (optEntry.has("brand_list")) {
                                // Brand, model and soc names are lower-cased here, unlike in
                                // parseExpConfig, and soc_list fills the regions field.
                                rule.brands = new ArrayList<>();
                                JSONArray brands = optEntry.getJSONArray("brand_list");
                                for (int idxBrand = 0; idxBrand < brands.length(); idxBrand++) {
                                    String tmpBand = brands.getString(idxBrand);
                                    if (tmpBand == null) continue;
                                    rule.brands.add(tmpBand.toLowerCase());
                                }
                            }
                            // 尝试添加机型信息
                            if (optEntry.has("model_list")) {
                                rule.models = new ArrayList<>();
                                JSONArray models = optEntry.getJSONArray("model_list");
                                for (int idxModel = 0; idxModel < models.length(); idxModel++) {
                                    String tmpModel = models.getString(idxModel);
                                    if (tmpModel == null) continue;
                                    rule.models.add(tmpModel.toLowerCase());
                                }
                            }
                            // 尝试添加 soc 信息
                            if (optEntry.has("soc_list")) {
                                rule.regions = new ArrayList<>();
                                JSONArray regions = optEntry.getJSONArray("soc_list");
                                for (int idxRegion = 0; idxRegion < regions.length(); idxRegion++) {
                                    String tmpRegion = regions.getString(idxRegion);
                                    if (tmpRegion == null) continue;
                                    rule.regions.add(tmpRegion.toLowerCase());
                                }
                            }
                            // 作为一个完整的 opt-rule 加入 opt-config
                            cameraOptConfig.addRule(rule);
                        }

                    } catch (Exception e) {
                        Logger.e(TAG, errLog + " wrong json " + e);
                    }
                }

                return cameraOptConfig;
            } catch (Exception e) {
                Logger.w(TAG, "parse" +" optConfig" + " error " + e);
                return null;
            }
        }else {
            Logger.i(TAG, "parse OptConfig null");
        }
        return null;
    }

    /**
     * There is no asset fallback; parseRecordConfig turns an empty or bad value into a default
     * RecordConfig, so recordConfig is never null.
     */
    private RecordConfig loadRecordConfig() {
        String initValue = "";
        initValue = Configuration.getInstance().getConfiguration("camera.record_configs", "");
        Logger.i(TAG, "key: camera.record_configs" + " initValue: " + initValue);
        return parseRecordConfig(initValue);
    }

    private NameListHolder loadGrayConfig() {
        String initValue = Configuration.getInstance().getConfiguration("camera.gray_configs", "");
        return parseGrayConfig(initValue);
    }

    /**
     * Expects a JSON array of names and keeps each non-empty element as a string; optString
     * renders non-string elements as text. Empty input, or input that is not an array, gives a
     * holder around an empty list, so the result is never null.
     */
    private NameListHolder parseGrayConfig(String initValue) {
        Logger.i(TAG, "key: " + "camera.gray_configs" + ", initValue: " + initValue);
        List<String> bs = new ArrayList<>();
        if (!TextUtils.isEmpty(initValue)) {
            try {
                JSONArray jsonArray = new JSONArray(initValue);
                for(int i = 0; i < jsonArray.length(); i++) {
                    String business = jsonArray.optString(i);
                    if (!TextUtils.isEmpty(business)) {
                        bs.add(business);
                    }
                }
            } catch (Exception e) {
                Logger.w(TAG, "parse" +" camera.gray_configs" + "fail");
            }

        }
        return new NameListHolder(bs);
    }

    private List<String> loadTextureCacheBusinessList() {
        // Built-in default passed as the fallback to getConfiguration, so without a stored value
        // the list holds these three names.
        String initValue = "{" +
                "\"texture_cache_business_list\": " + "[\"pdd_capture\", \"comment\", \"app_chat\"] " +
                '}';
        initValue = Configuration.getInstance().getConfiguration("camera.texture_cache_configs", initValue);
        return parseTextureCacheBusinessList(initValue);
    }

    /**
     * Maps the whole JSON onto RecordConfig via JSONFormatUtils; empty input, a parse exception or
     * a null mapping result all fall back to a new RecordConfig.
     */
    private RecordConfig parseRecordConfig(String initValue) {
        RecordConfig recordConfig = null;
        if (!TextUtils.isEmpty(initValue)) {
            try {
                recordConfig = JSONFormatUtils.fromJson(initValue, RecordConfig.class);
            } catch (Exception e) {
                Logger.i(TAG, "key: camera.record_configs" + " parse exception: " + e.toString());
            }
        }

        if (recordConfig == null) {
            recordConfig = new RecordConfig();
        }
        return recordConfig;
    }

    /**
     * Never null after construction, because loadCameraInnerConfig substitutes an empty
     * CameraInnerConfig and the listener ignores null results. The object returned can be replaced
     * by a listener between two calls.
     */
    public CameraInnerConfig getCameraInnerConfig() {
        return cameraInnerConfig;
    }

    /**
     * May be null; see loadExpConfig.
     */
    public CameraExpConfig getExpConfig() {
        return expConfig;
    }

    /**
     * May be null, for the same reason as the exp config.
     */
    public CameraOptConfig getOptConfig() {
        return optConfig;
    }

    /**
     * Never null, since both loadFpsConfig and parseFpsConfig always produce a CameraFlags.
     */
    public CameraFlags getFpsConfig() {
        return fpsConfig;
    }

    /**
     * Never null, since parseGrayConfig always wraps a list.
     */
    public NameListHolder getGrayConfig() {
        return grayConfig;
    }

    /**
     * Expects an object whose texture_cache_business_list key holds an array of names. A missing
     * key or non-array value throws, and the catch returns the list built so far, which is empty
     * in that case.
     */
    private List<String> parseTextureCacheBusinessList(String initValue) {
        List<String> result = new ArrayList<>();
        if (TextUtils.isEmpty(initValue)) {
            return result;
        }

        try {
            JSONObject jsonObject = new JSONObject(initValue);
            JSONArray businessArray = jsonObject.getJSONArray("texture_cache_business_list");
            for(int i = 0; i < businessArray.length(); i++) {
                String business = businessArray.getString(i);
                if (business != null) {
                    result.add(business);
                }
            }
        } catch (Exception e) {
            Logger.i(TAG, "parse config error");
        }
        return result;
    }

    /**
     * Never null: the constructor and the listener both store a list built by
     * parseTextureCacheBusinessList.
     */
    public List<String> getTextureCacheBusinessList() {
        return textureCacheBusinessList;
    }
}
