/*
 * Holds one frame's timing values (pts, dts, ntp_ts, init_ts) and a flag, plus either an AudioInfo
 * or an integer signal. The constructor used decides which one is set; the other stays null or 0.
 */
package com.dratalix.audio.audioenginesdk.codec;

public class MetaInfo {
    public int flag = 0;
    public long pts;
    public long dts;
    public long ntp_ts;
    public long init_ts;
    
    private AudioInfo audio_ = null;

    private int signal_ = 0;

    /**
     * Private, so callers must build an instance with an AudioInfo or with a signal.
     */
    private MetaInfo() {

    }

    public MetaInfo(AudioInfo audio) {
        audio_ = audio;
    }

    public MetaInfo(int signal) {
        signal_ = signal;
    }

    public AudioInfo getAudio() {
        return audio_;
    }
    
    public int getSignal() {
        return signal_;
    }

    public void setSignal(int signal) {
        signal_ = signal;
    }
}
