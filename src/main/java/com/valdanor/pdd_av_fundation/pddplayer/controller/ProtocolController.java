/*
 * Builds experiment and preloader config names from a play scenario's group name, and chooses a
 * PlayerProtocol for a business and sub-business. It picks the first matching entry in the
 * scenario's experiment config and falls back to the scenario's default protocol. It also reads a
 * text asset into a single string.
 */
package com.valdanor.pdd_av_fundation.pddplayer.controller;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.JSONFormatUtilsShell;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.BusinessConfig;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayScenario;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerProtocol;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerProtocolBuilder;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

public class ProtocolController {
    /**
     * Wildcard that isBusinessSame accepts as a config value matching any business id.
     */
    public static final String ALL = "*";
    private static final String TAG;

    static {
        TAG = "ProtocolController";
    }

    /**
     * For group name G, the result is "pinduoduo_Android." + G + "pddplayer_core_config". No
     * separator is inserted after G, and getConfigName builds the same name without the prefix.
     */
    public static String getClientAppExpConfigName(int scenario) {
        return "pinduoduo_Android." + PlayScenario.getConfigGroupName(scenario) + "pddplayer_core_config";
    }

    public static String getConfigName(int scenario) {
        return PlayScenario.getConfigGroupName(scenario) + "pddplayer_core_config";
    }

    public static PlayerProtocol getDynamicProtocol(String businessId, String subBusinessId, int scenario) {
        // A missing config comes back as the empty default, which leads to the scenario default
        // protocol below.
        String expConfig = ExpConfigShell.getInstance().getExtraConfig(getConfigName(scenario), "");
        List<BusinessConfig> businessConfigs = null;
        try {
           // Only the "business_player_type_configs" list is parsed. Any failure is logged and
           // leaves businessConfigs null, which also ends in the default protocol.
           businessConfigs = JSONFormatUtilsShell.getInstance().fromJsonList(expConfig,
                            "business_player_type_configs",
                            new TypeToken<List<BusinessConfig>>() {}.getType());
        } catch (Throwable e) {
            e.printStackTrace();
            PlayerLogger.e(TAG, "", "getDynamicProtocol error");
        }
        PlayerProtocol defaultProtocol = null;
        if (businessConfigs != null) {
            Iterator<BusinessConfig> it = NullSafeOps.safeListIterator(businessConfigs);
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                BusinessConfig businessConfig = it.next();
                // The first entry whose business id and sub-business id both match wins. Later
                // entries are not checked.
                if (isBusinessSame(businessId, businessConfig.getBusinessId())
                        && isBusinessSame(subBusinessId, businessConfig.getSubBusinessId())) {
                    defaultProtocol = new PlayerProtocol();
                    defaultProtocol.setPlayPolicy(businessConfig.getPlayPolicy());
                    defaultProtocol.setPlayerProtocolBuilder(
                            PlayerProtocolBuilder.getDefaultTronConfig().addAllOpt(businessConfig.getTronOptions()));
                    break;
                }
            }
        }
        // Reached when the config is absent, fails to parse, or has no matching entry.
        if (defaultProtocol == null) {
          return PlayerProtocol.createDefaultProtocol(scenario);
        }
        return defaultProtocol;
    }

    public static String getPreloaderConfigName(String prefix, int scenario, String suffix) {
        // A null suffix adds nothing, so (prefix "p", suffix null) gives "p" + G +
        // "player_preloader_config".
        return prefix + PlayScenario.getConfigGroupName(scenario) + "player_preloader_config" + (suffix == null ? "" : suffix);
    }

    public static String getStringFromAsset(Context context, String assetFile) {
        // Returns null only for a null context or an empty name. A read failure instead yields
        // whatever text was read, possibly "".
        if (context == null || TextUtils.isEmpty(assetFile)) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        try {
            inputStream = context.getAssets().open(assetFile);
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                // readLine drops line terminators, so the lines are joined directly: "a\nb"
                // becomes "ab".
                text.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return text.toString();
    }

    // "*" in the config matches any business
    private static boolean isBusinessSame(String business, String businessInConfig) {
        // TextUtils.equals treats two nulls as equal, so a null id matches a config entry whose id
        // is also null.
        return TextUtils.equals("*", businessInConfig) || TextUtils.equals(business, businessInConfig);
    }
}
