/*
 * Callbacks BaseVideoView sends for quality choices, player taps and overlay taps.
 */
package com.valdanor.station.personal.monitor.player;

/**
 * @ClassName PlayerOpListener
 * @Description: 播放器操作回调
 **/
public interface PlayerOpListener {
    void onQualityChanged();

    void onPlayerClick();

    void onOverlayClick();
}
