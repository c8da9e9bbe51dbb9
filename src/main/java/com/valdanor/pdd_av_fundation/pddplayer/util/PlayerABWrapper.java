package com.valdanor.pdd_av_fundation.pddplayer.util;

import com.media.tronplayer.util.InnerPlayerGreyUtil;

public class PlayerABWrapper {

    /**
     * Delegates to the player's memory-cached A/B lookup; defaultValue is passed through
     * unchanged.
     */
    public static boolean isABWithMemCache(String key, boolean defaultValue) {
        return InnerPlayerGreyUtil.isABWithMemCache(key, defaultValue);
    }
}
