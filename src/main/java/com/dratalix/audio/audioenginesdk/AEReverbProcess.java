/*
 * Wraps one native reverb engine handle. init loads the native libraries through AudioEngineAPI
 * and creates the handle from the sample rate and channel count. process, setReverbEnable and
 * setReverbMode reach native code only while the library is loaded and the handle is nonzero;
 * otherwise they return 0 or false. release clears the handle, so init must come before any other
 * call to have an effect.
 */
package com.dratalix.audio.audioenginesdk;

import com.valdanor.core.log.Logger;

public class AEReverbProcess {
    private static final String TAG = "ReverbProcess";

    private static native long AudioEngineInit(int sampleRate, int channels);

    private static native int AudioEngineProcess(long stream, byte[] inputData, byte[] outData, int inputLen, int sampleRate, int outLen);

    private static native int AudioEngineRelease(long stream);

    private static native int AudioEngineSetReverbEnable(long stream, int enable);

    private static native int AudioEngineSetReverbMode(long stream, int mode);

    /**
     * Zero means no engine: init sets it from the native result, release resets it, and every
     * other method checks it before calling native code.
     */
    private long nativeAudioEngine = 0L;
    private int mSampleRate = 0;
    private int mChannel = 0;

    public boolean init(int sampleRate, int channels) {
        Logger.i(TAG, "init sampleRate " + sampleRate + " channels " + channels);
        AudioEngineAPI.loadLibrariesOnce(null);
        if (AudioEngineAPI.isAudioEngineSoLoaded()) {
            this.mSampleRate = sampleRate;
            this.mChannel = channels;
            // mSampleRate is stored because process passes it to native code on each call.
            nativeAudioEngine = AudioEngineInit(sampleRate, channels);
            // A native init that yields 0 makes init return false, and later calls stay no-ops.
            return nativeAudioEngine != 0L;
        }
        return false;
    }

    public int process(byte[] inData, byte[] outData, int numFrames, int size) {
        if (!AudioEngineAPI.isAudioEngineSoLoaded()) {
            return 0;
        }
        if (nativeAudioEngine == 0L) {
            return 0;
        }
        // numFrames goes in as the native input length and size as the output length; a return of
        // 0 may also mean the call never reached native code.
        return AudioEngineProcess(nativeAudioEngine, inData, outData, numFrames, mSampleRate, size);
    }

    /**
     * The handle is reset to 0 before the native release, so a second release returns true and a
     * later process call returns 0 without reaching native code.
     */
    public boolean release() {
        Logger.i(TAG, "release called");
        if (!AudioEngineAPI.isAudioEngineSoLoaded()) {
            return false;
        }
        if (nativeAudioEngine != 0L) {
            long stream = nativeAudioEngine;
            nativeAudioEngine = 0L;
            return AudioEngineRelease(stream) == 0;
        }
        // With no handle there is nothing to free, so this counts as success.
        return true;
    }

    public boolean setReverbEnable(int enable) {
        if (!AudioEngineAPI.isAudioEngineSoLoaded()) {
            return false;
        }
        if (nativeAudioEngine == 0L) {
            return false;
        }
        // True only when native code returns 0.
        return AudioEngineSetReverbEnable(nativeAudioEngine, enable) == 0;
    }

    public boolean setReverbMode(int mode) {
        if (!AudioEngineAPI.isAudioEngineSoLoaded()) {
            return false;
        }
        if (nativeAudioEngine == 0L) {
            return false;
        }
        // Same contract as setReverbEnable: true only on a native return of 0.
        return AudioEngineSetReverbMode(nativeAudioEngine, mode) == 0;
    }
}
