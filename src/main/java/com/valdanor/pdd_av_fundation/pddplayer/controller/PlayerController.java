/*
 * Implements MediaController with every method empty or returning a constant. Time queries return
 * 0 and isPlaying returns false, so calls through this class change no playback state. Values
 * passed to setProtocol, setRenderType and addPlayerCapability are not stored.
 */
package com.valdanor.pdd_av_fundation.pddplayer.controller;

import com.valdanor.pdd_av_fundation.pddplayer.capability.IPlayerCapability;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerProtocol;

public class PlayerController implements MediaController {

    @Override
    public void prepare() {

    }

    @Override
    public void start() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void addFlags(int flags) {

    }

    @Override
    public void removeFlags(int flags) {

    }

    @Override
    public void seekTo(long time) {

    }

    @Override
    public void setVolume(float left, float right) {

    }

    @Override
    public void setMuted(boolean isMuted) {

    }

    @Override
    public long getCurrentPlaybackTime() {
        return 0;
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public void release() {

    }

    @Override
    public void setAutoPlay(boolean isAutoPlay) {

    }

    /**
     * The capability is not kept, so nothing here ever calls its setParamBundle or sendEvent.
     */
    @Override
    public void addPlayerCapability(int msg, IPlayerCapability playerCapability) {

    }

    @Override
    public void setProtocol(PlayerProtocol protocol) {

    }

    @Override
    public void setRenderType(int renderType) {

    }
}
