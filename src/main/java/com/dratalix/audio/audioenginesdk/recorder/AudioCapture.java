/*
 * Defines the abstract capture source with two modes: real recording or generated silence. A
 * static factory picks the implementation from the mode and passes a shared config holding sample
 * rate, channel count, channel mask and the communication flag.
 */
package com.dratalix.audio.audioenginesdk.recorder;

public abstract class AudioCapture {
    public enum CaptureMode {
        SYSTEM_AUDIO_CAPTURE,
        MUTE_AUDIO_MORK_CAPTURE
    }

    /**
     * channels is the count that subclasses use for byte arithmetic; audioChannel is passed as the
     * AudioRecord channel config; communication forces the voice-communication source in
     * SystemAudioCapture.
     */
    public static class AudioCaptureConfig {
        private int sampleRate;
        private int channels;
        private int audioChannel;
        private boolean communication;

        public AudioCaptureConfig(int sample_rate, int channels, int audio_channel, boolean communication) {
            this.sampleRate = sample_rate;
            this.channels = channels;
            this.audioChannel = audio_channel;
            this.communication = communication;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public int getChannels() {
            return channels;
        }

        public int getAudioChannel() {
            return audioChannel;
        }

        public boolean communication() {
            return communication;
        }
    }

    public abstract CaptureMode getCaptureMode();

    public abstract int read(byte[] audioData, int offsetInBytes, int sizeInBytes);

    public abstract void release();

    public abstract boolean startCapture();

    public abstract void stopCapture();

    /**
     * Any mode other than MUTE_AUDIO_MORK_CAPTURE, null included, yields a SystemAudioCapture.
     */
    public static AudioCapture createAudioCapture(CaptureMode mode, AudioCaptureConfig config) {
        if (mode == CaptureMode.MUTE_AUDIO_MORK_CAPTURE) {
            return new MuteAudioMorkCapture(config);
        }
        return new SystemAudioCapture(config);
    }
}
