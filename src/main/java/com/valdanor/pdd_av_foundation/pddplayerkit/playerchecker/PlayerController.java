/*
 * Interface of player operations that components use: posting work to the UI, worker and idle
 * queues, sending events, controlling playback, and reading position, state, configuration,
 * parameters and the reporter. BasePlayer reaches it through a weak reference.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.playerchecker;

import android.os.Bundle;

import com.media.tronplayer.TronMediaPlayer;
import com.valdanor.pdd_av_foundation.pddplayerkit.player.PlayerState;
import com.valdanor.pdd_av_fundation.pddplayer.constant.IParameter;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerReporter;

public interface PlayerController {

    void postToUi(Runnable runnable);

    void postToWorker(Runnable runnable);

    void postIdle(Runnable runnable);

    /**
     * BasePlayer.sendMessage always passes 1 as state, 0 as arg and null data.
     */
    void sendEvent(int state, int msg, int arg, Bundle bundle, byte[] data);

    void start();

    void pause();

    void stop();

    int getRotation();

    void setVolume(float leftVolume, float rightVolume);

    long getBufferedPosition();

    long getCurrentPosition();

    boolean isLooping();

    String getCurrentUrl();

    boolean isPrepared();

    boolean isPlaying();

    TronMediaPlayer getMediaPlayer();

    /**
     * BasePlayer's constructor reads the tag field of this result, so it must not be null when a
     * controller is passed in.
     */
    PlayerReportParams getConfig();

    PlayerState.VideoState getState();

    PlayerReporter getReporter();

    IParameter getSetting(int preference);

    IParameter getParameter(int flags);

    String getPlayUrl();

    void prepare();

    void resume();

    // what the player modules and handlers read besides the above (PlayerSession's callback)
    long getDuration();

    int getPlayState();

    boolean isMuted();

    String getCoreAddress();

    void reset();

    boolean isFocusPreferred();
}
