/*
 * Turns a play scenario type into configuration key names and resolves a PDDPlayerProtocol from
 * remote configuration. getDynamicProtocol reads the scenario's core config JSON, parses its
 * business_player_type_configs list into PDDBusinessConfig entries, and copies the first entry
 * whose business and sub-business ids both match into a new protocol. When nothing matches, it
 * returns the scenario default. A separate helper reads an asset file into one string.
 */
package com.valdanor.pdd_av_fundation.pddplayer.controller;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.valdanor.core.config.Configuration;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PDDBusinessConfig;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PDDIJKPlayerProtocolBuilder;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PDDPlayScenario;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PDDPlayerProtocol;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.basekit.util.JsonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class PDDProtocolController {
    /**
     * Wildcard id: a config entry whose business or sub-business id is this string matches any
     * requested id.
     */
    public static final String ALL = "*";
    private static final String TAG = PDDProtocolController.class.getSimpleName();
    /**
     * Example: type LIVE (0) gives "live.pddplayer_core_config"; an unknown type falls back to the
     * video group.
     */
    public static String getConfigName(int type) {
        return PDDPlayScenario.getConfigGroupName(type) + "pddplayer_core_config";
    }
    /**
     * A null appName adds nothing; e.g. prefix "a.", type VIDEO (1) and appName null give
     * "a.video.player_preloader_config".
     */
    public static String getPreloaderConfigName(String prefix,int type,String appName) {
        return prefix+PDDPlayScenario.getConfigGroupName(type) + "player_preloader_config"+(appName == null ? "" : appName);
    }

    /**
     * Same name as getConfigName with a fixed client prefix put in front.
     */
    public static String getClientAppExpConfigName(int type) {
        return "pinduoduo_Android."+PDDPlayScenario.getConfigGroupName(type) + "pddplayer_core_config";
    }

    /**
     * Prefixes the suffix, e.g. "x" becomes "player_opt.x".
     */
    public static String geTopLevelConfigKey(String config_suffix) {
        return "player_opt."+config_suffix;
    }

    public static PDDPlayerProtocol getDynamicProtocol(Context context, String businessId, String subBusinessId, int type) {
        // An absent key yields the empty default; a null list or a thrown parse error both end in
        // the scenario default protocol.
        String jsonString = Configuration.getInstance().getConfiguration(PDDProtocolController.getConfigName(type), "");
        //解析business_player_type_configs
        List<PDDBusinessConfig> config = null;
        PDDPlayerProtocol protocol = null;
        try {
            config = JsonUtil.fromJson(jsonString, "business_player_type_configs",
                    new TypeToken<List<PDDBusinessConfig>>() {
                    }.getType());
        } catch (Throwable e) {
            e.printStackTrace();
            PlayerLogger.e(TAG, "getDynamicProtocol error");
        }

        if(config != null) {
            // Order matters: the first match wins, so a leading entry with "*" for both ids
            // shadows every later, more specific entry.
            for (PDDBusinessConfig cfg : config) {
                if (isBusinessSame(businessId, cfg.getBusinessId()) && isBusinessSame(subBusinessId, cfg.getSubBusinessId())) {
                    protocol = new PDDPlayerProtocol();
                    protocol.setPlayPolicy(cfg.getPlayPolicy());
                    protocol.setPlayerType(cfg.getPlayerType());
                    // Starts from a fresh default builder and appends the entry's options; a null
                    // option list leaves the builder with no extras.
                    protocol.setPDDIJKPlayerProtocolBuilder(PDDIJKPlayerProtocolBuilder.getDefaultIJKConfig().addAllOpt(cfg.getIjkOptions()));
                    break;
                }
            }
        }
        // Reached when nothing parsed or no entry matched; LIVE and LINK_LIVE get the live
        // builder, other types the plain default.
        if (protocol == null) {
            return PDDPlayerProtocol.createDefaultProtocol(type);
        }else{
            return protocol;
        }
    }

    /**
     * TextUtils.equals is null-safe, so a null requested id matches an entry whose id is also null
     * or absent; the "*" check lets the wildcard match any request, null included.
     */
    private static boolean isBusinessSame(String mBusinessId, String cBusinessId){
        return TextUtils.equals(ALL, cBusinessId) || TextUtils.equals(mBusinessId, cBusinessId);
    }

    private static boolean isPlayScenarioSame(int mtype, int ctype){
        return mtype == ctype;
    }

    /**
     * Returns null only for a null context or empty name. Lines are appended without separators,
     * so line breaks are lost; on an open or read error the text read so far is returned, possibly
     * empty.
     */
    public static String getStringFromAsset(Context context, String name) {
        if (context == null || TextUtils.isEmpty(name)) {
            return null;
        }
        StringBuilder json = new StringBuilder();
        InputStream is = null;
        try {
            is = context.getAssets().open(name);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                json.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the stream even when reading throws.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return json.toString();
    }
}
