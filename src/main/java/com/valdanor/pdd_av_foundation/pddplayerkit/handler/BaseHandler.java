/*
 * Base for player handlers that holds the controller only through a weak reference and offers
 * helpers to send events or post work to it. Each helper does nothing once the controller is gone,
 * so subclasses read it through getPlayer and must handle a null result.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.handler;

import android.os.Bundle;

import com.valdanor.pdd_av_foundation.pddplayerkit.playerchecker.PlayerController;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.lang.ref.WeakReference;

/**
 * 为了使用方便，Handler持有PlayerController弱引用，调用时须检测null值，避免内存泄漏
 *
 */
public class BaseHandler {
    protected String tag = "" + NullSafeOps.hashCodeOf(this);
    protected WeakReference<PlayerController> playerRef;

    /**
     * The player must be non-null here, and its config tag replaces the hash-code default set when
     * the field is initialized.
     */
    public BaseHandler(PlayerController player) {
        tag = player.getConfig().tag;
        playerRef = new WeakReference<>(player);
    }

    protected PlayerController getPlayer() {
        if (playerRef != null && playerRef.get() != null) {
            return playerRef.get();
        }
        return null;
    }

    protected void notifyEvent(int whatKey, Bundle bundle) {
        PlayerController player = getPlayer();
        if (player != null) {
            player.sendEvent(1, whatKey, 0, bundle, null);
        }
    }

    protected void notifyEventWithData(int whatKey, byte[] data, Bundle bundle) {
        PlayerController player = getPlayer();
        if (player != null) {
            player.sendEvent(4, whatKey, 0, bundle, data);
        }
    }

    protected void post(Runnable runnable) {
        PlayerController player = getPlayer();
        if (player != null) {
            player.postToUi(runnable);
        }
    }
}
