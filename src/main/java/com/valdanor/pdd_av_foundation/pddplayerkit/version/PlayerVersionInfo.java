package com.valdanor.pdd_av_foundation.pddplayerkit.version;

/**
 * How the player library's version was got in this process: the time the first fetch took, the
 * time it took after routing (0 when not routed), and whether the main version is in use. Nothing
 * in this tree fetches a player version yet, so all stay at their start values.
 */
public class PlayerVersionInfo {

    private static final PlayerVersionInfo INSTANCE = new PlayerVersionInfo();

    private volatile long firstDuration;
    private volatile long durationAfterRouter;
    private volatile boolean mainVersion = true;

    public static PlayerVersionInfo getInstance() {
        return INSTANCE;
    }

    public long getFirstDuration() {
        return firstDuration;
    }

    public long getDurationAfterRouter() {
        return durationAfterRouter;
    }

    public boolean isMainVersion() {
        return mainVersion;
    }
}
