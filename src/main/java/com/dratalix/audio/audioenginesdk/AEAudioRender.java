/*
 * Plays pushed PCM through an AEAudioTrackPlayer with a pull model. Producers call pushPCMData,
 * which writes into a circular buffer, and the player calls onAudioTrackData to fill each of its
 * buffers from it, with silence on underrun. A sample rate or channel change seen in pushPCMData
 * rebuilds the player and, if present, the compressor. In voip mode starPlay adds a compressor
 * that processes each pushed chunk before it is buffered. A callback set with setUpDataCallback
 * takes over the filling, and the circular buffer is then no longer read.
 */
package com.dratalix.audio.audioenginesdk;

import com.dratalix.audio.audioenginesdk.enginesession.AudioEngineSession;
import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.BoolConfigShell;

import java.nio.ByteBuffer;

public class AEAudioRender implements IAudioTrackData {

    private final String TAG = "audio_engine_aer";

    private AECircularBuffer mCircleBuffer;

    private AEAudioTrackPlayer mTrackPlayer;

    private boolean mVoip;
    private int mSampleRate;
    private int mChannel;
    private int mTrackBufferSize;
    private boolean mHasTrackBufferSize = false;

    private boolean mIsABOpenHwAec = BoolConfigShell.getInstance().getBoolean("ab_live_link_audio_engine_3a", false);

    public AEAudioRender(int sr, int ch, boolean voip) {
        // Capture scene 2 always turns voip off, whatever the caller passed.
        int scene = AudioEngineSession.shareInstance().getAeCapScene();
        if (scene == 2) {
            Logger.i(TAG, "scene 2 is live");
            voip = false;
        }

        Logger.i(TAG, "AEAudioRender: " + sr + "," + ch + "," + voip);
        mSampleRate = sr;
        mChannel = ch;
        mVoip = voip;

        // 1920000 bytes would hold 10 s of 48000 Hz stereo 16-bit PCM (48000 × 2 × 2 = 192000
        // bytes per second).
        mCircleBuffer = new AECircularBuffer(1920000);

        mTrackPlayer = new AEAudioTrackPlayer(mVoip);
        mTrackPlayer.initPlay(sr, ch);
    }

    public AEAudioRender(int sr, int ch, boolean voip, int size) {
        int scene = AudioEngineSession.shareInstance().getAeCapScene();
        if (scene == 2) {
            Logger.i(TAG, "scene 2 is live");
            voip = false;
        }

        Logger.i(TAG, "AEAudioRender:track buffer: " + sr + "," + ch + "," + voip);
        mSampleRate = sr;
        mChannel = ch;
        mVoip = voip;

        mCircleBuffer = new AECircularBuffer(1920000);

        mTrackPlayer = new AEAudioTrackPlayer(mVoip);
        mTrackPlayer.initPlay(sr, ch, size);
        mTrackBufferSize = size;
        mHasTrackBufferSize = true;
    }

    private final int mCacheThreshold = 0;
    private final int mLogInterval = 3;
    private int mCacheNum = 0;
    private int mReadNum = 0;

    private void logAudioStatus() {
        Logger.i(TAG, "mCacheNum:" + mCacheNum + " mReadNum:" + mReadNum + " mReadFailNum:" + mReadFailNum + " mReadSuccessNum:" + mReadSuccessNum + " samplerate:" + mSampleRate + " channel:" + mChannel);
    }

    private boolean mCanRead = false;
    private int mReadFailNum = 0;
    private int mReadSuccessNum = 0;

    @Override
    public synchronized int onAudioTrackData(ByteBuffer data) {

        mReadNum++;
        // With mLogInterval 3 this logs every 300th call.
        if (mReadNum % (mLogInterval * 100) == 0) {
            logAudioStatus();
        }

        if (mAudioRenderInterface != null) {
            return mAudioRenderInterface.onAudioRenderData(data);
        }

        if (mCacheNum < mCacheThreshold) {
            byte[] clearData = data.array();
            for (int i = 0; i < data.capacity(); ++i) {
                clearData[i] = 0;
            }
            return data.capacity();
        }

        // Reads exactly capacity() bytes through data.array(), so the buffer must be heap-backed.
        // On failure the whole buffer is zeroed and the player gets silence; either way the full
        // capacity is reported as filled.
        boolean canRead = mCircleBuffer.Read(data.array(), data.capacity());
        if (!canRead) {
            mReadFailNum++;
            byte[] clearData = data.array();
            for (int i = 0; i < data.capacity(); ++i) {
                clearData[i] = 0;
            }
        } else {
            mReadSuccessNum++;
        }

        return data.capacity();
    }

    private AEAudioCompressor mCompressor = null;

    /**
     * Stops the old player and flushes data buffered at the old format, then starts a new player
     * with the same buffer-size choice as the constructor that was used.
     */
    private void resetAudioTrack() {
        if (mTrackPlayer != null) {
            mTrackPlayer.stopPlay();
            mCircleBuffer.Flush();
            mCacheNum = 0;
        }
        mTrackPlayer = new AEAudioTrackPlayer(mVoip);
        if (mHasTrackBufferSize) {
            mTrackPlayer.initPlay(mSampleRate, mChannel, mTrackBufferSize);
        } else {
            mTrackPlayer.initPlay(mSampleRate, mChannel);
        }
        mTrackPlayer.startPlay(this);
    }

    public int pushPCMData(byte[] data, int len, int sampleRate, int channelCount) {
        // Format is checked on every push; a mismatch adopts the new values before this chunk is
        // written.
        if (sampleRate != mSampleRate || channelCount != mChannel) {
            Logger.i(TAG, "resetAudioTrack:" + sampleRate + "," + channelCount + "," + mSampleRate + "," + mChannel);
            mSampleRate = sampleRate;
            mChannel = channelCount;
            resetAudioTrack();
            // The compressor is rebuilt only if one exists, so non-voip renders never gain one
            // here.
            if (mCompressor != null) {
                mCompressor.release();
                mCompressor = new AEAudioCompressor(mSampleRate, mChannel);
            }
        }

        mCacheNum++;

        if (mCompressor != null) {
            mCompressor.processData(data, len);
        }

        // Returns whatever the circular buffer's Write returns.
        return mCircleBuffer.Write(data, len);
    }

    private IAEAudioRender mAudioRenderInterface = null;

    public synchronized void setUpDataCallback(IAEAudioRender iAudioRender) {
        mAudioRenderInterface = iAudioRender;
    }

    /**
     * The compressor is created only in voip mode, and only if it does not exist yet, so repeated
     * calls reuse it.
     */
    public void starPlay() {
        if (mVoip) {
            if (mCompressor == null) {
                mCompressor = new AEAudioCompressor(mSampleRate, mChannel);
                Logger.i(TAG, "compressor sr:" + mSampleRate + ",ch:" + mChannel);
            }
        }
        mTrackPlayer.startPlay(this);
    }

    /**
     * Releasing the compressor here means the next starPlay creates a fresh one.
     */
    public void stopPlay() {
        Logger.i(TAG, "stopPlay");
        mTrackPlayer.stopPlay();
        mCacheNum = 0;
        if (mCompressor != null) {
            mCompressor.release();
            mCompressor = null;
        }
    }
}
