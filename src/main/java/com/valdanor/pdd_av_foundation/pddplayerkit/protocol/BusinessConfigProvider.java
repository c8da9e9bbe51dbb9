/*
 * Picks one player session config out of JSON text held by the experiment config service. The text
 * is read under a key built from the play scenario and business type, first with a platform prefix
 * through getConfig and then without it through getExtraConfig. findMatchingConfig parses it under
 * the device model, the brand or a shared list key, and returns the first entry whose business and
 * sub-business ids match. loadConfigByKey instead reads a named player_opt entry and accepts only
 * wildcard entries.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.protocol;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.JSONFormatUtilsShell;
import com.valdanor.pdd_av_fundation.pddplayer.controller.ProtocolController;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 负责动态加载business_player_type_config或者player_opt配置
 */
public class BusinessConfigProvider {
    /**
     * Never returns null: when neither key yields a match, an empty config with an empty tron
     * option list is made. The scenario is always written onto whatever is returned.
     */
    public static PlaySessionConfig loadPreloaderConfig(String defaultBusinessId, String defaultSubBusinessId,
                                                 final int playScenario,
                                                 final String bizType) {
        String uniqueIdentityName = ProtocolController.getPreloaderConfigName("pinduoduo_Android",playScenario,bizType);
        String commonIdentityName = ProtocolController.getPreloaderConfigName("",playScenario,bizType);
        // The prefixed key is tried first, and its match, if any, wins over the common key's.
        PlaySessionConfig playSessionConfig = findMatchingConfig(
                ExpConfigShell.getInstance().getConfig(uniqueIdentityName, "")
                , defaultBusinessId, defaultSubBusinessId);
        if (playSessionConfig == null) {
            playSessionConfig = findMatchingConfig(
                    ExpConfigShell.getInstance().getExtraConfig(commonIdentityName, "")
                    , defaultBusinessId, defaultSubBusinessId);
        }

        if (playSessionConfig == null) {
            playSessionConfig = new PlaySessionConfig();
            playSessionConfig.setTronOptions(new ArrayList<>());
        }
        playSessionConfig.setPlayScenario(playScenario);
        PlayerLogger.i("ProtocolKitController", "", "PreloaderConfig is " + playSessionConfig);
        return playSessionConfig;
    }

    public static PlaySessionConfig loadConfigByKey(String configKey) {
        // For configKey "low_latency" the key read is "player_opt.low_latency".
        String uniqueIdentityName = "player_opt." + configKey;
        String playOptConfig = ExpConfigShell.getInstance().getExtraConfig(uniqueIdentityName, "");
        if (!TextUtils.isEmpty(playOptConfig)) {
            // Passing "*" as both requested ids means an entry matches only if its own ids are
            // literally "*", since isBusinessIdMatch compares the requested id with the entry's
            // id. Empty text or no match gives null.
            return findMatchingConfig(playOptConfig, "*", "*");
        }
        return null;
    }

    /**
     * Returns null for empty text, a parse failure or no matching entry; when several entries
     * match, the first in list order is returned.
     */
    public static PlaySessionConfig findMatchingConfig(String playerConfigStr, String defaultBusinessId,
                                                        String defaultSubBusinessId) {

        if (TextUtils.isEmpty(playerConfigStr)) {
            return null;
        }
        List<PlaySessionConfig> playSessionConfigList = null;


        // Each lookup runs only while the previous one returned null, so a model-specific list
        // hides the brand and shared lists even if none of its entries matches the ids.
        try {
            // 先读model
            playSessionConfigList = JSONFormatUtilsShell
                .getInstance()
                .fromJsonList(playerConfigStr, Build.MODEL, new TypeToken<List<PlaySessionConfig>>() {
                }.getType());
            PlayerLogger.i("ProtocolKitController","", "try getDynamicProtocol from model "+Build.MODEL);
            // 机型不存在则读brand
            if (playSessionConfigList == null) {
                playSessionConfigList = JSONFormatUtilsShell
                    .getInstance()
                    .fromJsonList(playerConfigStr, Build.BRAND, new TypeToken<List<PlaySessionConfig>>() {
                    }.getType());
                PlayerLogger.i("ProtocolKitController", "","try getDynamicProtocol from brand "+Build.BRAND);
            }

            // brand不存在则读configs
            if (playSessionConfigList == null) {
                playSessionConfigList = JSONFormatUtilsShell
                    .getInstance()
                    .fromJsonList(playerConfigStr, "business_player_type_configs", new TypeToken<List<PlaySessionConfig>>() {
                    }.getType());
                PlayerLogger.i("ProtocolKitController", "", "try getDynamicProtocol from configs ");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            PlayerLogger.e("ProtocolKitController","","getDynamicProtocol error");
        }

        if (playSessionConfigList != null) {
            PlaySessionConfig defaultConfig = null;
            Iterator<PlaySessionConfig> iterator = NullSafeOps.safeListIterator(playSessionConfigList);
            while (iterator.hasNext()) {
                PlaySessionConfig config = iterator.next();
                if (isBusinessIdMatch(defaultBusinessId, config.getBusinessId()) && isBusinessIdMatch(defaultSubBusinessId,
                        config.getSubBusinessId())) {
                    defaultConfig = config;
                    break;
                }
            }
        return defaultConfig;
        }
        return null;
    }

    /**
     * Only the config side's "*" is a wildcard: requested "live" matches entry ids "live" or "*",
     * while requested "*" does not match entry "live". Two nulls also compare equal.
     */
    private static boolean isBusinessIdMatch(String businessId,String cmpBusinessId) {
        return TextUtils.equals("*",cmpBusinessId) || TextUtils.equals(businessId,cmpBusinessId);
    }
}
