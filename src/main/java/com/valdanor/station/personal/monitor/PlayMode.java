/*
 * Gives each play mode an integer code that MonitorPlayerActivity compares with playMode and
 * params.monitorPlayMode.
 */
package com.valdanor.station.personal.monitor;

public enum PlayMode {
    NORMAL_PLAY_MODE(10),
    PACKAGE_RECORD_MODE(20),
    NORMAL_EVENT_RECORD_MODE(30);

    private int code;

    PlayMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
