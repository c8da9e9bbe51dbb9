/*
 * A SwitchStrategy that holds an atomic preload-running flag, initially false, and a
 * disable-all-preload switch read from an AB test when constructed.
 */
package com.valdanor.pdd_av_foundation.playcontrol.manager;

import com.media.tronplayer.util.InnerPlayerGreyUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public class PreLoadManager implements SwitchStrategy {
    private final String tag = "PreLoadManagerImpl";
    private AtomicBoolean preloadRunning = new AtomicBoolean(false);
    private boolean preloadAllDisabled = InnerPlayerGreyUtil.isAB("ab_disable_preload_all_6300", false);
}
