/*
 * Mutable holder of audio encode settings. Defaults are stereo, 44100 Hz, 16-bit, bit rate 64000,
 * one track and unity gain.
 */
package com.valdanor.video_record_core.base.data.config;

public class AudioEncodeConfig {
    public int mode;
    public int channels;
    public int sampleRate;
    public int bitRate;
    public int bitDepth;
    public int trackCount;
    public float gain;

    public AudioEncodeConfig() {
        mode = 0;
        channels = 2;
        sampleRate = 44100;
        bitRate = 64000;
        bitDepth = 16;
        trackCount = 1;
        gain = 1.0f;
    }
}
