package com.dratalix.audio.audioenginesdk.codec;

import java.nio.ByteBuffer;

/**
 * One block of PCM handed to an IAEAudioEncoder: the data, its size in bytes, its format and its
 * time stamp.
 */
public class AudioFrame {
    private final ByteBuffer data;
    private final int size;
    private final int sampleRate;
    private final int channels;
    private final int audioFormat;
    private final long timeStamp;

    public AudioFrame(ByteBuffer data, int size, int sampleRate, int channels, int audioFormat, long timeStamp) {
        this.data = data;
        this.size = size;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.audioFormat = audioFormat;
        this.timeStamp = timeStamp;
    }

    public ByteBuffer getData() {
        return data;
    }

    public int getSize() {
        return size;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public int getAudioFormat() {
        return audioFormat;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}
