/*
 * Reads a preload policy number from config once at class load and reports whether it selects
 * native stream selection.
 */
package com.valdanor.pdd_av_foundation.playcontrol.manager;

import com.media.tronplayer.net.PlayerDNSProxy;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

public class PreloaderApi implements PreloadStrategy {

    private static long preloadPolicy = PlayerDNSProxy.parseLong(
            ExpConfigShell.getInstance().getConfig("ab_player_preloader_policy_type_6430", "3"),
            SelectMode.SELECT_STREAM_NATIVE_RUNNOBLOCK.ordinal());

    public static boolean isNativeSelect() {
        // Compares against ordinal 2: the default "3" gives true, while 0 or 1 give false.
        return  preloadPolicy >= SelectMode.SELECT_STREAM_NATIVE.ordinal();
    }
    public enum SelectMode {
        SELECT_DEFAULT,
        SELECT_STREAM_WORKTHREAD,
        SELECT_STREAM_NATIVE,
        SELECT_STREAM_NATIVE_RUNNOBLOCK
    }

    static {
        // Runs after the field initializer above, since static initializers execute in source
        // order.
        PlayerLogger.i("PreloaderApi", "PreloaderApi", "sPreloaderPolicy is " + preloadPolicy);
    }
}
