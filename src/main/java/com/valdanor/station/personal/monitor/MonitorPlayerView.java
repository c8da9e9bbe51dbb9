/*
 * Lets components ask the monitor screen to open a live or playback session and read its current
 * channel and play quality; MonitorPlayerActivity implements it.
 */
package com.valdanor.station.personal.monitor;

import com.valdanor.station.personal.monitor.entity.ChannelListEntity;
import com.valdanor.station.personal.monitor.entity.PlaySession;
import com.valdanor.station.personal.monitor.play.PlayQuality;

public interface MonitorPlayerView {
    void openPlayback(PlaySession playSession, boolean shouldRestartIfSame, boolean isVisible, String from);

    ChannelListEntity.ChannelInfo getChannel();

    PlayQuality getPlayerState();
}
