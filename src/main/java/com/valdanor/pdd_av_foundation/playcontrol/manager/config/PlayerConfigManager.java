/*
 * Builds the player option list for a play request from JSON config. getPlayerOptionConfig merges
 * common options, chosen by protocol and scenario, with business options, chosen by protocol, biz
 * id and sub-biz id, and then appends a play_protocol option. Each lookup is parsed once and kept
 * in optionCache, while configKeyMap records which cache keys came from each config key. A
 * listener is registered at most once per config key. Cache reads and fills run under one lock,
 * and the maps themselves are concurrent.
 */
package com.valdanor.pdd_av_foundation.playcontrol.manager.config;

import android.text.TextUtils;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfig;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerOption;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerConfigUtil;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerConfigManager {
    private static final String TAG = "PlayerConfigManager";
    /**
     * Volatile, so the double-checked lazy init in getInstance publishes a fully built instance.
     */
    private static volatile PlayerConfigManager instance;
    private final Map<String, List<String>> configKeyMap = new ConcurrentHashMap();
    /**
     * The getters return the cached list object itself; mergeOptions copies it into a new list.
     */
    private final Map<String, List<PlayerOption>> optionCache = new ConcurrentHashMap();
    /**
     * Presence of a key here is what stops registerListener from registering that key twice.
     */
    private final Map<String, ExpConfig.ExpListener> listenerMap = new ConcurrentHashMap();
    /**
     * Makes the check, parse and fill of a cache key one step, so two threads do not both parse
     * the same config.
     */
    private final ReentrantLock cacheLock = new ReentrantLock();

    private PlayerConfigManager() {
    }

    public static PlayerConfigManager getInstance() {
        if (instance == null) {
            synchronized (PlayerConfigManager.class) {
                if (instance == null) {
                    instance = new PlayerConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * The listener, an empty anonymous ExpListener, is stored only if addListener reports success,
     * so a key that failed is tried again on its next lookup.
     */
    private void registerListener(ConfigKey configKey) {
        if (this.listenerMap.containsKey(configKey.getKey())) {
            return;
        }
        ExpConfig.ExpListener expListener = new ExpConfig.ExpListener() {
        };
        // isBackToFront is always passed as false; for a SettingConfigKey it becomes the default
        // of the boolean config lookup.
        if (configKey.addListener(false, expListener)) {
            PlayerLogger.i(TAG, "", "[registerListener] success, configKey: " + configKey.getKey());
            NullSafeOps.safeMapPut(this.listenerMap, configKey.getKey(), expListener);
        } else {
            PlayerLogger.i(TAG, "", "[registerListener] fail, configKey: " + configKey.getKey());
        }
    }

    private void registerListeners(ConfigKey[] configKeys) {
        if (configKeys == null) {
            return;
        }
        for (ConfigKey configKey : configKeys) {
            registerListener(configKey);
        }
    }

    /**
     * Common options come first, then business options, then play_protocol in group 4 with the
     * protocol as a Long; a null source is skipped. Example: 3 common and 1 business option give a
     * list of 5.
     */
    private List<PlayerOption> mergeOptions(int protocol, int scenario, String bizId, String subBizId) {
        List<PlayerOption> commonOption = getPlayerOptions(protocol, scenario);
        List<PlayerOption> specialOption = getSpecialBizOptions(protocol, bizId, subBizId);
        List<PlayerOption> options = new ArrayList<>();
        if (commonOption != null) {
            options.addAll(commonOption);
        }
        if (specialOption != null) {
            options.addAll(specialOption);
        }
        PlayerOption playerProtocol = new PlayerOption("play_protocol", 4, Long.valueOf(protocol));
        options.add(playerProtocol);
        return options;
    }

    private void cacheOptions(List<PlayerOption> options, ConfigKey configKey, String cacheKey) {
        // Cache keys are deduplicated, so repeated fills add no copies; the list is put back even
        // when it already existed.
        List<String> keyList = (List) NullSafeOps.safeMapGet(this.configKeyMap, configKey.getKey());
        if (keyList == null) {
            keyList = new ArrayList<>();
            keyList.add(cacheKey);
        } else if (!keyList.contains(cacheKey)) {
            keyList.add(cacheKey);
        }
        NullSafeOps.safeMapPut(this.configKeyMap, configKey.getKey(), keyList);
        NullSafeOps.safeMapPut(this.optionCache, cacheKey, options);
    }

    /**
     * Only protocols 1, 2 and 3 have a common setting key; any other protocol gets no common
     * options.
     */
    private List<PlayerOption> getPlayerOptions(int protocol, int strategy) {
        ConfigKey configKey = null;
        if (protocol == 1) {
            configKey = new SettingConfigKey("player_base.pdd_player_setting");
        } else if (protocol == 2) {
            configKey = new SettingConfigKey("player_base.pdd_rtc_setting");
        } else if (protocol == 3) {
            configKey = new SettingConfigKey("player_base.pdd_rtc_low_setting");
        }
        if (configKey == null) {
            return null;
        }
        registerListener(configKey);
        // Example: protocol 1 with strategy 1 is cached under "player_base.pdd_player_setting_1",
        // so each scenario keeps its own parse of the same config.
        String cacheKey = configKey.getKey() + "_" + strategy;
        try {
            this.cacheLock.lock();
            List<PlayerOption> result = (List) NullSafeOps.safeMapGet(this.optionCache, cacheKey);
            // Parsing always returns a list, so even an empty result is cached and returned later
            // without reading config again.
            if (result != null) {
                return result;
            }
            String originResult = configKey.getValue();
            // A missing or empty value, or JSON that fails to parse, caches nothing and returns
            // null, so the next call reads and parses again.
            if (!TextUtils.isEmpty(originResult)) {
                try {
                    List<PlayerOption> options = parseCommonOptions(originResult, strategy);
                    cacheOptions(options, configKey, cacheKey);
                    PlayerLogger.i(TAG, "", "[getPlayerOptionConfig]find configKey: " + cacheKey + " playerOption config size : " + NullSafeOps.safeListSize(options));
                    return options;
                } catch (JSONException e) {
                    PlayerLogger.e(TAG, "", e.getMessage());
                }
            }
            PlayerLogger.i(TAG, "", "[getPlayerOptionConfig] " + cacheKey + " no playerOption config");
            return null;
        } finally {
            this.cacheLock.unlock();
        }
    }

    /**
     * The remote key is tried before the setting key; the first one that is cached or parses wins,
     * even if it yields an empty list.
     */
    private List<PlayerOption> getSpecialBizOptions(int protocol, String bizId, String subBizId) {
        ConfigKey[] configKeys = null;
        if (protocol == 1) {
            configKeys = new ConfigKey[]{new RemoteConfigKey("pinduoduo_Android.special_biz_config." + bizId), new SettingConfigKey("special_biz_config." + bizId)};
        } else if (protocol == 2) {
            configKeys = new ConfigKey[]{new RemoteConfigKey("pinduoduo_Android.rtc_special_biz_config." + bizId), new SettingConfigKey("rtc_special_biz_config." + bizId)};
        } else if (protocol == 3) {
            configKeys = new ConfigKey[]{new RemoteConfigKey("pinduoduo_Android.rtc_low_special_biz_config." + bizId), new SettingConfigKey("rtc_low_special_biz_config." + bizId)};
        }
        if (configKeys == null) {
            return null;
        }
        registerListeners(configKeys);
        for (ConfigKey configKey : configKeys) {
            // The cache key uses the sub-biz id as given while parsing folds it, so
            // "a_first_video" and "b_first_video" get separate entries holding the same options.
            String cacheKey = configKey.getKey() + "_" + subBizId;
            try {
                // The lock is taken and released once per key, not held across both attempts.
                this.cacheLock.lock();
                List<PlayerOption> result = (List) NullSafeOps.safeMapGet(this.optionCache, cacheKey);
                if (result != null) {
                    return result;
                }
                String originResult = configKey.getValue();
                if (!TextUtils.isEmpty(originResult)) {
                    try {
                        List<PlayerOption> options = parseSubBizOptions(originResult, subBizId);
                        cacheOptions(options, configKey, cacheKey);
                        PlayerLogger.i(TAG, "", "[getPlayerOptionConfig]find configKey: " + cacheKey + " playerOption config size : " + NullSafeOps.safeListSize(options));
                        return options;
                    } catch (JSONException e) {
                        PlayerLogger.e(TAG, "", e.getMessage());
                    }
                }
            } finally {
                this.cacheLock.unlock();
            }
        }
        PlayerLogger.i(TAG, "", "[getPlayerOptionConfig] specialBiz no playerOption config");
        return null;
    }

    /**
     * Scenarios 0 and 2 share the live section, 1 uses video and 3 uses audio; any other value, or
     * a missing section, gives an empty list.
     */
    private List<PlayerOption> parseCommonOptions(String originResult, int strategy) throws JSONException {
        List<PlayerOption> options = new ArrayList<>();
        JSONObject jsonObject = new JSONObject(originResult);
        JSONObject commonObject = null;
        if (strategy == 0 || strategy == 2) {
            commonObject = jsonObject.optJSONObject("live_common_setting");
        } else if (strategy == 1) {
            commonObject = jsonObject.optJSONObject("video_common_setting");
        } else if (strategy == 3) {
            commonObject = jsonObject.optJSONObject("audio_common_setting");
        }
        return parseOptionObject(commonObject, options);
    }

    /**
     * The bizId parameter holds the sub-biz id; an id containing first_video, next_video or
     * music_pict, checked in that order, is folded to that name.
     */
    private List<PlayerOption> parseSubBizOptions(String originResult, String bizId) throws JSONException {
        List<PlayerOption> options = new ArrayList<>();
        String subBizId = bizId;
        if (bizId.contains("first_video")) {
            subBizId = "first_video";
        } else if (bizId.contains("next_video")) {
            subBizId = "next_video";
        } else if (bizId.contains("music_pict")) {
            subBizId = "music_pict";
        }
        JSONObject subBizObject = new JSONObject(originResult).optJSONObject("sub_business_list");
        if (subBizObject != null) {
            // An exact sub-biz entry wins over the "*" fallback; with neither, or with no
            // sub_business_list, the list is empty.
            if (subBizObject.has(subBizId)) {
                options = parseOptionObject(subBizObject.optJSONObject(subBizId), options);
            } else if (subBizObject.has("*")) {
                options = parseOptionObject(subBizObject.optJSONObject("*"), options);
            }
        }
        return options;
    }

    /**
     * An entry name must split on "_" into exactly three parts, the first naming the option group
     * and the third the value type; other names are skipped. Example: "codec_x_int" gives group 2
     * with int values.
     */
    private List<PlayerOption> parseOptionObject(JSONObject jsonObject, List<PlayerOption> options) {
        if (jsonObject == null) {
            return options;
        }
        for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
            String func = it.next();
            String[] dataArray = NullSafeOps.safeStringSplit(func, "_");
            // optJSONObject gives null for a non-object entry, which parseOptionGroup then
            // ignores.
            JSONObject groupOption = jsonObject.optJSONObject(func);
            if (dataArray.length == 3) {
                options = parseOptionGroup(groupOption, dataArray[0], options, dataArray[2]);
            }
        }
        return options;
    }

    /**
     * Each key in the group becomes one option of the given type: int as a Long, float as a Float
     * narrowed from double, and string as a String.
     */
    private List<PlayerOption> parseOptionGroup(JSONObject optionObject, String groupKey, List<PlayerOption> options, String type) {
        if (optionObject != null) {
            int optionGroupId = getOptionGroupId(groupKey);
            Iterator<String> it = optionObject.keys();
            while (it.hasNext()) {
                PlayerOption playerOption = null;
                String key = it.next();
                char c = '\uffff';
                // The hash switch only narrows the choice and the equals check decides; c keeps
                // its initial value when no type matches.
                switch (NullSafeOps.safeStringHashCode(type)) {
                    case -891985903:
                        if (NullSafeOps.safeStringEquals(type, "string")) {
                            c = 2;
                            break;
                        }
                        break;
                    case 104431:
                        if (NullSafeOps.safeStringEquals(type, "int")) {
                            c = 0;
                            break;
                        }
                        break;
                    case 97526364:
                        if (NullSafeOps.safeStringEquals(type, "float")) {
                            c = 1;
                            break;
                        }
                        break;
                }
                if (c == 0) {
                    // optInt gives 0 and optDouble gives NaN when a value is missing or not
                    // numeric.
                    playerOption = new PlayerOption(key, optionGroupId, Long.valueOf(optionObject.optInt(key)));
                } else if (c == 1) {
                    playerOption = new PlayerOption(key, optionGroupId, Float.valueOf((float) optionObject.optDouble(key)));
                } else if (c == 2) {
                    playerOption = new PlayerOption(key, optionGroupId, optionObject.optString(key));
                }
                // For an unknown type playerOption stays null, and that null is still added to the
                // list.
                options.add(playerOption);
            }
        }
        return options;
    }

    /**
     * Maps format to 1, codec to 2, sws to 3, player to 4 and swr to 5; any other name gives 0.
     */
    private int getOptionGroupId(String groupKey) {
        switch (NullSafeOps.safeStringHashCode(groupKey)) {
            case -1268779017:
                if (NullSafeOps.safeStringEquals(groupKey, "format")) {
                    return 1;
                }
                return 0;
            case -985752863:
                if (NullSafeOps.safeStringEquals(groupKey, "player")) {
                    return 4;
                }
                return 0;
            case 114318:
                if (NullSafeOps.safeStringEquals(groupKey, "swr")) {
                    return 5;
                }
                return 0;
            case 114319:
                if (NullSafeOps.safeStringEquals(groupKey, "sws")) {
                    return 3;
                }
                return 0;
            case 94834710:
                if (NullSafeOps.safeStringEquals(groupKey, "codec")) {
                    return 2;
                }
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Calls PlayerConfigUtil.getPlayerFunc with the scenario and discards its result before
     * merging. The result always ends with the play_protocol option, so it is never null or empty.
     */
    public List<PlayerOption> getPlayerOptionConfig(String bizId, String subBizId, int strategy, int protocol) {
        PlayerLogger.i(TAG, "", "[getPlayerOptionConfig] bizId: " + bizId + " subBizId: " + subBizId + " scenario: " + strategy + " protocol: " + protocol);
        PlayerConfigUtil.getPlayerFunc(strategy);
        List<PlayerOption> options = mergeOptions(protocol, strategy, bizId, subBizId);
        PlayerLogger.i(TAG, "", "[getPlayerOptionConfig] playerOption config size : " + NullSafeOps.safeListSize(options));
        return options;
    }
}
