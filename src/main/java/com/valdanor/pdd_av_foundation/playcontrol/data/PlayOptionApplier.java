package com.valdanor.pdd_av_foundation.playcontrol.data;

import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerOption;
import com.valdanor.pdd_av_foundation.playcontrol.manager.config.PlayerConfigManager;
import com.valdanor.pdd_av_foundation.playcontrol.controller.PlayControlState;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies the player option config for the current request's business, retry count and playback
 * rate.
 */
public class PlayOptionApplier {

    private PlayControlState request;

    public PlayOptionApplier(PlayControlState request) {
        this.request = request;
    }

    public void applyOptions() {
        // A null request makes this a no-op.
        if (request == null) {
            return;
        }
        List<PlayerOption> playerOptions = PlayerConfigManager.getInstance().getPlayerOptionConfig(request.getBizType(), request.getBizId(), request.getRetryCount(), request.getProtocol());
        // No config leaves the request's player options untouched rather than clearing them.
        if (playerOptions == null || NullSafeOps.safeListSize(playerOptions) == 0) {
            return;
        }
        // "force_use_flv" and "config_id" are applied to the request; all other options are passed on
        List<PlayerOption> playerOptionsWithoutMust = new ArrayList<>();
        for(int i = 0; i < NullSafeOps.safeListSize(playerOptions); i++) {
            PlayerOption playerOption = NullSafeOps.safeListGet(playerOptions, i);
            // Only a value of exactly 1 turns the FLV fallback on; any other number turns it off. An option
            // with a null longVal falls through to the pass-on list.
            if (playerOption.longVal != null && NullSafeOps.safeStringEquals("force_use_flv", playerOption.optName)) {
                request.setFallbackConfig(playerOption.longVal.intValue() == 1);
            } else if (NullSafeOps.safeStringEquals("config_id", playerOption.optName) && playerOption.longVal != null) {
                request.setConfigId(UnboxGuard.unboxLong(playerOption.longVal));
            } else {
                playerOptionsWithoutMust.add(playerOption);
            }
        }
        // Replaces the request's option list even when every option was consumed above, so it may
        // be set to an empty list.
        request.setPlayerOptions(playerOptionsWithoutMust);
    }
}
