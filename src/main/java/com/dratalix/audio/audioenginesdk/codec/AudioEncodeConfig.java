/*
 * Immutable encoder settings that create builds and that start and the output copy read.
 */
package com.dratalix.audio.audioenginesdk.codec;

public class AudioEncodeConfig {
    private int audioSampleRate;
    private int channelCount;
    /**
     * Channel mask, separate from channelCount; the MediaCodec wrapper stores
     * AudioFormat.CHANNEL_IN_STEREO or CHANNEL_IN_MONO here.
     */
    private int audioChannel;
    private int audioBitRate;

    public AudioEncodeConfig(int audioSampleRate, int channelCount, int audioChannel, int audioBitRate) {
        this.audioSampleRate = audioSampleRate;
        this.channelCount = channelCount;
        this.audioChannel = audioChannel;
        this.audioBitRate = audioBitRate;
    }

    public int getAudioBitRate() {
        return audioBitRate;
    }

    public int getAudioChannel() {
        return audioChannel;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }
}
