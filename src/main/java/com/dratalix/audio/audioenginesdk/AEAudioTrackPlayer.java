package com.dratalix.audio.audioenginesdk;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.dratalix.audio.audioenginesdk.base.ThreadUtils;
import com.valdanor.core.log.Logger;

import java.nio.ByteBuffer;

/**
 * Plays 16-bit PCM through an AudioTrack in stream mode: a thread asks the IAudioTrackData source
 * for 10 ms at a time and writes it to the track. A voip player plays on the voice-call stream,
 * others on the music stream.
 */
public class AEAudioTrackPlayer {
    private static final String TAG = "audio_engine_atp";
    private static final int BUFFERS_PER_SECOND = 100;
    private static final long STOP_TIMEOUT_MS = 2000;

    private final boolean mVoip;
    private AudioTrack mAudioTrack;
    private ByteBuffer mChunk;
    private Thread mPlayThread;
    private volatile boolean mPlaying = false;

    public AEAudioTrackPlayer(boolean voip) {
        mVoip = voip;
    }

    public int initPlay(int sampleRate, int channels) {
        return initPlay(sampleRate, channels, 0);
    }

    /**
     * Builds the track, with at least the platform's minimum buffer (or bufferSize bytes when that
     * is larger). Returns 0 on success, -1 on failure.
     */
    public synchronized int initPlay(int sampleRate, int channels, int bufferSize) {
        if (sampleRate <= 0 || channels <= 0) {
            Logger.e(TAG, "initPlay bad format " + sampleRate + "," + channels);
            return -1;
        }
        int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        mChunk = ByteBuffer.allocate(channels * 2 * (sampleRate / BUFFERS_PER_SECOND));
        int trackBufferSize = Math.max(Math.max(minBufferSize, bufferSize), mChunk.capacity());
        try {
            mAudioTrack = new AudioTrack(mVoip ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC,
                    sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, trackBufferSize, AudioTrack.MODE_STREAM);
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, "initPlay create AudioTrack failed " + e);
            mAudioTrack = null;
            return -1;
        }
        if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            Logger.e(TAG, "initPlay AudioTrack not initialized");
            mAudioTrack.release();
            mAudioTrack = null;
            return -1;
        }
        Logger.i(TAG, "initPlay " + sampleRate + "," + channels + " buffer " + trackBufferSize + " voip " + mVoip);
        return 0;
    }

    public synchronized void startPlay(final IAudioTrackData source) {
        if (mAudioTrack == null || source == null || mPlaying) {
            return;
        }
        mPlaying = true;
        final AudioTrack track = mAudioTrack;
        final ByteBuffer chunk = mChunk;
        track.play();
        mPlayThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mPlaying) {
                    chunk.clear();
                    int size = source.onAudioTrackData(chunk);
                    if (size <= 0) {
                        continue;
                    }
                    if (track.write(chunk.array(), chunk.arrayOffset(), Math.min(size, chunk.capacity())) < 0) {
                        Logger.e(TAG, "AudioTrack write failed");
                        break;
                    }
                }
            }
        }, "AEAudioTrackPlayer");
        mPlayThread.start();
    }

    public synchronized void stopPlay() {
        mPlaying = false;
        if (mPlayThread != null) {
            ThreadUtils.joinUninterruptibly(mPlayThread, STOP_TIMEOUT_MS);
            mPlayThread = null;
        }
        if (mAudioTrack != null) {
            try {
                mAudioTrack.stop();
            } catch (IllegalStateException e) {
                Logger.e(TAG, "stopPlay " + e);
            }
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }
}
