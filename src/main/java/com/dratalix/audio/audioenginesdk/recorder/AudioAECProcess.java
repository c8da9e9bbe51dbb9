/*
 * Wraps a native echo canceller (AECProcess) that takes near-end capture frames through process
 * and far-end playback frames through renderData, with every native call made under lock_. init
 * configures the native side. When the engine session has a context, init also loads two model
 * assets and hands them over with setPnnParam. When the link mode, headset state, sample rate or
 * channel count changes, resetAecProcess runs, releasing and re-initialising with the stored
 * values. In link mode, process copies input through unchanged until renderData has run once since
 * the last init or releaseRes.
 */
package com.dratalix.audio.audioenginesdk.recorder;

import android.content.Context;
import android.content.res.AssetManager;

import com.dratalix.audio.audioenginesdk.AECProcess;
import com.dratalix.audio.audioenginesdk.AudioEngineAPI;
import com.dratalix.audio.audioenginesdk.enginesession.AudioEngineSession;
import com.valdanor.core.log.Logger;

import xmg.mobilebase.util.bytes.StreamUtils;

import java.io.InputStream;
import java.util.HashMap;

public class AudioAECProcess {
    private final String TAG = "audio_engine_aeAec";
    private boolean loadLibSuccess_;
    private AECProcess aecProcess_;
    private int sampleRate_;
    private int channels_;
    /**
     * Set by renderData and cleared by init and releaseRes; while false in link mode, process
     * bypasses the native canceller.
     */
    private boolean isFarStart_ = false;
    private boolean mIsLinkMoe;
    /**
     * Guards the native object and the stored format and mode fields; the nested calls made during
     * a reset re-enter it, which Java's reentrant monitors allow.
     */
    private Object lock_ = new Object();
    /**
     * Call counters used only to log every mLogThreshold (200) calls; for example, the 200th,
     * 400th, … process call writes a log line.
     */
    private int mProcessCount = 0;
    private int mRenderCount = 0;
    private final int mLogThreshold = 200;
    private boolean mIsHeadsetIn = false;


    public AudioAECProcess() {
        // The result of the one-time library load gates the native calls below; when it is false
        // those methods return -1 or copy input instead.
        loadLibSuccess_ = AudioEngineAPI.loadLibrariesOnce(null);
        aecProcess_ = new AECProcess();
    }

    public long getAudioEngineImpl() {
        return this.aecProcess_.context;
    }

    /**
     * Fills mapInfo from the native side and returns its result, or -1 if the native library
     * failed to load.
     */
    public int getReportInfo(HashMap<String, Float> mapInfo) {
        int ret_ = -1;
        synchronized (lock_) {
            if (loadLibSuccess_) {
                return aecProcess_.getInOutAmplitude(mapInfo);
            }
        }
        return ret_;
    }

    /**
     * Resets only when at least one flag differs from the stored value, so repeated calls with the
     * same state do nothing; the compare and store happen outside lock_, while the release and
     * init inside the reset each take it.
     */
    public void headsetIn(boolean isLinkMode, boolean isHeaadSet) {
        boolean needReset = false;
        if (isLinkMode != mIsLinkMoe) {
            needReset = true;
        }
        if (mIsHeadsetIn != isHeaadSet) {
            needReset = true;
        }
        if (!needReset) {
            return;
        }
        mIsLinkMoe = isLinkMode;
        mIsHeadsetIn = isHeaadSet;
        Logger.i(TAG, "isLinkMode:" + isLinkMode + "isHeaadSet:" + isHeaadSet);
        resetAecProcess();
    }

    /**
     * Stores the mode flags and clears isFarStart_ even when the library failed to load, but
     * updates sampleRate_ and channels_ only when it loaded. Returns the native init result, or
     * false if the library is missing; the model-loading outcome does not affect it.
     */
    public boolean init(int sample_rate, int channels, boolean isLinkMode, boolean isHeaadSet) {
        boolean nRet = false;
        Logger.i(TAG, "init: samplerate:" + sample_rate + " channels:" + channels + " isLinkMode:" + isLinkMode + " isHeaadSet:" + isHeaadSet);
        synchronized (lock_) {
            mIsLinkMoe = isLinkMode;
            mIsHeadsetIn = isHeaadSet;
            isFarStart_ = false;
            if (loadLibSuccess_) {
                nRet = aecProcess_.init(sample_rate, channels, isLinkMode, isHeaadSet);
                sampleRate_ = sample_rate;
                channels_ = channels;
                InputStream inputStreamNet = null;
                InputStream inputStreamWeights = null;
                try {
                    Context tempContext_ = AudioEngineSession.shareInstance().getEngineContext();
                    if (tempContext_ != null) {
                        AssetManager assetManager = tempContext_.getAssets();
                        inputStreamNet = assetManager.open("pnn/ai_denoisel_0624.tnnproto");
                        inputStreamWeights = assetManager.open("pnn/ai_denoisel_0616.tnnmodel");
                        // Buffer sizes come from available(), and a single read fills each buffer;
                        // the byte counts actually read are only logged.
                        int netSize = inputStreamNet.available();
                        int weightsSize = inputStreamWeights.available();
                        byte[] netBuffer = new byte[netSize];
                        byte[] weightsBuffer = new byte[weightsSize];
                        int nReadNetSize = inputStreamNet.read(netBuffer);
                        int nReadWeightsSize = inputStreamWeights.read(weightsBuffer);
                        aecProcess_.setPnnParam(netBuffer, weightsBuffer);
                        Logger.i(TAG, "pnn netReadSize:" + nReadNetSize + ",weightReadSize:" + nReadWeightsSize);
                    } else {
                        Logger.i(TAG, "pnn context do not setting");
                    }
                } catch (Exception e) {
                    Logger.i(TAG, "no pnn file:" + e);
                } finally {
                    StreamUtils.closeQuietly(inputStreamNet);
                    StreamUtils.closeQuietly(inputStreamWeights);
                }
            }
        }
        return nRet;
    }

    public int process(byte[] src, byte[] dst, int num_byte, int sample_rate, int channels, boolean isLinkMode) {
        synchronized (lock_) {
            // A format or mode change resets the canceller and returns 0 without writing dst. For
            // example, with 48000 Hz mono stored, a 16000 Hz frame triggers a reset. The next
            // 16000 Hz frame is then processed normally.
            if (mIsLinkMoe != isLinkMode || sampleRate_ != sample_rate || channels != channels_) {
                sampleRate_ = sample_rate;
                channels_ = channels;
                mIsLinkMoe = isLinkMode;
                resetAecProcess();
                return 0;
            }
            mProcessCount++;
            int ret = -1;
            // Native processing needs the library and either far-end audio already started or
            // non-link mode; otherwise ret stays -1 and the input is copied.
            if (loadLibSuccess_ && (true == isFarStart_ || !mIsLinkMoe)) {
                ret = aecProcess_.process(src, dst, num_byte, sample_rate, channels);
            } else {
                // Copies src.length bytes rather than num_byte, so dst must be at least as long as
                // src.
                for (int i = 0; i < src.length; i++) {
                    dst[i] = src[i];
                }
            }
            if (mProcessCount % mLogThreshold == 0) {
                Logger.i(TAG, "processCount:" + mProcessCount + " sampleRate:" + sample_rate + " channel:" + channels + " dataLen:" + num_byte + " ret:" + ret);
            }
            return ret;
        }
    }

    public int releaseRes() {
        int nRet = -1;
        Logger.i(TAG, "releaseRes: ");
        synchronized (lock_) {
            isFarStart_ = false;
            if (loadLibSuccess_) {
                nRet = aecProcess_.releaseRes();
            }
        }
        return nRet;
    }

    public int renderData(byte[] data, int num_byte, int sample_rate, int channels) {
        synchronized (lock_) {
            // Logs only the first render after each init or releaseRes; isFarStart_ is set even if
            // the library failed to load.
            if (!isFarStart_) {
                Logger.i(TAG, "farStart");
            }
            isFarStart_ = true;
            int nRet = -1;
            if (loadLibSuccess_) {
                nRet = aecProcess_.renderData(data, num_byte, sample_rate, channels);
                mRenderCount++;
                if (mRenderCount % mLogThreshold == 0) {
                    Logger.i(TAG, "renderCount:" + mRenderCount + " sampleRate:" + sample_rate + " channel:" + channels + " dataLen:" + num_byte);
                }
            }
            return nRet;
        }
    }

    /**
     * Not synchronized itself; it reuses the last stored rate, channels and flags, and when called
     * from process it runs with lock_ already held.
     */
    public void resetAecProcess() {
        Logger.i(TAG, "reset aec process");
        releaseRes();
        init(sampleRate_, channels_, mIsLinkMoe, mIsHeadsetIn);
    }

    /**
     * Forwards the model buffers to the native object without checking whether the library loaded.
     */
    public void setPnnParam(byte[] proto, byte[] pnnModel) {
        synchronized (lock_) {
            aecProcess_.setPnnParam(proto, pnnModel);
        }
    }
}
