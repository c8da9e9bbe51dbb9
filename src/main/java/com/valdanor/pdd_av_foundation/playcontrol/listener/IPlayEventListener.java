/*
 * Receives player lifecycle events as the constants 1001 to 1024, each with a Bundle of extras.
 */
package com.valdanor.pdd_av_foundation.playcontrol.listener;

import android.os.Bundle;

public interface IPlayEventListener {

    int EVENT_ON_PLAY_COMPLETE = 1003;

    int EVENT_ON_PREPARED = 1001;

    int EVENT_ON_VIDEO_FIRST_START_PLAYING = 1004;

    int EVENT_ON_VIDEO_RENDER_START = 1002;

    int EVENT_ON_VIDEO_SIZE_CHANGE = 1007;

    /**
     * PlayListenerHandler.mapEventCode never returns this code, nor LIVE_END, ILLEGEAL_BUSINESS or
     * PHONE_MUTED.
     */
    int EVENT_ON_STREAM_SELECTED = 1008;

    int EVENT_ON_SEEK_COMPLETE = 1009;

    int EVENT_ON_BUFFERING_START = 1005;

    int EVENT_ON_BUFFERING_END = 1006;

    String KEY_PLAY_INDEX = "key_play_index";

    int EVENT_ON_TIMER_UPDATE = 1010;

    int EVENT_ON_START = 1011;

    int EVENT_ON_PAUSE = 1012;

    int EVENT_ON_AUDIO_FOCUS_CHANGE = 1013;

    int EVENT_ON_STOP = 1014;

    int EVENT_ON_DESTROY = 1015;

    int EVENT_ON_PREPARE_START = 1016;

    int EVENT_ON_VIDEO_DISPLAED = 1017;

    int EVENT_ON_REALLY_START = 1018;

    int EVENT_ON_LIVE_END = 1019;

    int EVENT_ON_ILLEGEAL_BUSINESS = 1020;

    int EVENT_ON_VIDEO_LOOP_BEGIN = 1021;

    int EVENT_ON_AUDIO_RENDER_START = 1022;

    int EVENT_ON_WILL_DESTROY = 1023;

    int EVENT_ON_PHONE_MUTED = 1024;

    String KEY_STOP_REASON = "stop_reason";

    String KEY_PAUSE_REASON = "pause_reason";
    /**
     * From PlayListenerHandler, codes arrive already mapped to these constants, and raw codes it
     * cannot map are dropped rather than sent as -1.
     */
    void onPlayerEvent(int event, Bundle extra);
}
