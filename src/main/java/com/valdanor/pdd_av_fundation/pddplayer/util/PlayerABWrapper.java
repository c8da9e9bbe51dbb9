package com.valdanor.pdd_av_fundation.pddplayer.util;

import com.media.tronplayer.config.PlayerAbConfig;

public class PlayerABWrapper {

    /**
     * Delegates to PlayerAbConfig's memory-cached lookup; defaultValue is passed through
     * unchanged.
     */
    public static boolean isABWithMemCache(String key, boolean defaultValue) {
        return PlayerAbConfig.getAbWithMemCache(key, defaultValue);
    }
}
