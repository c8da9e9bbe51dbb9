/*
 * Exposes playback position, duration and a buffering flag through a single instance; the values
 * live in static volatile fields, so every reader sees one shared set.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.stats;

/**
 * 播放器状态属性
 */

public class PlayerStats {

    private volatile static long startTime;
    private volatile static long position;
    private volatile static long duration;
    private volatile static boolean buffering;

    /**
     * The JVM initializes this holder class once, on the first getInstance call, which creates the
     * instance lazily without explicit locking.
     */
    private static class SingletonHolder {
        private static final PlayerStats instance = new PlayerStats();
    }

    public static PlayerStats getInstance() {
        return SingletonHolder.instance;
    }

    public long getPosition() {
        return position;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isBuffering() {
        return buffering;
    }
}
