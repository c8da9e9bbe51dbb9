/*
 * Bundles the data, error and event callbacks as empty defaults, so an implementer overrides only
 * the ones it needs.
 */
package com.valdanor.pdd_av_foundation.playcontrol.listener;

import android.os.Bundle;

public interface PlayCallbackAdapter {
    default void onPlayerData(int type,byte[] data,Bundle extra) {
    }

    default void onError(int errorCode, Bundle extra) {
    }

    default void onPlayerEvent(int event, Bundle extra) {
    }
}
