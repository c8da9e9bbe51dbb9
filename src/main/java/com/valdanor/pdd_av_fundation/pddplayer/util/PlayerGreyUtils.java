/*
 * Exposes player feature switches as static booleans, most of them backed by an A/B lookup through
 * InnerPlayerGreyUtil with a fallback default. The size/rotate switch is read once when the class
 * loads and kept in a constant, so later changes to that experiment are not seen until the process
 * restarts. isEnablePreloadRange and enableHttpsReplace query on every call, and
 * enableFixFlashScreenPk is fixed at true.
 */
package com.valdanor.pdd_av_fundation.pddplayer.util;

import com.media.tronplayer.util.InnerPlayerGreyUtil;

public class PlayerGreyUtils {
    public static final String TAG = "PlayerGreyUtils";
    private static final boolean ENABLE_SIZE_ROTATE_RENDER_IMMEDIATELY = InnerPlayerGreyUtil.isAB("ab_enable_size_rote_render_immediately_5860", false);
    private static final String ENABLE_HTTPS_REPLACE = "ab_player_https_replace_5810";
    public static final String ENABLE_RACE_IP = "live_node_optimize_open_5470";
    public static final String ENABLE_RANGE_KEY = "ab_player_preload_enable_range_5450";

    private static final String ENABLE_GET_PLAYER_VERSION_MAIN = "ab_get_player_version_main_6110";

    public static boolean isEnablePreloadRange() {
        // Uses the same key string as ENABLE_RANGE_KEY, so changing one without the other makes
        // them diverge; true is the fallback.
        return InnerPlayerGreyUtil.isAB("ab_player_preload_enable_range_5450", true);
    }

    public static final boolean enableHttpsReplace() {
        return InnerPlayerGreyUtil.isAB(ENABLE_HTTPS_REPLACE, false);
    }

    public static final boolean enableSizeRotateRenderImmediately() {
        return ENABLE_SIZE_ROTATE_RENDER_IMMEDIATELY;
    }

    public static boolean enableFixFlashScreenPk() {
        return true;
    }
}
