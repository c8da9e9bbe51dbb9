/*
 * Minimal playback contract covering start, pause, seek and queries for position, duration and
 * playing state.
 */
package com.valdanor.pdd_av_fundation.pddplayer.controller;

public interface BaseMediaController {

    void start();

    void pause();

    void seekTo(long time);

    long getCurrentPosition();

    long getDuration();

    boolean isPlaying();
}
