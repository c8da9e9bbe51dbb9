/*
 * Holds the settings a play controller has been given, as plain fields with getters and setters
 * and no validation. The defaults matter: business type and id start as "*", retry count as 1,
 * protocol as 1, and mode and stage as 0. The option list starts empty. Two accessors do more than
 * store a value: getMode folds every mode other than 1 to 0, and parseBusinessContext merges a
 * JSON string into a business context that keeps growing.
 */
package com.valdanor.pdd_av_foundation.playcontrol.controller;

import android.text.TextUtils;

import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerOption;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mainly for record playcontroll setter's parameter message
 */
public class PlayControlState {
    private String tag = NullSafeOps.safeObjectHashCode(this) + "";
    private String bizType = "*";
    private String bizId = "*";
    private int mode = 0;
    private boolean smallWindow = false;
    private boolean playInfoUnmatchedShowId;


    private int retryCount = 1;

    /**
     * getPlayerOptions returns this list itself, not a copy, and setPlayerOptions swaps the
     * reference, so callers share the list and may replace it.
     */
    private List<PlayerOption> playerOptions = new ArrayList<>();

    /**
     * The "force_use_flv" option: an RTC play falls back to its FLV stream at prepare.
     */
    private boolean fallbackConfig = false;

    private int stage = 0;

    private long configId;
    private int protocol = 1;
    private int fillMode;
    private boolean renderLandscapeFit;


    /**
     * Written only by parseBusinessContext; keys build up across calls, and a repeated key takes
     * the newest value.
     */
    private JSONObject businessContext = new JSONObject();

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public int getMode() {
        // Normalizes to 0 or 1: setMode(1) reads back 1, while setMode(2) or setMode(-1) reads
        // back 0.
        if (mode != 1) {
            return 0;
        }
        return 1;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }


    public void setSmallWindow(boolean smallWindow) {
        this.smallWindow = smallWindow;
    }

    public boolean isSmallWindow() {
        return smallWindow;
    }

    public void parseBusinessContext(String context) {
        if (!TextUtils.isEmpty(context)) {
            try {

                // The whole string is parsed first, so malformed JSON throws here before any key
                // is merged.
                JSONObject  jsonObject = new JSONObject(context);
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // If getString throws for a later key, the earlier keys stay merged, because
                    // each key is put as soon as it is read.
                    String value = jsonObject.getString(key);
                    businessContext.put(key, value);
                }
            } catch (JSONException e) {
                PlayerLogger.e("PlayControlState",tag, "parse businessContext failed");
            }
        } else {
            // A null or empty string only logs, and the existing context is kept.
            PlayerLogger.e("PlayControlState", tag, "businessContext is empty");
        }
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public List<PlayerOption> getPlayerOptions() {
        return playerOptions;
    }

    public void setPlayerOptions(List<PlayerOption> playerOptions) {
        this.playerOptions = playerOptions;
    }

    public boolean getFallbackConfig() {
        return fallbackConfig;
    }

    public void setFallbackConfig(boolean fallbackConfig) {
        this.fallbackConfig = fallbackConfig;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setPlayInfoUnmatchedShowId(boolean unmatched) {
        this.playInfoUnmatchedShowId = unmatched;
    }

    public boolean isPlayInfoUnmatchedShowId() {
        return playInfoUnmatchedShowId;
    }

    public void setConfigId(long configId) {
        this.configId = configId;
    }

    public long getConfigId() {
        return configId;
    }

    public int getFillMode() {
        return fillMode;
    }

    public void setFillMode(int fillMode) {
        this.fillMode = fillMode;
    }

    public boolean isRenderLandscapeFit() {
        return renderLandscapeFit;
    }

    public void setRenderLandscapeFit(boolean renderLandscapeFit) {
        this.renderLandscapeFit = renderLandscapeFit;
    }
}
