package com.media.tronplayer.config;

import com.media.tronplayer.util.InnerPlayerGreyUtil;

/**
 * Player switches read by the render programs: experiments go through the player's A/B lookup.
 */
public class PlayerConfig {

    /**
     * When on, the GL programs keep the first GL error of a draw for the renderer to report. No
     * caller names a switch for it, so it stays off.
     */
    public static boolean enableGlErrorRecord = false;

    public static boolean getAbBoolean(String key, boolean defaultValue) {
        return InnerPlayerGreyUtil.isABWithMemCache(key, defaultValue);
    }
}
