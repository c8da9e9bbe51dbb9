package com.media.tronplayer.config;

/**
 * Process-wide player flags. {@code enabled} turns on the play-controller count in the timing
 * report (and its decrease when a controller goes away); no caller sets it, so it stays off.
 */
public class TronFlags {

    public static boolean enabled = false;
}
