/*
 * Mutable holder of effect settings. The constructor sets only mode, enabled and active, and
 * leaves effectSet, metrics and filter null until they are assigned.
 */
package com.valdanor.video_record_core.base.data.config;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.render.filter.EffectFilter;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.LightUtils;

import java.util.concurrent.ConcurrentHashMap;

public class EffectConfig {

    public int mode;
    public LightUtils.LuxStats effectSet;
    public ConcurrentHashMap<String, Integer> metrics;
    public EffectFilter filter;

    /**
     * The two flags are independent; a new config is disabled but active.
     */
    public boolean enabled;
    public boolean active;

    public EffectConfig() {
        mode = 0;
        enabled = false;
        active = true;
    }
}
