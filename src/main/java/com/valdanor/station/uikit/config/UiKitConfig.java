package com.valdanor.station.uikit.config;

import com.valdanor.core.ab.AbTest;

/**
 * Switches of the ui kit that the start and home screens read; each is an experiment flag read
 * on every call.
 */
public class UiKitConfig {

    /** Create the window's decor view before the start screen's onCreate. */
    public static boolean enableDecorViewInit() {
        return AbTest.isTrue("ab_uikit_decor_view_init", false);
    }

    /** Hand the launch intent to the mix-scan module before opening home. */
    public static boolean enableMixScan() {
        return AbTest.isTrue("ab_uikit_mix_scan", true);
    }

    /** Clear the rural home module's data when its screen is destroyed. */
    public static boolean isEnabled() {
        return AbTest.isTrue("ab_uikit_config_enabled", true);
    }
}
