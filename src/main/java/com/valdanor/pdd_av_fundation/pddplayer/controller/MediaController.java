/*
 * Full player controller contract. It covers the lifecycle from prepare through start, pause and
 * stop to release, flag changes, volume and mute, autoplay, and attaching capabilities under a
 * message code. It also takes a playback protocol and a render type.
 */
package com.valdanor.pdd_av_fundation.pddplayer.controller;

import com.valdanor.pdd_av_fundation.pddplayer.capability.IPlayerCapability;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerProtocol;

public interface MediaController {

    void prepare();

    void start();

    void pause();

    void stop();

    void addFlags(int flags);

    void removeFlags(int flags);

    void seekTo(long time);

    void setVolume(float left, float right);

    void setMuted(boolean isMuted);

    long getCurrentPlaybackTime();

    long getDuration();

    boolean isPlaying();

    void release();

    void setAutoPlay(boolean isAutoPlay);

    void addPlayerCapability(int msg, IPlayerCapability playerCapability);

    void setProtocol(PlayerProtocol protocol);

    void setRenderType(int renderType);
}
