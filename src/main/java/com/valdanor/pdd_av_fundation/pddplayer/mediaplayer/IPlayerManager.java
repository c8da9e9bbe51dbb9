/*
 * Extends the player core contract with Object as its core type, adding teardown, a reporter that
 * can be set and read, and an initialization check.
 */
package com.valdanor.pdd_av_fundation.pddplayer.mediaplayer;

import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerReporter;

public interface IPlayerManager extends IPlayerCoreManager<Object> {
    int destroy(boolean willChange);

    void setReporter(PlayerReporter reporter);

    PlayerReporter getReporter();

    boolean isInitialized();
}
