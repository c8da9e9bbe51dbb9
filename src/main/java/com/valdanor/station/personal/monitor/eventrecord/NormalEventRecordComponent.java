/*
 * Shows one event's title and start time and plays the recording at that time on the host player.
 * bindEventInfo starts playback at once and wires the play icon to replay the same time string.
 * The activity must implement MonitorPlayerView because the constructor casts it to the host.
 */
package com.valdanor.station.personal.monitor.eventrecord;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.personal.monitor.MonitorPlayerView;
import com.valdanor.station.personal.monitor.entity.ChannelPlayInfo;
import com.valdanor.station.personal.monitor.entity.PlaySession;
import com.valdanor.station.personal.monitor.presenter.player.PlayType;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class NormalEventRecordComponent {
    private BaseStationActivity activity;

    private TextView nameText;
    private TextView timeText;
    private ImageView playImage;

    private MonitorPlayerView host;

    public NormalEventRecordComponent(BaseStationActivity activity) {
        this.activity = activity;
        nameText = activity.findViewById(R.id.tv_event_title);
        timeText = activity.findViewById(R.id.tv_event_time);
        playImage = activity.findViewById(R.id.iv_play);

        host = (MonitorPlayerView) activity;
    }

    public void bindEventInfo(ChannelPlayInfo deviceChannelInfoDTO) {
        if (deviceChannelInfoDTO == null) {
            // A null channel info is logged, and the previous title, time and click listener stay.
            PLog.e("SPlay.NormalEventRecordComponent", "requestEventRecord deviceChannelInfoDTO is null");
            return;
        }

        NullSafeOps.safeSetText(nameText, deviceChannelInfoDTO.eventTitle);

        // A new formatter in the device's default locale is built on each call. The same string is
        // both displayed and sent as the playback time, so the shown and requested times match.
        String timeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(deviceChannelInfoDTO.startTime);
        NullSafeOps.safeSetText(timeText, timeString);

        // The first open passes false as its first flag, where the icon click passes true, and
        // calls host without the null check the click path uses.
        host.openPlayback(new PlaySession("", timeString,
                        PlayType.OP_PLAY_BACK),
                false, true, "initEventInfo");

        // The listener is replaced on each bind and captures that bind's timeString.
        playImage.setOnClickListener(new View.OnClickListener() {
            private void playRecord(String s, MonitorPlayerView host) {
                host.openPlayback(new PlaySession("", s, PlayType.OP_PLAY_BACK),
                            true, true, "clickEventInfo");
            }

            @Override
            public void onClick(View view) {
                ConsumerUtil.acceptIfNonNull(host, playerView -> playRecord(timeString, playerView));
            }
        });
    }
}
