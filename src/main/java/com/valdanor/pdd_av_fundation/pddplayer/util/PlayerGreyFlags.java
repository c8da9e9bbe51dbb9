/*
 * Holds AB keys and static checks that read them through two different config helpers.
 */
package com.valdanor.pdd_av_fundation.pddplayer.util;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.BoolConfigShell;

public class PlayerGreyFlags {

  public static final String PRELOAD_RANGE_KEY ="ab_player_preload_enable_range_5450";

  private static final String HTTPS_REPLACE_KEY = "ab_player_https_replace_5810";

  private static final String PLAYER_VERSION_KEY = "ab_get_player_version_main_6110";

  public static final String LIVE_NODE_OPTIMIZE_KEY = "live_node_optimize_open_5470";

  public static final String GREY_LOG_TAG = "PlayerGreyUtils";

  /**
   * Defaults to true when the key is unset, while the HTTPS check below defaults to false.
   */
  public static boolean isPreloadEnabled() {
    return BoolConfigShell.getInstance().getBoolean(PRELOAD_RANGE_KEY, true);
  }

  public static final boolean isHttpsReplaceEnabled() {
    return InnerPlayerGreyUtil.isAB(PlayerGreyFlags.HTTPS_REPLACE_KEY,false);
  }


  /**
   * Returns a constant true without reading any config.
   */
  public static boolean isAlwaysOn() {
    return true;
  }
}
