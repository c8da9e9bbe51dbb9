package com.dratalix.audio.audioenginesdk.fileplayer;

import android.media.AudioTrack;

/**
 * The play position of an AudioTrack, from the frames its head has played.
 */
public class AudioTrackPositionTracker {
    private final AudioTrack audioTrack;

    public AudioTrackPositionTracker(AudioTrack audioTrack) {
        this.audioTrack = audioTrack;
    }

    /**
     * The time played in microseconds; sourceEnded is accepted for callers that know the source
     * has ended, the head position already counts all that was played.
     */
    public long getCurrentPositionUs(boolean sourceEnded) {
        int sampleRate = audioTrack.getSampleRate();
        if (sampleRate <= 0) {
            return 0;
        }
        // The head position is an unsigned 32-bit frame count.
        long frames = audioTrack.getPlaybackHeadPosition() & 0xFFFFFFFFL;
        return frames * 1000000L / sampleRate;
    }
}
