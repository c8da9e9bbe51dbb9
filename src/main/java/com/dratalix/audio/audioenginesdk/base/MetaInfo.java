/*
 * Carries timestamps plus one of video info, audio info or a signal value, chosen by the
 * constructor; for the other two, the getters return null or 0. The private no-argument
 * constructor keeps callers from building an empty instance. setSignal can add a signal to any
 * instance.
 */
package com.dratalix.audio.audioenginesdk.base;

import com.dratalix.audio.audioenginesdk.codec.AudioInfo;

public class MetaInfo {
    public int flag = 0;
    public long init_ts;
    public long dts;
    public long pts;
    public long ntp_ts;

    private VideoInfo video_ = null;
    private AudioInfo audio_ = null;
    private int signal_ = 0;

    private MetaInfo() {}

    public MetaInfo(VideoInfo video) {
        video_ = video;
    }

    public MetaInfo(AudioInfo audio) {
        audio_ = audio;
    }

    public MetaInfo(int signal) {
        signal_ = signal;
    }

    public void setSignal(int signal) {
        signal_ = signal;
    }

    public VideoInfo getVideo() {
        return video_;
    }

    public AudioInfo getAudio() {
        return audio_;
    }

    public int getSignal() {
        return signal_;
    }
}
