/*
 * Wraps a native tempo processor that changes audio speed for a given sample rate and channel
 * count. The constructor loads the engine library and creates the native instance; while its
 * handle is 0, every method returns an empty, failing or no-op result. setTempo records the
 * accepted ratio, which the buffer-returning process uses to size its reusable output buffer.
 */
package com.dratalix.audio.audioenginesdk.effect;

import com.dratalix.audio.audioenginesdk.AudioEngineAPI;
import com.valdanor.core.log.Logger;

import java.nio.ByteBuffer;

public class AudioTempo {
    private static String TAG = "audio_engine_tempo";
    /**
     * Native instance handle; 0 before creation, when the library is absent, or after
     * releaseTempo.
     */
    private long mHandler = 0;
    private float ratio_ = 1.0F;
    private int tempoBufferLen_ = 1024 * 40;
    private ByteBuffer tempoBuffer_ = ByteBuffer.allocate(tempoBufferLen_);

    private native long JNIInitTempo(int samplerate, int channels);
    private native void JNIRelease(long handler);
    private native boolean JNISetTempo(long handler, float ratio);
    private native int JNIProcess(long handler, byte[] inbuffer, byte[] outbuffer, int inlength);
    private native int JNIDirectProcess(long handler, ByteBuffer inbuffer, ByteBuffer outbuffer, int inlength);

    public AudioTempo(int samplerate, int channels) {
        AudioEngineAPI.loadLibrariesOnce(null);
        if (AudioEngineAPI.isAudioEngineSoLoaded()) {
            Logger.i(TAG, "sr:" + samplerate + ", ch:" + channels);
            mHandler = JNIInitTempo(samplerate, channels);
        }
    }

    /**
     * Returns a view of the internal array, so the next call overwrites it. The whole input up to
     * capacity is processed and must be array-backed. Output is sized as capacity / ratio_: ratio
     * 0.5 with 30000 bytes gives 60000 > 40960, so the buffer grows to 60001; it never shrinks.
     */
    public synchronized ByteBuffer process(ByteBuffer inbufferObj) {
        if (!AudioEngineAPI.isAudioEngineSoLoaded() || mHandler == 0) {
            return ByteBuffer.wrap(tempoBuffer_.array(), 0, 0);
        }
        if (inbufferObj.capacity() / ratio_ > tempoBufferLen_) {
            tempoBufferLen_ = (int)(inbufferObj.capacity() / ratio_) + 1;
            Logger.i(TAG, "ratio_:" + ratio_ + ",capacity:" + inbufferObj.capacity());
            tempoBuffer_ = ByteBuffer.allocate(tempoBufferLen_);
        }

        int outlen = JNIProcess(mHandler, inbufferObj.array(), tempoBuffer_.array(), inbufferObj.capacity());
        if (outlen > tempoBufferLen_) {
            Logger.e(TAG, "outLen:" + outlen + ", tempoBufferLen_:" + tempoBufferLen_ + ",inputLen:" + inbufferObj.capacity() + ",ratio:" + ratio_);
            // Clamps so the returned wrap stays inside the array.
            outlen = tempoBufferLen_;
        }
        return ByteBuffer.wrap(tempoBuffer_.array(), 0, outlen);
    }

    /**
     * Direct input goes through the native direct call, otherwise both buffers' arrays are passed;
     * returns the native output length, or -1 without a native instance.
     */
    public synchronized int process(ByteBuffer inbufferObj, ByteBuffer outbufferObj) {
        if (!AudioEngineAPI.isAudioEngineSoLoaded() || mHandler == 0) {
            return -1;
        }
        if (inbufferObj.isDirect()) {
            return JNIDirectProcess(mHandler, inbufferObj, outbufferObj, inbufferObj.capacity());
        } else {
            return JNIProcess(mHandler, inbufferObj.array(), outbufferObj.array(), inbufferObj.capacity());
        }
    }

    public synchronized boolean setTempo(float ratio) {
        if (!AudioEngineAPI.isAudioEngineSoLoaded() || mHandler == 0) {
            return false;
        }
        Logger.i(TAG, "ratio:" + ratio);
        // Accepts 0.2 to 4.0 inclusive; ratio_ changes only when the native call succeeds.
        if (ratio < 0.2 || ratio > 4.0) {
            return false;
        }
        boolean result = JNISetTempo(mHandler, ratio);
        if (result) {
            ratio_ = ratio;
            return true;
        }
        return false;
    }

    /**
     * A second call does nothing, since the handle is reset to 0.
     */
    public synchronized void releaseTempo() {
        if (mHandler != 0) {
            JNIRelease(mHandler);
            mHandler = 0;
        }
    }
}
