/*
 * Wraps a native audio engine held as a long handle. init records the sample rate and channels,
 * calls TronApi.loadTronLib, then creates the handle. The mode, enable and process calls reach
 * native code only while the handle is non-zero, and release frees the handle and zeroes it.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCAudio;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.TronApi;

public class ReverbProcess {
    private static final String TAG = "ReverbProcess";

    //音效处理器
    private long nativeAudioEngine = 0;
    private int _sampleRate;
    private int _channel;

    private static native long AudioEngineInit(int sampleRate, int channel);


    private static native int AudioEngineSetReverbMode(long nativeAudioEngine, int reverbMode);
    private static native int AudioEngineSetReverbEnable(long nativeAudioEngine, int reverbEnable);
    private static native int AudioEngineProcess(long nativeAudioEngine, byte[] in_vector, byte[] out_vector, int vector_len, int sampleRate, int channel);
    private static native int AudioEngineRelease(long nativeAudioEngine);

    public boolean init(int sampleRate, int channel) {
        _sampleRate = sampleRate;
        _channel = channel;

        Logger.info(TAG, "init sampleRate " + sampleRate + " channels " + channel);
        TronApi.loadTronLib();
        nativeAudioEngine = AudioEngineInit(sampleRate, channel);
        return (nativeAudioEngine != 0);
    }

    public boolean setReverbMode(int mode) {
        if (nativeAudioEngine == 0)
            return false;

        // A native result of 0 counts as success.
        return AudioEngineSetReverbMode(nativeAudioEngine, mode) == 0;
    }


    public boolean setReverbEnable(int enable) {
        if (nativeAudioEngine == 0)
            return false;

        return AudioEngineSetReverbEnable(nativeAudioEngine, enable) == 0;
    }

    public int process(byte[] in_vector, byte[] out_vector, int vector_len, int channel) {
        if (nativeAudioEngine == 0)
            return 0;

        // Uses the sample rate saved by init but the channel count passed to this call, not
        // _channel; returns 0 when there is no engine.
        return AudioEngineProcess(nativeAudioEngine, in_vector, out_vector, vector_len, _sampleRate, channel);
    }

    public boolean release() {
        Logger.info(TAG, "release called");
        if (nativeAudioEngine != 0) {
            int ret = AudioEngineRelease(nativeAudioEngine);
            // Zeroing the handle turns later calls into no-ops and makes a second release return
            // true without a native call.
            nativeAudioEngine = 0;
            return ret == 0;
        }

        return true;
    }
}
