/*
 * Holds the gift-player switch loaded from the dynamic config key "gift.player_config", whose
 * player_config field Gson parses into this class. isNotAllowGiftPlayer turns the default flag and
 * the brand/model blacklist into one answer that is computed once and cached.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.player;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.config.ConfigManager;

import java.util.List;

import org.json.JSONObject;

public class SpecGiftConfig {

    @SerializedName("default_enable")
    private boolean defaultEnable = true;


    @SerializedName("black_model_brand")
    private List<String> blackList;

    public List<String> getBlackList() {
        return blackList;
    }

    public void setBlackList(List<String> blackList) {
        this.blackList = blackList;
    }

    @SerializedName("black_version")
    private List<String> blackVersion;

    /**
     * Null until isNotAllowGiftPlayer first runs, then holds its cached answer, so later changes
     * to defaultEnable or blackList are not seen.
     */
    private Boolean isEnableShowFullGift;

    public boolean isNotAllowGiftPlayer() {
        if (isEnableShowFullGift == null) {
            isEnableShowFullGift = true;
            if (!defaultEnable) {
                isEnableShowFullGift = false;
                return true;
            }

            if (blackList != null) {
                for (String item : blackList) {
                    // Exact, case-sensitive match against either the device brand or the model, so
                    // an entry equal to Build.MODEL disables playback even if the brand is not
                    // listed.
                    if (TextUtils.equals(item, Build.BRAND)
                            || TextUtils.equals(item, Build.MODEL)) {
                        isEnableShowFullGift = false;
                        return true;
                    }
                }
            }

        }
        return !isEnableShowFullGift;
    }

    public static SpecGiftConfig getDynamicConfig() {
        String config = ConfigManager.getInstance().getString("gift.player_config", "");
        SpecGiftConfig specGiftConfig = new SpecGiftConfig();
        if (!TextUtils.isEmpty(config)) {
            Logger.info("SpecGiftConfig", "black list is " +config);
            try {
                JSONObject jsonObject = new JSONObject(config);
                // optString yields an empty string when the field is absent, and Gson returns null
                // for empty input, so the result can be null; a parse exception instead keeps the
                // default instance, which allows playback.
                String playerConfigStr = jsonObject.optString("player_config");
                specGiftConfig = new Gson().fromJson(playerConfigStr, SpecGiftConfig.class);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return specGiftConfig;
    }
}
